/*
 * Lets a fragment report whether it handled a back press itself.
 */
package com.elrezo.beforeafter.fragment;

public interface SliderFragment {

	public boolean handleOnBackPressed();
}
