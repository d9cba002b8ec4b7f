/*
 * Edits one image record across two swipeable pages, photo and details, and each page gets the
 * record's id as its argument. The id comes from the saved state, else the starting intent, else a
 * freshly inserted row. It is saved again so a recreated activity keeps editing the same row.
 * Pages can turn swiping off and jump to either end through the public methods. processImage asks
 * each added page that can save to store its part, then replaces the whole layout with the export
 * fragment for the same id.
 */
package com.elrezo.beforeafter;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.elrezo.beforeafter.fragment.CreateDetailsFragment;
import com.elrezo.beforeafter.fragment.CreatePhotoFragment;
import com.elrezo.beforeafter.fragment.CreateProcessFragment;
import com.elrezo.beforeafter.fragment.ImageSaveFragment;
import com.elrezo.beforeafter.provider.DbDictionary;
import com.elrezo.beforeafter.provider.ImageProvider;

/**
 * Creates or edits one record: the photo page and the details page, then the export.
 */
public class CreatePhotoActivity extends FragmentActivity {

	private PhotoPager pager;
	private PageAdapter adapter;
	private long imageId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// -1 marks a missing id; the check below treats any id at or below zero as missing.
			imageId = savedInstanceState.getLong("Image.Id.Key", -1);
		} else {
			imageId = getIntent().getLongExtra("Image.Id.Key", -1);
		}
		// Without a record to edit a new one is made, so both pages save into it.
		if (imageId <= 0) {
			ContentValues values = new ContentValues();
			values.put(DbDictionary.Column.IMAGE_CREATE_DATE.getColumnName(), System.currentTimeMillis());
			Uri uri = getContentResolver().insert(ImageProvider.CONTENT_URI, values);
			// The last segment of the returned uri is the new row's id.
			imageId = ContentUris.parseId(uri);
		}
		setContentView(R.layout.create_photo);
		pager = (PhotoPager) findViewById(R.id.pager);
		adapter = new PageAdapter(getSupportFragmentManager());
		pager.setAdapter(adapter);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// For a new record the intent holds no id, so without this a recreation would insert a
		// second row.
		outState.putLong("Image.Id.Key", imageId);
	}

	private Bundle getImageArguments() {
		Bundle arguments = new Bundle();
		arguments.putLong("Image.Id.Key", imageId);
		return arguments;
	}

	public void setPagingEnabled(boolean enabled) {
		// Read by both touch overrides of PhotoPager; the field is reachable because the pager
		// class is nested here.
		pager.pagingEnabled = enabled;
	}

	public void pageToFirstPage() {
		pager.setCurrentItem(0);
	}

	public void pageToLastPage() {
		// With two pages this is position 1, the details page.
		pager.setCurrentItem(adapter.getCount() - 1);
	}

	/**
	 * Saves both pages, then shows the export in place of the pager.
	 */
	public void processImage() {
		// Slots not yet instantiated are still null and fail instanceof, so they are skipped along
		// with pages not added.
		for (Fragment page : adapter.pages) {
			if (page instanceof ImageSaveFragment && page.isAdded()) {
				((ImageSaveFragment) page).saveImage();
			}
		}
		// The pager and its pages leave the screen here, so the saves above must run first.
		setContentView(R.layout.create_process);
		Fragment process = new CreateProcessFragment();
		process.setArguments(getImageArguments());
		getSupportFragmentManager().beginTransaction().add(R.id.fragment_create_process, process).commit();
	}

	private class PageAdapter extends FragmentPagerAdapter {
		/**
		 * Its length of two is also the page count.
		 */
		private final Fragment[] pages = new Fragment[2];

		public PageAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Any position other than 0 gives the details page.
			Fragment page = (position == 0) ? new CreatePhotoFragment() : new CreateDetailsFragment();
			page.setArguments(getImageArguments());
			return page;
		}

		@Override
		public Object instantiateItem(android.view.ViewGroup container, int position) {
			// Kept so processImage reaches the pages, also those the manager restored.
			pages[position] = (Fragment) super.instantiateItem(container, position);
			return pages[position];
		}

		@Override
		public int getCount() {
			return pages.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return getString(position == 0 ? R.string.title_create_photo_fragment
					: R.string.title_create_details_fragment);
		}
	}

	/**
	 * A pager whose swiping can be switched off.
	 */
	public static class PhotoPager extends ViewPager {
		private boolean pagingEnabled = true;

		public PhotoPager(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		public boolean onInterceptTouchEvent(MotionEvent event) {
			// With swiping off, both methods return false without calling the superclass, so a
			// swipe neither starts nor moves a page; setCurrentItem still switches pages.
			return pagingEnabled && super.onInterceptTouchEvent(event);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			return pagingEnabled && super.onTouchEvent(event);
		}
	}
}
