/*
 * Lists the calendars of one account, passed as CalendarParcelable items in the launching intent,
 * with the account name, a calendar count and the account photo. Each row shows the calendar's
 * effective color, whether notifications are on for it, and a delete icon when it has stored
 * settings. Tapping a row opens CalendarPreferencesActivity for that calendar for pro users. When
 * that screen returns, or stored settings are removed, the adapter rebinds every row so the rows
 * reread their settings.
 */
package com.briravex.calendareventsnotifier;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.briravex.graphics.CircledTextDrawable;
import com.briravex.utilities.AdsUtilities;
import com.briravex.utilities.ColorUtilities;
import com.briravex.utilities.EnhancedArrayAdapter;
import com.briravex.utilities.EnhancedListItem;
import com.briravex.utilities.StatusBarUtilities;

import java.util.List;

public class CalendarsEnumerationActivity extends AppCompatActivity {
	public static final String EXTRA_ACCOUNT_NAME = "account-name";
	public static final String EXTRA_CALENDARS = "calendars";
	public static final String ACCOUNT_DATA_KEY = "account";
	public static final String CALENDARS_PARENT_KEY = "calendars";

	/**
	 * Request code that onActivityResult matches to refresh the rows after the preferences screen
	 * closes.
	 */
	private static final int EDIT_CALENDAR_PREFERENCES = 101;

	private EnhancedArrayAdapter iAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calendars_enumeration_activity);

		iAdapter = new EnhancedArrayAdapter(this, new int[]{ R.layout.calendars_enumeration_list_item });

		List<CalendarParcelable> calendars = getIntent().getParcelableArrayListExtra(EXTRA_CALENDARS);
		// A visible calendar is always listed; a hidden one only when
		// synchronize-calendar-visibility is on. A missing list leaves the adapter empty and the
		// count reads 0.
		if (calendars != null) for (CalendarParcelable calendar : calendars)
			if ((calendar.visible) || (ApplicationPreferences.getBoolean("synchronize-calendar-visibility", ApplicationPreferences.SYNCHRONIZE_CALENDAR_VISIBILITY_DEFAULT)))
				iAdapter.add(new CalendarItem(iAdapter, calendar));
		((TextView) findViewById(R.id.account_name)).setText(getIntent().getStringExtra(EXTRA_ACCOUNT_NAME));
		((TextView) findViewById(R.id.calendars_count)).setText(getResources().getQuantityString(R.plurals.calendars_count, iAdapter.getCount(), iAdapter.getCount()));

		// Looked up by account name; when no photo is found the layout's default image stays.
		Drawable photo = ProfilePhotosDownloader.get(getActivity(), getIntent().getStringExtra(EXTRA_ACCOUNT_NAME));
		if (photo != null) ((ImageView) findViewById(R.id.account_photo)).setImageDrawable(photo);
		((ListView) findViewById(R.id.list)).setAdapter(iAdapter);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		StatusBarUtilities.setColor(this, ColorUtilities.getColorFromResource(this, R.color.orange));
		AdsUtilities.setAdsVisibility(this, new AdsUtilities.AdLoadedListener(this));

		// Set before any user action, so the caller gets RESULT_OK however the screen is left.
		setResult(RESULT_OK);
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

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) onBackPressed();
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode is ignored: any return from the preferences screen refreshes the rows.
		if (requestCode == EDIT_CALENDAR_PREFERENCES) redraw();
	}

	/**
	 * notifyDataSetChanged makes every visible row run initializeView again, which rereads color
	 * and per-calendar settings.
	 */
	private void redraw() {
		invalidateOptionsMenu();
		iAdapter.notifyDataSetChanged();
	}

	/**
	 * Gives inner and anonymous classes the outer activity, where this would mean the item or the
	 * listener.
	 */
	private CalendarsEnumerationActivity getActivity() {
		return this;
	}

	/**
	 * One list row bound to a calendar; it also listens for clicks on both the row and its delete
	 * icon.
	 */
	private class CalendarItem extends EnhancedListItem implements View.OnClickListener {
		private final CalendarParcelable iCalendar;
		
		CalendarItem(EnhancedArrayAdapter adapter, CalendarParcelable calendar) {
			super(adapter);
			iCalendar = calendar;
		}

		@Override
		public int getLayout() {
			return R.layout.calendars_enumeration_list_item;
		}

		@Override
		public void initializeView(Context context, View view, int position) {
			// The color is resolved on every bind, so a redraw shows a changed color.
			((ImageView) view.findViewById(R.id.color)).setImageDrawable(new CircledTextDrawable(ApplicationPreferences.CalendarColor.getColor(iCalendar.id, iCalendar.color)));
			((TextView) view.findViewById(R.id.name)).setText(iCalendar.displayName);

			// Settings are fetched on each bind, so the description and delete icon follow changes
			// after a redraw.
			ApplicationPreferences.Calendar settings = ApplicationPreferences.Calendar.getInstance(iCalendar.id);
			((TextView) view.findViewById(R.id.description)).setText((settings.areNotificationsEnabled()) ? R.string.notifications_enabled : R.string.notifications_disabled);

			((ImageView) view.findViewById(R.id.delete)).setVisibility((settings.isPersisted()) ? View.VISIBLE : View.GONE);
			((ImageView) view.findViewById(R.id.delete)).setOnClickListener(this);
			// Row and delete icon share this listener; onClick tells them apart by view id.
			view.findViewById(R.id.item_layout).setOnClickListener(this);
			// The first row hides its separator so the list has no divider above its top item.
			view.findViewById(R.id.separator).setVisibility((position == 0) ? View.GONE : View.VISIBLE);
		}

		@Override
		public void onClick(View view) {
			// Any click that is not on the delete icon counts as a row click.
			if (view.getId() == R.id.delete) delete();
			else edit();
		}

		private void edit() {
			// Non-pro users get the premium dialog and no screen is opened.
			if (!Main.getInstance().canUseProFeatures()) Main.getInstance().showPremiumFeatureDialog(getActivity(), getString(R.string.per_calendar_notification_settings_is_a_pro_feature));
			else {
				Intent intent = new Intent(getBaseContext(),CalendarPreferencesActivity.class);
				intent.putExtra("account-name",getIntent().getStringExtra(EXTRA_ACCOUNT_NAME));
				intent.putExtra("calendar-id",iCalendar.id);
				intent.putExtra("calendar-name",iCalendar.displayName);
				// Started for result with EDIT_CALENDAR_PREFERENCES so that returning triggers
				// redraw.
				getActivity().startActivityForResult(intent,EDIT_CALENDAR_PREFERENCES);
			}
		}

		private void delete() {
			ApplicationPreferences.Calendar calendarData = ApplicationPreferences.Calendar.getInstance(iCalendar.id);
			// Persistence is checked again at click time; if the settings are no longer stored,
			// the click does nothing.
			if (calendarData.isPersisted())
				CalendarPreferencesFragment.removeCalendarSettings(getActivity(), calendarData, new CalendarPreferencesFragment.OnCalendarSettingsRemoved() {
					@Override
					public void onCalendarSettingsRemoved(long calendarId) {
						// Rebinding hides the delete icon and updates the description once the
						// settings are removed.
						redraw();
					}
				});
		}
	}
}
