/*
 * Decodes the picture named by the intent, sampled no smaller than the screen's pixel size, and
 * shows it in the single image view.
 */
package com.elrezo.beforeafter;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.ImageView;

/**
 * Shows one finished picture, given by "Image.Path.Key".
 */
public class ImageDetailActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_detail);
		ImageView image = (ImageView) findViewById(R.id.detail_image);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// A file that is not an image gives a null bitmap, leaving the view empty.
		image.setImageBitmap(PictureUtil.decodeFile(PictureUtil.getPathFromIntent(getIntent()),
				metrics.widthPixels, metrics.heightPixels));
	}
}
