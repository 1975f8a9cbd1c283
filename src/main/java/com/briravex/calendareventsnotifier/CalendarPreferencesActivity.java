/*
 * Hosts a CalendarPreferencesFragment built from the launching intent and forwards menu,
 * activity-result and permission callbacks to whichever fragment is on top of the back stack. Each
 * fragment is added under its class name, used as both its tag and its back-stack name.
 * getCurrentFragmentName reads that name back to find the fragment. Back and Up pop the stack, or
 * finish the activity when one entry is left. Ads follow the activity lifecycle.
 */
package com.briravex.calendareventsnotifier;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.briravex.utilities.AdsUtilities;
import com.briravex.utilities.ColorUtilities;
import com.briravex.utilities.StatusBarUtilities;

public class CalendarPreferencesActivity extends AppCompatActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preferences);

		// Skipped on recreation, when the fragment manager restores the fragment itself and adding
		// another would stack a duplicate.
		if (savedInstanceState == null) {
			CalendarPreferencesFragment fragment = new CalendarPreferencesFragment(getIntent());
			// Tag and back-stack name are the same string so the top entry's name can be used with
			// findFragmentByTag.
			getFragmentManager().beginTransaction().replace(R.id.list, fragment, fragment.getClass().getName()).addToBackStack(fragment.getClass().getName()).commit();
		}
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		StatusBarUtilities.setColor(this, ColorUtilities.getColorFromResource(this, R.color.orange));
		AdsUtilities.setAdsVisibility(this, new AdsUtilities.AdLoadedListener(this));
	}

	@Override
    protected void onDestroy() {
    	AdsUtilities.destroyAds(this);
    	super.onDestroy();
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	AdsUtilities.resumeAds(this);
    }

    @Override
    protected void onPause() {
    	AdsUtilities.pauseAds(this);
    	super.onPause();
    }

    public String getCurrentFragmentName() {
    	// Needs at least one back-stack entry; the last entry's name is the visible fragment's
    	// tag.
    	return getFragmentManager().getBackStackEntryAt(getFragmentManager().getBackStackEntryCount()-1).getName();
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Non-Up items go to the visible fragment; true is returned either way, so the item always
		// counts as consumed here.
		if (item.getItemId() != android.R.id.home) getFragmentManager().findFragmentByTag(getCurrentFragmentName()).onOptionsItemSelected(item);
		else onBackPressed();
		return true;
	}

	@Override
	public void onBackPressed() {
		// Popping the only entry would leave an empty container, so the activity closes instead.
		if (getFragmentManager().getBackStackEntryCount() == 1) finish();
		else getFragmentManager().popBackStack();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		getFragmentManager().findFragmentByTag(getCurrentFragmentName()).onActivityResult(requestCode, resultCode, data);
	}

	@Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		getFragmentManager().findFragmentByTag(getCurrentFragmentName()).onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
