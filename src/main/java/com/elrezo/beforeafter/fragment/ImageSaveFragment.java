/*
 * Declares one no-argument action, saveImage, for fragments to implement.
 */
package com.elrezo.beforeafter.fragment;

public interface ImageSaveFragment {
	public void saveImage();
}
