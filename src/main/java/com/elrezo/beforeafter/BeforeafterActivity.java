/*
 * Prepares the app's database, then shows three pages in a pager whose adapter builds one fragment
 * per position. The menu's add item opens CreatePhotoActivity. Back is offered first to the
 * current page when it is a SliderFragment, so that page can consume it before the activity
 * leaves.
 */
package com.elrezo.beforeafter;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.elrezo.beforeafter.fragment.ImageInProgressFragment;
import com.elrezo.beforeafter.fragment.ImageListFragment;
import com.elrezo.beforeafter.fragment.SettingsFragment;
import com.elrezo.beforeafter.fragment.SliderFragment;
import com.elrezo.beforeafter.provider.DbDictionary;

import java.io.IOException;

/**
 * The launcher: finished images, images in progress and the settings as three pages.
 */
public class BeforeafterActivity extends FragmentActivity {

	/**
	 * One caption per page; the array's length is also the page count, so a new page needs a
	 * caption here and a case in getItem.
	 */
	private static final int[] PAGE_TITLES = { R.string.tab_caption_image_list,
			R.string.tab_caption_image_progress, R.string.tab_caption_settings };

	private ViewPager pager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// A failure is only logged and the layout is still set, so the screen opens even when
			// the database could not be made.
			DbDictionary.createDatabaseIfNotExists(this);
		} catch (IOException e) {
			Log.e(BeforeafterActivity.class.getName(), "Unable to create the database", e);
		}
		setContentView(R.layout.main);
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new PageAdapter(getSupportFragmentManager()));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_add) {
			startActivity(new Intent(this, CreatePhotoActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// The pager adds each page under this tag, so the current one is found by its position.
		Fragment page = getSupportFragmentManager().findFragmentByTag(
				"android:switcher:" + R.id.pager + ":" + pager.getCurrentItem());
		// When the slider takes the back press the activity stays; otherwise the default handling
		// runs, which finishes it.
		if (page instanceof SliderFragment && ((SliderFragment) page).handleOnBackPressed()) {
			return;
		}
		super.onBackPressed();
	}

	private class PageAdapter extends FragmentPagerAdapter {

		public PageAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Position 2 and anything higher fall to the settings page; getCount keeps positions
			// within 0 to 2.
			switch (position) {
			case 0:
				return new ImageListFragment();
			case 1:
				return new ImageInProgressFragment();
			default:
				return new SettingsFragment();
			}
		}

		@Override
		public int getCount() {
			return PAGE_TITLES.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Only positions below getCount are asked for, so the index stays inside the array.
			return getString(PAGE_TITLES[position]);
		}
	}
}
