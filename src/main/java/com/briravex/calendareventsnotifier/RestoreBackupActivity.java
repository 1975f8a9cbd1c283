/*
 * Creates backup files of the application's settings and its own calendar events, and lets the
 * user choose which parts of such a file to restore. backup() runs BackupCreatorTask, which writes
 * a version number, the global and default-calendar preference maps, the per-calendar settings and
 * the application events, each record prefixed by its class name. restore() starts this activity
 * with the file path and content URI. BackupFileLoaderTask then reads the file in that same order,
 * rejects any serialized class outside an allowed set, and turns the contents into list rows in
 * the activity's adapter. Pressing the restore button gathers each row's selection into a
 * PersistentSettings and an event list, may show an information dialog, and hands both to
 * RestoreBackupTask, which applies them and finishes the activity.
 */
package com.briravex.calendareventsnotifier;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.briravex.calendareventsnotifier.ApplicationCalendarDriver.Event;
import com.briravex.calendareventsnotifier.ApplicationPreferences.CalendarColor;
import com.briravex.calendareventsnotifier.ApplicationPreferences.PersistentSettingsOperations;
import com.briravex.calendareventsnotifier.ApplicationPreferences.PersistentSettingsOperations.PersistentSettings;
import com.briravex.calendareventsnotifier.ApplicationPreferences.PersistentSettingsOperations.PersistentSettings.CalendarPersistentSettings;
import com.briravex.calendareventsnotifier.DeviceCalendarDriver.Account;
import com.briravex.calendareventsnotifier.DeviceCalendarDriver.Calendar;
import com.briravex.dialogs.ProgressDialogViewer;
import com.briravex.graphics.CircledTextDrawable;
import com.briravex.utilities.AdsUtilities;
import com.briravex.utilities.AsyncTaskUtilities;
import com.briravex.utilities.ColorUtilities;
import com.briravex.utilities.EnhancedArrayAdapter;
import com.briravex.utilities.EnhancedListItem;
import com.briravex.utilities.EnhancedSpinnerAdapter;
import com.briravex.utilities.FileUtilities;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.StatusBarUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Implements OnClickListener only for the restore button; list rows install their own listeners.
 */
public class RestoreBackupActivity extends AppCompatActivity implements OnClickListener {
	/**
	 * Preference key handed to the information dialog in onRestoreSelected; while the boolean
	 * stored under it is true, the dialog is skipped and the restore starts at once.
	 */
	private static final String DISABLE_DISPLAY_OF_RESTORE_ADVERTISEMENT_DIALOG_KEY = "disable-display-of-restore-advertisement-dialog";

	/**
	 * Intent extras set by restore(). The URI string is read only on Android Q and later. The path
	 * is opened directly below Q, and it is also compared with the file actually read to decide
	 * whether that file is a temporary copy to delete.
	 */
	private static final String EXTRA_URI = "uri";
	private static final String EXTRA_FILE = "file";

