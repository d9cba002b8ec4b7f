package com.elrezo.beforeafter;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.elrezo.beforeafter.fragment.SettingsFragment;

/**
 * Shows the settings on their own, opened from the photo page.
 */
public class SettingsActivity extends FragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		// Only on the first creation; after recreation the manager restores the fragment, and
		// adding it again would stack a second one.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.fragment_settings, new SettingsFragment()).commit();
		}
	}
}