	/**
	 * Holds the rows built by BackupFileLoaderTask; onRestoreSelected relies on rows 0 and 1 being
	 * the global and default-calendar items.
	 */
	private EnhancedArrayAdapter iAdapter;
	/**
	 * Non-null only while the loader runs; onEnded clears it, and onDestroy cancels it if it is
	 * still set.
	 */
	private BackupFileLoaderTask iBackupFileLoaderTask = null;
	/**
	 * Set at the start of onDestroy and returned by isDestroyed, so the loader's onPostExecute
	 * leaves the views of a destroyed activity alone.
	 */
	private boolean iDestroyed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.restore_backup_activity);

		// Registers each layout that a list item's getLayout returns, one for each item class
		// below.
		iAdapter = new EnhancedArrayAdapter(this, new int[] {R.layout.checkbox_list_item, R.layout.header_list_item, R.layout.preference_with_circled_icon, R.layout.restore_calendar_settings_list_item, R.layout.restore_application_events});
		final ListView listView = (ListView) findViewById(R.id.list);
		listView.setAdapter(iAdapter);

		findViewById(R.id.restore_button).setOnClickListener(this);
		// Hidden until the loader succeeds, because onRestoreSelected casts the first two rows and
		// would fail on an empty list.
		findViewById(R.id.restore_button).setVisibility(View.GONE);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		StatusBarUtilities.setColor(this, ColorUtilities.getColorFromResource(this, R.color.orange));

		// Stays the result unless onRestoreConfirmed switches it to RESULT_OK, so leaving before
		// restoring reports a cancel to the caller.
		setResult(RESULT_CANCELED);

		// Reading starts at once; the progress dialog shown in the task's onPreExecute covers the
		// still-empty list.
		AsyncTaskUtilities.execute(iBackupFileLoaderTask = new BackupFileLoaderTask());

		AdsUtilities.setAdsVisibility(this, new AdsUtilities.AdLoadedListener(this));
	}

	@Override
	protected void onDestroy() {
		// Set first so any callback reached during teardown sees the activity as destroyed;
		// cancelling makes the loader end through onCancelled, which hides the progress dialog.
		iDestroyed = true;
		if (iBackupFileLoaderTask != null) iBackupFileLoaderTask.cancel(true);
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

	/**
	 * Answers from the local flag instead of the platform's own state.
	 */
	@Override
	public boolean isDestroyed() {
		return iDestroyed;
	}

	/**
	 * Only the up arrow acts, as a back press; every item is still reported as handled by
	 * returning true.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) getActivity().onBackPressed();
		return true;
	}

	/**
	 * Serialized copy of one application calendar event, holding the same fields as Event so that
	 * a backup can store it and a restore can recreate it.
	 */
	private static class PersistentApplicationCalendarDriverEvent implements Serializable {
		private static final long serialVersionUID = 1L;

		private String title;
		private String description;
		private String location;
		private int type;
		private long firstInstanceStart;
		private long firstInstanceEnd;
		private long milliseconds;
		private long repeatsInterval;
		private long lastDate;
		private long calendarId;

		PersistentApplicationCalendarDriverEvent(Event event) {
			title = event.title;
			description = event.description;
			location = event.location;
			type = event.type;
			firstInstanceStart = event.firstInstanceStart;
			firstInstanceEnd = event.firstInstanceEnd;
			milliseconds = event.milliseconds;
			repeatsInterval = event.repeatsInterval;
			lastDate = event.lastDate;
			calendarId = event.calendarId;
		}

		/**
		 * Fields are read in exactly the order writeObject writes them, so both methods must
		 * change together. Backup files written before such a change would then misread, because
		 * the class id stays 1L.
		 */
		private void readObject(ObjectInputStream objectInputStream) throws IOException, ClassNotFoundException {
			title = objectInputStream.readUTF();
			description = objectInputStream.readUTF();
			location = objectInputStream.readUTF();
			type = objectInputStream.readInt();
			firstInstanceStart = objectInputStream.readLong();
			firstInstanceEnd = objectInputStream.readLong();
			milliseconds = objectInputStream.readLong();
			repeatsInterval = objectInputStream.readLong();
			lastDate = objectInputStream.readLong();
			calendarId = objectInputStream.readLong();
		}

		/**
		 * Counterpart of readObject: three strings through writeUTF, then the int type and the
		 * seven longs.
		 */
		private void writeObject(ObjectOutputStream objectOutputStream) throws IOException {
			objectOutputStream.writeUTF(title);
			objectOutputStream.writeUTF(description);
			objectOutputStream.writeUTF(location);
			objectOutputStream.writeInt(type);
			objectOutputStream.writeLong(firstInstanceStart);
			objectOutputStream.writeLong(firstInstanceEnd);
			objectOutputStream.writeLong(milliseconds);
			objectOutputStream.writeLong(repeatsInterval);
			objectOutputStream.writeLong(lastDate);
			objectOutputStream.writeLong(calendarId);
		}

		/**
		 * Recreates the event through driver.updateEvent with -1L as the event id and the stored
		 * fields; RestoreBackupTask ignores the boolean it returns.
		 */
		public boolean createEvent(ApplicationCalendarDriver driver) {
			return driver.updateEvent(-1L, type, title, description, location, firstInstanceStart, firstInstanceEnd, milliseconds, repeatsInterval, lastDate, calendarId);
		}

		/**
		 * Field-by-field match against a live Event, used to drop duplicates on import. It
		 * overloads equals with an Event parameter rather than overriding Object.equals, so
		 * collections never call it.
		 */
		public boolean equals(Event event) {
			if (! title.equals(event.title)) return false;
			if (! description.equals(event.description)) return false;
			if (! location.equals(event.location)) return false;
			if (type != event.type) return false;
			if (firstInstanceStart != event.firstInstanceStart) return false;
			if (firstInstanceEnd != event.firstInstanceEnd) return false;
			if (milliseconds != event.milliseconds) return false;
			if (repeatsInterval != event.repeatsInterval) return false;
			if (lastDate != event.lastDate) return false;
			if (calendarId != event.calendarId) return false;
			return true;
		}
	}

	/**
	 * Section title row placed above the per-calendar settings.
	 */
	private class HeaderListItem extends EnhancedListItem {
		private final String iTitle;

		protected HeaderListItem(EnhancedArrayAdapter adapter, String title) {
			super(adapter);
			iTitle = title;
		}

		@Override
		public void initializeView(Context context, View view, int position) {
			((TextView) view.findViewById(R.id.title)).setText(iTitle);
		}

		@Override
		public int getLayout() {
			return R.layout.header_list_item;
		}
	}

	/**
	 * First row, a checkbox that decides whether the backed-up global preferences map is restored;
	 * it starts checked.
	 */
	private class GlobalSettingsListItem extends EnhancedListItem implements OnClickListener {
		private final Map<String, Object> iGlobalPreferences;
		private boolean iChecked = true;

		protected GlobalSettingsListItem(EnhancedArrayAdapter adapter, Map<String, Object> globalPreferences) {
			super(adapter);
			iGlobalPreferences = globalPreferences;
		}

		@Override
		public void initializeView(Context context, View view, int position) {
			view.findViewById(R.id.separator).setVisibility(View.GONE);
			// With nothing to restore, the checkbox is disabled and row clicks are removed.
			// iChecked keeps its value, so getSelection then returns the null or empty map itself.
			if ((iGlobalPreferences != null) && (! iGlobalPreferences.isEmpty())) {
				((CheckBox) view.findViewById(R.id.check)).setEnabled(true);
				((CheckBox) view.findViewById(R.id.check)).setChecked(iChecked);
				((CheckBox) view.findViewById(R.id.check)).setOnClickListener(this);
				((TextView) view.findViewById(R.id.title)).setText(R.string.import_global_settings);
				((TextView) view.findViewById(R.id.summary)).setText(iChecked ? R.string.import_global_settings_on : R.string.import_global_settings_off);
				view.setOnClickListener(this);
			} else {
				((CheckBox) view.findViewById(R.id.check)).setEnabled(false);
				((TextView) view.findViewById(R.id.title)).setText(R.string.import_global_settings);
				((TextView) view.findViewById(R.id.summary)).setText(R.string.import_global_settings_not_found);
				view.setOnClickListener(null);
			}
		}

		@Override
		public void onClick(View v) {
			// Both the row and the checkbox land here; the redraw rebinds the checkbox and the
			// summary text from iChecked.
			iChecked = ! iChecked;
			notifyDataSetChanged();
		}

		/**
		 * Null when unchecked; that null becomes the global part of the PersistentSettings built
		 * in onRestoreSelected.
		 */
		public Map<String, Object> getSelection() {
			return iChecked ? iGlobalPreferences : null;
		}

		@Override
		public int getLayout() {
			return R.layout.checkbox_list_item;
		}
	}

	/**
	 * Second row, the same toggle pattern as GlobalSettingsListItem but for the default calendar
	 * preferences; unlike the first row, it shows its separator.
	 */
	private class DefaultCalendarSettingsListItem extends EnhancedListItem implements OnClickListener {
		private final Map<String, Object> iDefaultCalendarPreferences;
		private boolean iChecked = true;

		protected DefaultCalendarSettingsListItem(EnhancedArrayAdapter adapter, Map<String, Object> defaultCalendarPreferences) {
			super(adapter);
			iDefaultCalendarPreferences = defaultCalendarPreferences;
		}

		@Override
		public void initializeView(Context context, View view, int position) {
			view.findViewById(R.id.separator).setVisibility(View.VISIBLE);
			if ((iDefaultCalendarPreferences != null) && (! iDefaultCalendarPreferences.isEmpty())) {
				((CheckBox) view.findViewById(R.id.check)).setEnabled(true);
				((CheckBox) view.findViewById(R.id.check)).setChecked(iChecked);
				((CheckBox) view.findViewById(R.id.check)).setOnClickListener(this);
				((TextView) view.findViewById(R.id.title)).setText(R.string.import_default_calendar_settings);
				((TextView) view.findViewById(R.id.summary)).setText(iChecked ? R.string.import_default_calendar_settings_on : R.string.import_default_calendar_settings_off);
				view.setOnClickListener(this);
			} else {
				((CheckBox) view.findViewById(R.id.check)).setEnabled(false);
				((TextView) view.findViewById(R.id.title)).setText(R.string.import_default_calendar_settings);
				((TextView) view.findViewById(R.id.summary)).setText(R.string.import_default_calendar_settings_not_found);
				view.setOnClickListener(null);
			}
		}

		@Override
		public void onClick(View v) {
			iChecked = ! iChecked;
			notifyDataSetChanged();
		}

		public Map<String, Object> getSelection() {
			return iChecked ? iDefaultCalendarPreferences : null;
		}

		@Override
		public int getLayout() {
			return R.layout.checkbox_list_item;
		}
	}

	/**
	 * One row per device calendar. Its spinner offers the "don't configure" option at position 0,
	 * followed by every stored calendar's settings, so settings saved for one calendar can be
	 * applied to another.
	 */
	private class CalendarSettingsListItem extends EnhancedListItem implements OnItemSelectedListener {
		private final DeviceCalendarDriver.Calendar iCalendar;
		private final List<CalendarPersistentSettings> iCalendarPersistentSettings;
		private final Drawable iColor;
		/**
		 * Null stands for position 0; otherwise it is an element of iCalendarPersistentSettings.
		 */
		private CalendarPersistentSettings iSelected = null;
		private EnhancedSpinnerAdapter iSpinnerAdapter;

		protected CalendarSettingsListItem(EnhancedArrayAdapter adapter, DeviceCalendarDriver.Calendar calendar, List<CalendarPersistentSettings> calendarPersistentSettingsItems) {
			super(adapter);
			iCalendar = calendar;
			iCalendarPersistentSettings = calendarPersistentSettingsItems;
			iColor = new CircledTextDrawable(CalendarColor.getColor(calendar.id, calendar.color));
			final List<String> availableOptions = new ArrayList<String>();
			availableOptions.add(getString(R.string.dont_configure_this_calendar));
			// A null list leaves "don't configure" as the only option.
			if (calendarPersistentSettingsItems != null) {
				for (CalendarPersistentSettings persistentSettingsItem : calendarPersistentSettingsItems) {
					availableOptions.add(getString(R.string.account_and_calendar_name, persistentSettingsItem.getAccountName(), persistentSettingsItem.getCalendarDisplayName()));
					// Preselect the stored settings that belong to this same account and calendar
					if (calendar.account.id.equals(persistentSettingsItem.getAccountName()) && calendar.name.equals(persistentSettingsItem.getCalendarName())) iSelected = persistentSettingsItem;
				}
			}
			iSpinnerAdapter = new EnhancedSpinnerAdapter(getBaseContext(), availableOptions);
		}

		/**
		 * The spinner position is the settings index plus one: if the preselected entry sits at
		 * index 1 of the stored list, setSelection(2) is used, and no preselection gives 0.
		 */
		@Override
		public void initializeView(Context context, View view, int position) {
			((ImageView) view.findViewById(R.id.color)).setImageDrawable(iColor);
			((TextView) view.findViewById(R.id.name)).setText(iCalendar.displayName);
			((Spinner) view.findViewById(R.id.spinner)).setAdapter(iSpinnerAdapter);
			((Spinner) view.findViewById(R.id.spinner)).setSelection((iSelected != null) ? (iCalendarPersistentSettings.indexOf(iSelected) + 1) : 0);
			((Spinner) view.findViewById(R.id.spinner)).setOnItemSelectedListener(this);
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// Reverse of that mapping: position 2 picks get(1), and position 0 clears the choice.
			iSelected = (position == 0) ? null : iCalendarPersistentSettings.get(position - 1);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}

		/**
		 * Builds new settings keyed to this device calendar's account id, name and display name,
		 * carrying only the chosen entry's settings, so the restore targets this calendar
		 * whichever calendar they were saved from.
		 */
		public CalendarPersistentSettings getSelection() {
			return (iSelected == null) ? null : new CalendarPersistentSettings(iCalendar.account.id, iCalendar.name, iCalendar.displayName, iSelected.getSettings());
		}

		@Override
		public int getLayout() {
			return R.layout.restore_calendar_settings_list_item;
		}
	}

	/**
	 * Account row that groups its calendar rows; clicking it collapses or expands them.
	 */
	private class AccountListItem extends EnhancedListItem implements OnClickListener {
		private final DeviceCalendarDriver.Account iAccount;
		private final List<CalendarSettingsListItem> iCalendars = new ArrayList<CalendarSettingsListItem>();
		private final Drawable iAccountPhoto;
		/**
		 * Rows start expanded.
		 */
		private boolean iShowChilds = true;


		protected AccountListItem(EnhancedArrayAdapter adapter, DeviceCalendarDriver.Account account) {
			super(adapter);
			iAccount = account;
			// The photo is fetched once at construction, which happens on the loader's background
			// thread; null falls back to a default icon in initializeView.
			iAccountPhoto = ProfilePhotosDownloader.get(getActivity(), account.id);
		}

		@Override
		public void initializeView(Context context, View view, int position) {
			// position - 1 is always valid because render adds account rows only after the header
			// row; the separator is hidden directly under that header.
			view.findViewById(R.id.separator).setVisibility((iAdapter.getItem(position - 1) instanceof HeaderListItem) ? View.GONE : View.VISIBLE);
			if (iAccountPhoto != null) ((ImageView) view.findViewById(R.id.icon)).setImageDrawable(iAccountPhoto);
			else ((ImageView) view.findViewById(R.id.icon)).setImageResource(R.drawable.ic_account_picture);
			((TextView) view.findViewById(R.id.title)).setText(iAccount.displayName);
			((TextView) view.findViewById(R.id.summary)).setText(getResources().getQuantityString(R.plurals.calendars_count, iCalendars.size(), iCalendars.size()));
			view.setOnClickListener(this);
		}

		public void add(CalendarSettingsListItem calendarListItem) {
			iCalendars.add(calendarListItem);
		}

		/**
		 * Appends this row and then its calendars, keeping them adjacent; an account with no
		 * calendars adds nothing at all.
		 */
		public void render(List<EnhancedListItem> result) {
			if (! iCalendars.isEmpty()) {
				result.add(this);
				for (CalendarSettingsListItem calendarListItem : iCalendars) result.add(calendarListItem);
			}
		}

		@Override
		public void onClick(View view) {
			// The toggle is applied to every child calendar row before a single redraw.
			iShowChilds = ! iShowChilds;
			for (CalendarSettingsListItem calendarListItem : iCalendars) calendarListItem.setVisible(iShowChilds);
			notifyDataSetChanged();
		}

		@Override
		public int getLayout() {
			return R.layout.preference_with_circled_icon;
		}
	}

	/**
	 * Optional third row for the backed-up application events that are not already present in the
	 * application calendar.
	 */
	private class RestoreApplicationEventsListItem extends EnhancedListItem implements OnClickListener {
		private final List<PersistentApplicationCalendarDriverEvent> iApplicationEvents;
		private boolean iChecked = true;

		protected RestoreApplicationEventsListItem(EnhancedArrayAdapter adapter, List<PersistentApplicationCalendarDriverEvent> applicationEvents) {
			super(adapter);
			iApplicationEvents = applicationEvents;
		}

		@Override
		public void initializeView(Context context, View view, int position) {
			// An empty list occurs when every backed-up event already exists. The row is then
			// inert, yet getSelection still returns the empty list while iChecked is true.
			if (iApplicationEvents.isEmpty()) {
				((CheckBox) view.findViewById(R.id.check)).setEnabled(false);
				((TextView) view.findViewById(R.id.quantity)).setVisibility(View.GONE);
				((TextView) view.findViewById(R.id.description)).setVisibility(View.GONE);
				((TextView) view.findViewById(R.id.state)).setText(R.string.import_application_events_none);
				view.setOnClickListener(null);
			} else {
				((CheckBox) view.findViewById(R.id.check)).setEnabled(true);
				((CheckBox) view.findViewById(R.id.check)).setChecked(iChecked);
				((CheckBox) view.findViewById(R.id.check)).setOnClickListener(this);
				((TextView) view.findViewById(R.id.quantity)).setVisibility(View.VISIBLE);
				((TextView) view.findViewById(R.id.quantity)).setText(getResources().getQuantityString(R.plurals.backup_included_application_events_value, iApplicationEvents.size(), iApplicationEvents.size()));
				((TextView) view.findViewById(R.id.description)).setVisibility(View.VISIBLE);
				((TextView) view.findViewById(R.id.state)).setText(iChecked ? R.string.import_application_events_on : R.string.import_application_events_off);
				view.setOnClickListener(this);
			}
		}

		@Override
		public void onClick(View v) {
			iChecked = ! iChecked;
			notifyDataSetChanged();
		}

		public List<PersistentApplicationCalendarDriverEvent> getSelection() {
			return iChecked ? iApplicationEvents : null;
		}

		@Override
		public int getLayout() {
			return R.layout.restore_application_events;
		}
	}

	/**
	 * Loads and checks the backup file off the UI thread, builds the whole row list in iItems, and
	 * hands it to the adapter only in onPostExecute.
	 */
	private class BackupFileLoaderTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Sorts accounts alphabetically by display name, ignoring case.
		 */
		private class AccountsComparator implements Comparator<Account> {
			@Override
			public int compare(Account a1, Account a2) {
				return a1.displayName.compareToIgnoreCase(a2.displayName);
			}
    }

    /**
     * Filled only in the background; the adapter never sees it before reload in onPostExecute.
     */
    private final List<EnhancedListItem> iItems = new ArrayList<EnhancedListItem>();

    @Override
    protected void onPreExecute() {
      ProgressDialogViewer.show(getActivity());
    }

    // Backups only hold java.lang values, java.util collections and classes of this application
    private boolean isBackupClassName(String className) {
      String name = className;
      boolean array = false;
      // Array descriptors are unwrapped: "[[I" loses both brackets, leaves "I" of length one and
      // passes as a primitive array, while "[Ljava.lang.String;" becomes "java.lang.String" and is
      // checked like a plain class name.
      while (name.startsWith("[")) {
        name = name.substring(1);
        array = true;
      }
      if (array) {
        if (name.length() == 1) return true;
        if (! (name.startsWith("L") && name.endsWith(";"))) return false;
        name = name.substring(1, name.length() - 1);
      }
      final String ownClassName = RestoreBackupActivity.class.getName();
      // The prefix keeps its trailing dot, as in "com.briravex.calendareventsnotifier.". Nested
      // classes such as RestoreBackupActivity$PersistentApplicationCalendarDriverEvent therefore
      // match, and so do subpackages. Subpackages of java.util also pass.
      final String ownPackage = ownClassName.substring(0, ownClassName.lastIndexOf('.') + 1);
      // Only direct members of java.lang pass: "java.lang.Integer" has no dot after index 10,
      // while "java.lang.reflect.Proxy" has one at 17 and is rejected.
      if (name.startsWith("java.lang.")) return name.indexOf('.', "java.lang.".length()) < 0;
      return name.startsWith("java.util.") || name.startsWith(ownPackage);
    }

    // Each stored object is preceded by its class name, an empty name stands for a null object
    private Object readObject(ObjectInputStream objectInputStream) throws Exception {
      final String className = objectInputStream.readUTF();
      if (className == null) throw new Exception("Object classname can't be null");
      // The empty name is the marker BackupCreatorTask.writeObject writes for null, and no object
      // follows it in the stream.
      if (className.equals("")) return null;
      final Object object = objectInputStream.readObject();
      if (object == null) throw new Exception("Object stored value can't be null");
      // Rejects an object whose class differs from its recorded name, so a file with records out
      // of order fails here instead of at a later cast.
      if (! className.equals(object.getClass().getName())) throw new Exception("Object stored classname doesn't coincides with object instanced classname");
      return object;
    }

    private PersistentSettings readSettings(ObjectInputStream objectInputStream) throws Exception {
      // The version is the first record. Only 1 is understood; any other value returns null, which
      // the loader treats as a failed load, and a null record throws when unboxed.
      int version = (Integer) readObject(objectInputStream);
      if (version == 1) {
        final Map<String, Object> globalPreferences = (Map<String, Object>) readObject(objectInputStream);
        final Map<String, Object> defaultCalendarPreferences = (Map<String, Object>) readObject(objectInputStream);
        final List<CalendarPersistentSettings> calendarsPreferences;
        // The count is always written, as 0 when there were no per-calendar settings; a count of 0
        // or less becomes a null list.
        final int size = (Integer) readObject(objectInputStream);
        if (size > 0) {
          calendarsPreferences  = new ArrayList<PersistentSettings.CalendarPersistentSettings>();
          for (int i = 0; i < size; i++) {
            CalendarPersistentSettings settings = (CalendarPersistentSettings) readObject(objectInputStream);
            // Null records are skipped, so the list can end up shorter than size.
            if (settings != null) calendarsPreferences.add(settings);
          }
        } else {
          calendarsPreferences = null;
        }
        return new PersistentSettings(globalPreferences, defaultCalendarPreferences, calendarsPreferences);
      }
      return null;
    }

    // Events already present in the application calendar are left out
    private List<PersistentApplicationCalendarDriverEvent> readApplicationEvents(ObjectInputStream objectInputStream) throws Exception {
      // A count of 0 yields null, and the caller then adds no events row; a non-zero count whose
      // events all exist already yields an empty list instead.
      final int size = (Integer) readObject(objectInputStream);
      if (size == 0) return null;
      // The current events are read once, and each backed-up event is compared with this snapshot:
      // n backed-up and m existing events cost up to n·m comparisons.
      final List<Event> existingEvents = new ApplicationCalendarDriver(getActivity()).getEvents();
      final List<PersistentApplicationCalendarDriverEvent> importedEvents = new ArrayList<PersistentApplicationCalendarDriverEvent>();
      for (int i = 0; i < size; i ++) {
        final PersistentApplicationCalendarDriverEvent event = (PersistentApplicationCalendarDriverEvent) readObject(objectInputStream);
        if (event != null) {
          boolean found = false;
          if (existingEvents != null) {
            for (Event existingEvent : existingEvents) {
              if (event.equals(existingEvent)) {
                found = true;
                break;
              }
            }
          }
          if (! found) importedEvents.add(event);
        }
      }
      return importedEvents;
    }

    /**
     * Three nested try blocks. The innermost parses and closes the object stream, the middle one
     * covers the ObjectInputStream constructor, which reads the stream header, and the outer one
     * covers opening and closing the file. Each logs and returns false, so any failure ends in the
     * cant_load_backup_file toast.
     */
    private boolean doInBackground(File file) {
      try {
        final FileInputStream fileInputStream = new FileInputStream(file);
        try  {
          final ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
              // Every class named in the stream passes through here before it is loaded, so a
              // class refused by isBackupClassName raises InvalidClassException and the load
              // fails.
              if (! isBackupClassName(desc.getName())) throw new InvalidClassException(desc.getName(), "Class not expected in a backup file");
              return super.resolveClass(desc);
            }
          };
          try {
            PersistentSettings settings = readSettings(objectInputStream);
            // Unsupported version: no rows are added and the load fails.
            if (settings == null) return false;
            // Order matters: onRestoreSelected reads index 0 and 1 as these two items, and index 2
            // as the events item when one is present.
            iItems.add(new GlobalSettingsListItem(iAdapter, settings.getGlobalPreferences()));
            iItems.add(new DefaultCalendarSettingsListItem(iAdapter, settings.getDefaultCalendarPreferences()));

            final List<PersistentApplicationCalendarDriverEvent> importedEvents = readApplicationEvents(objectInputStream);
            if (importedEvents != null) iItems.add(new RestoreApplicationEventsListItem(iAdapter, importedEvents));

            // Per-calendar rows come from the device's current accounts and calendars, not from
            // the backup; the stored settings only fill each spinner.
            final List<Account> accounts = new DeviceCalendarDriver(getBaseContext()).getAccounts();
            if ((accounts != null) && (! accounts.isEmpty())) {
              Collections.sort(accounts, new AccountsComparator());
              // The header is added whenever at least one account exists, even if no account has
              // calendars and nothing follows it.
              iItems.add(new HeaderListItem(iAdapter, getString(R.string.import_per_calendar_settings)));
              final List<CalendarPersistentSettings> calendarPersistentSettings = settings.getCalendarsPreferences();
              for (Account account : accounts) {
                final AccountListItem accountListItem = new AccountListItem(iAdapter, account);
                final List<Calendar> calendars = account.getCalendars();
                if (calendars != null) {
                  for (Calendar calendar : calendars) accountListItem.add(new CalendarSettingsListItem(iAdapter, calendar, calendarPersistentSettings));
                }
                accountListItem.render(iItems);
              }
            }
          } catch (Exception e) {
            LogUtilities.show(this, e);
            return false;
          } finally {
            objectInputStream.close();
          }
        } catch (Exception e) {
          LogUtilities.show(this, e);
          return false;
        } finally  {
          fileInputStream.close();
        }
      } catch (Exception e) {
        LogUtilities.show(this, e);
        return false;
      }
      return true;
    }

    /**
     * Copies the chosen document into destinationFile through the content resolver; a null stream
     * from openInputStream gives false, otherwise the result of FileUtilities.copy is returned.
     */
    private boolean moveBackupToAppLocation(Uri sourceUri, File destinationFile) throws Exception {
      final InputStream inputStream = getContentResolver().openInputStream(sourceUri);
      if (inputStream != null) {
        try {
          final OutputStream outputStream = new FileOutputStream(destinationFile);
          try {
            return FileUtilities.copy(inputStream, outputStream);
          } finally {
            outputStream.close();
          }
        } finally {
          inputStream.close();
        }
      }
      return false;
    }

    /**
     * Below Android Q the path extra is opened directly; from Q on, file is replaced by a
     * temporary file filled from the URI extra.
     */
    protected Boolean doInBackground(Void... params) {
      LogUtilities.show(this, "Starting backup task");
      long elapsed = SystemClock.elapsedRealtime();
      boolean result = true;
      File file = new File(getIntent().getStringExtra(EXTRA_FILE));
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // The backup is first copied to an application owned temporary file
        try {
          file = FileUtilities.createTempFile(getBaseContext(), "temp-backup-file", false);
          result = moveBackupToAppLocation(Uri.parse(getIntent().getStringExtra(EXTRA_URI)), file);
        } catch (Exception e) {
          LogUtilities.show(this, e);
          result = false;
        }
      }
      // Parsing runs only if the copy succeeded; &= keeps a false from either step.
      if (result) result &= doInBackground(file);
      // Deletes only a temporary copy: on Q and later, file differs from the path extra whenever
      // createTempFile succeeded, while below Q it is the user's own file and is kept.
      if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) && (! file.getPath().equals(getIntent().getStringExtra(EXTRA_FILE)))) file.delete();
      LogUtilities.show(this, String.format("Task executed in %d ms",  SystemClock.elapsedRealtime() - elapsed));
      return result;
    }

    /**
     * Shared by both endings: hides the progress dialog and clears the field, so onDestroy has
     * nothing left to cancel.
     */
    private void onEnded() {
      ProgressDialogViewer.hide(getActivity());
      iBackupFileLoaderTask = null;
    }

    protected void onCancelled() {
      onEnded();
    }

    /**
     * On failure a toast appears and the activity closes with RESULT_CANCELED; on success the rows
     * and the restore button appear only if the activity is still alive.
     */
    protected void onPostExecute(Boolean result) {
      onEnded();
      if (! result) {
        Main.showToast(getBaseContext(), R.string.cant_load_backup_file, "on-error");
        finish();
      } else if ((! isFinishing()) && (! isDestroyed())) {
        iAdapter.reload(iItems);
        findViewById(R.id.restore_button).setVisibility(View.VISIBLE);
      }
    }
	}

	/**
	 * Applies the chosen settings and events in the background, then reports the result and
	 * finishes the activity.
	 */
	private class RestoreBackupTask extends AsyncTask<Void, Void, Void> {
		private final PersistentSettings iPersistentSettings;
		private final List<PersistentApplicationCalendarDriverEvent> iApplicationEvents;

		RestoreBackupTask(PersistentSettings persistentSettings, List<PersistentApplicationCalendarDriverEvent> applicationEvents) {
			iPersistentSettings = persistentSettings;
			iApplicationEvents = applicationEvents;
		}

		@Override
		protected void onPreExecute() {
			ProgressDialogViewer.show(getActivity());
		}

		/**
		 * Settings are restored first. Selected events are then recreated one by one, and the
		 * calendar-changed notification fires once afterwards, even for an empty list.
		 */
		protected void doInBackground() {
			PersistentSettingsOperations.restore(iPersistentSettings);
			if (iApplicationEvents != null) {
				final ApplicationCalendarDriver driver = new ApplicationCalendarDriver(getBaseContext());
				for (PersistentApplicationCalendarDriverEvent event : iApplicationEvents) event.createEvent(driver);
				CalendarChangedReceiver.onCalendarChanged(getBaseContext());
			}
		}

		/**
		 * Times the overload above and logs the duration; the task has no result, so it returns
		 * null.
		 */
		@Override
		protected Void doInBackground(Void... parameters) {
			LogUtilities.show(this, "Starting backup task");
			long elapsed = SystemClock.elapsedRealtime();
			doInBackground();
			LogUtilities.show(this, String.format("Task executed in %d ms",  SystemClock.elapsedRealtime() - elapsed));
			return null;
		}

		/**
		 * Finishing here returns to the caller the RESULT_OK that onRestoreConfirmed set.
		 */
		protected void onPostExecute(Void result) {
			ProgressDialogViewer.hide(getActivity());
			Main.showToast(getBaseContext(), R.string.restore_done, "other-toasts");
			finish();
		}
	}

	/**
	 * Static and holding its own Activity, so any caller can run it without this activity
	 * existing.
	 */
	private static class BackupCreatorTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Written as the first record; BackupFileLoaderTask.readSettings accepts only 1, so the
		 * two must change together.
		 */
		private static int VERSION = 1;

		private final Activity iActivity;
		private final Uri iUri;
		private final File iFile;

		BackupCreatorTask(Activity activity, Uri uri, File file) {
			iActivity = activity;
			iUri = uri;
			iFile = file;
		}

		private Activity getActivity() {
			return iActivity;
		}

		private Context getContext() {
			return iActivity;
		}

		@Override
		protected void onPreExecute() {
			ProgressDialogViewer.show(getActivity());
		}

		/**
		 * Record format shared with the loader's readObject: the class name through writeUTF, then
		 * the serialized object; null becomes an empty name with no object after it.
		 */
		private void writeObject(ObjectOutputStream objectOutputStream, Object object) throws IOException {
			objectOutputStream.writeUTF((object == null) ? "" : object.getClass().getName());
			if (object != null) objectOutputStream.writeObject(object);
		}

		/**
		 * Writes the version, global map, default-calendar map, count and per-calendar entries,
		 * the exact order in which readSettings reads them; a null list is written as count 0.
		 */
		private void write(ObjectOutputStream objectOutputStream, PersistentSettings persistentSettings) throws IOException {
			writeObject(objectOutputStream, VERSION);
			writeObject(objectOutputStream, persistentSettings.getGlobalPreferences());
			writeObject(objectOutputStream, persistentSettings.getDefaultCalendarPreferences());
			final List<CalendarPersistentSettings> calendarsPreferences = persistentSettings.getCalendarsPreferences();
			final int size = (calendarsPreferences == null) ? 0 : calendarsPreferences.size();
			writeObject(objectOutputStream, size);
			for (int i = 0; i < size; i++)  writeObject(objectOutputStream, calendarsPreferences.get(i));
		}

		/**
		 * Writes the count first, then one record per event converted to
		 * PersistentApplicationCalendarDriverEvent; null and empty both give 0 and no records.
		 */
		private void write(ObjectOutputStream objectOutputStream, List<Event> events) throws IOException {
			writeObject(objectOutputStream, ((events == null) || (events.isEmpty())) ? 0 : events.size());
			if (events != null) {
				for (Event event : events) writeObject(objectOutputStream, new PersistentApplicationCalendarDriverEvent(event));
			}
		}

		/**
		 * Copies the finished temporary file to the user-chosen URI; a null output stream gives
		 * false.
		 */
		private boolean moveBackupToUserLocation(File sourceFile, Uri destinationUri) throws Exception {
			final FileInputStream inputStream = new FileInputStream(sourceFile);
			try {
				final OutputStream outputStream = getContext().getContentResolver().openOutputStream(destinationUri);
				if (outputStream != null) {
					try {
						return FileUtilities.copy(inputStream, outputStream);
					} finally {
						outputStream.close();
					}
				}
			} finally {
				inputStream.close();
			}
			return false;
		}

		/**
		 * From Android Q on, the backup is written to a temporary file and then copied to iUri;
		 * earlier versions write straight to iFile. The file != iFile reference test separates
		 * these cases, both for the copy and for deleting the temporary file in the finally block.
		 * Any exception, or a null from PersistentSettingsOperations.backup(), ends in false.
		 */
		private boolean doInBackground() {
			try {
				final PersistentSettings persistentSettings = PersistentSettingsOperations.backup();
				if (persistentSettings != null) {
					File file;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) file = FileUtilities.createTempFile(getContext(), "temp-backup-file", false);
					else file = iFile;
					final FileOutputStream fileOutputStream = new FileOutputStream(file);
					try {
						final ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);
						try {
							write(objectOutputStream, persistentSettings);
							write(objectOutputStream, new ApplicationCalendarDriver(getContext()).getEvents());
							// Flushed before the copy so that the temporary file holds all the
							// data when moveBackupToUserLocation reads it.
							objectOutputStream.flush();
							boolean result = true;
							if (file != iFile) result = moveBackupToUserLocation(file, iUri);
							return result;
						} catch (Exception e) {
							LogUtilities.show(this, e);
						} finally {
							objectOutputStream.flush();
							objectOutputStream.close();
						}
					} catch (Exception e) {
						LogUtilities.show(this, e);
					} finally {
						fileOutputStream.flush();
						fileOutputStream.close();
						if (file != iFile) file.delete();
					}
				}
			} catch (Exception e) {
				LogUtilities.show(this, e);
			}
			return false;
		}

		protected Boolean doInBackground(Void... params) {
			LogUtilities.show(this, "Starting backup task");
			long elapsed = SystemClock.elapsedRealtime();
			boolean result = doInBackground();
			LogUtilities.show(this, String.format("Task executed in %d ms",  SystemClock.elapsedRealtime() - elapsed));
			return result;
		}

		/**
		 * The toast text and its category both depend on whether the backup was written.
		 */
		protected void onPostExecute(Boolean result) {
			ProgressDialogViewer.hide(getActivity());
			Main.showToast(getContext(), result ? R.string.backup_done : R.string.cant_create_backup_file, result ? "other-toasts" : "on-error");
		}
	}

	/**
	 * RESULT_OK is set before the task starts, so the caller sees success once RestoreBackupTask
	 * finishes the activity.
	 */
	private void onRestoreConfirmed(PersistentSettings persistentSettings, List<PersistentApplicationCalendarDriverEvent> applicationEvents) {
		setResult(RESULT_OK);
		AsyncTaskUtilities.execute(new RestoreBackupTask(persistentSettings, applicationEvents));
	}

	/**
	 * Shows the information dialog unless the preference under the key is true. The text depends
	 * on whether any events will be restored, and confirming starts the restore.
	 */
	private void onRestoreSelected(final PersistentSettings persistentSettings, final List<PersistentApplicationCalendarDriverEvent> applicationEvents) {
		if (! ApplicationPreferences.getBoolean(DISABLE_DISPLAY_OF_RESTORE_ADVERTISEMENT_DIALOG_KEY, false)) {
			Main.getInstance().showMessageDialog(this, getString(R.string.information), getString((applicationEvents == null || applicationEvents.isEmpty()) ? R.string.restore_settings_advertisement :  R.string.restore_settings_and_events_advertisement), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					onRestoreConfirmed(persistentSettings, applicationEvents);
				}
			}, DISABLE_DISPLAY_OF_RESTORE_ADVERTISEMENT_DIALOG_KEY);
		} else {
			onRestoreConfirmed(persistentSettings, applicationEvents);
		}
	}

	/**
	 * Gathers each row's selection. Rows 0 and 1 are always the global and default-calendar items,
	 * and index 2 is the events item only when the backup held events; otherwise it is the header
	 * or an account. Each calendar row with a chosen entry adds its settings, and with none chosen
	 * the list stays null.
	 */
	private void onRestoreSelected() {
		final List<EnhancedListItem> items = iAdapter.getAllItems();
		final Map<String, Object> globalPreferences = ((GlobalSettingsListItem) items.get(0)).getSelection();
		final Map<String, Object> defaultCalendarPreferences = ((DefaultCalendarSettingsListItem) items.get(1)).getSelection();
		List<PersistentApplicationCalendarDriverEvent> applicationEvents = null;
		if ((items.size() >= 3) && (items.get(2) instanceof RestoreApplicationEventsListItem)) {
			applicationEvents = ((RestoreApplicationEventsListItem) items.get(2)).getSelection();
		}

		List<CalendarPersistentSettings> calendarsPreferences = null;
		for (int i = 0, size = items.size(); i < size; i++) {
			final EnhancedListItem item = items.get(i);
			if (item instanceof CalendarSettingsListItem) {
				final CalendarPersistentSettings calendarPreferences = ((CalendarSettingsListItem) item).getSelection();
				if (calendarPreferences != null) {
					if (calendarsPreferences == null) calendarsPreferences = new ArrayList<CalendarPersistentSettings>();
					calendarsPreferences.add(calendarPreferences);
				}
			}
		}

		onRestoreSelected(new PersistentSettings(globalPreferences, defaultCalendarPreferences, calendarsPreferences), applicationEvents);
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.restore_button) onRestoreSelected();
	}

	private Activity getActivity() {
		return this;
	}

	/**
	 * Entry point for creating a backup: uri is used from Android Q on, and file below it.
	 */
	public static void backup(Activity activity, Uri uri, File file) {
		AsyncTaskUtilities.execute(new BackupCreatorTask(activity, uri, file));
	}

	/**
	 * Entry point for restoring: starts this activity for a result with both extras. uri and file
	 * are dereferenced here, so both must be non-null.
	 */
	public static void restore(Activity activity, Uri uri, File file, int requestCode) {
		activity.startActivityForResult(new Intent(activity, RestoreBackupActivity.class).putExtra(EXTRA_URI, uri.toString()).putExtra(EXTRA_FILE, file.getPath()), requestCode);
	}
}
