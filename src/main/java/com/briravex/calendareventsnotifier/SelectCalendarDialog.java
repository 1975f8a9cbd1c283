/*
 * Shows a dialog listing the device's calendars, grouped under their accounts, and reports the
 * calendar the user taps. init builds the list view and the shared adapter iAdapter, then starts
 * CalendarsLoaderTask. The task reads accounts and calendars off the UI thread, sorts them and
 * flattens them into list items, and its completion step loads those items into iAdapter. A click
 * on a calendar row stores that calendar in iSelectedCalendar, and, when a listener was given,
 * dismisses the dialog and calls it.
 */
package com.briravex.calendareventsnotifier;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.briravex.calendareventsnotifier.DeviceCalendarDriver.Account;
import com.briravex.calendareventsnotifier.DeviceCalendarDriver.Calendar;
import com.briravex.utilities.AsyncTaskUtilities;
import com.briravex.utilities.EnhancedArrayAdapter;
import com.briravex.utilities.EnhancedListItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SelectCalendarDialog extends AlertDialog {
	public interface OnCalendarSelected {
		void onSelected(Calendar calendar);
	}
	
	private class CalendarsLoaderTask extends AsyncTask<Void, Void, List<EnhancedListItem>> {
		private class AccountsComparator implements Comparator<DeviceCalendarDriver.Account> {
			@Override
			public int compare(Account one, Account another) {
				// Accounts sort alphabetically by display name, ignoring case.
				return one.displayName.compareToIgnoreCase(another.displayName);
			}
		}
		
		private class CalendarsComparator implements Comparator<Calendar> {
			@Override
			public int compare(Calendar one, Calendar another) {
				// Calendars sort by ascending type first, so a type 0 calendar named "Zoo" comes
				// before a type 1 calendar named "Alpha"; names only decide order within one type.
				if (one.type == another.type) return one.displayName.compareToIgnoreCase(another.displayName);
				return (one.type < another.type ? -1 : 1);
			}
		}

		/**
		 * Reads the dialog's adapter, which init assigns before it starts this task.
		 */
		private EnhancedArrayAdapter getAdapter() { return iAdapter; }
		
		@Override
		protected List<EnhancedListItem> doInBackground(Void... params) {
			List<EnhancedListItem> items = new ArrayList<EnhancedListItem>();
		    List<Account> accounts = new DeviceCalendarDriver(getContext()).getAccounts();
		    if (accounts != null) Collections.sort(accounts, new AccountsComparator());
		    // A null or empty account list yields only the placeholder item; accounts that exist
		    // but all lack calendars yield an empty list instead.
		    if ((accounts != null) && (! accounts.isEmpty())) {
				for (Account account : accounts) {
					List<DeviceCalendarDriver.Calendar> calendars = account.getCalendars();
					// Accounts with no calendars are left out, so every header shown has at least
					// one calendar row beneath it.
					if (! calendars.isEmpty()) {
						Collections.sort(calendars, new CalendarsComparator());
						CalendarAccountListItem item = new CalendarAccountListItem(getAdapter(), account);
						items.add(item);
						// Each account header is followed directly by its sorted calendars, which
						// gives the grouping in the flat list.
						for (DeviceCalendarDriver.Calendar calendar : calendars)
							items.add(item.addCalendar(calendar));
					}
				}
			} else {
				items.add(new NoCalendarAccountsListItem(getAdapter()));
			}
		    return items;
		}

		@Override
		protected void onPostExecute(List<EnhancedListItem> values) {
			// Runs on the UI thread and replaces the adapter's contents with the built list.
			getAdapter().reload(values);
		}

		@Override
		protected void onCancelled() {
			// On cancellation the adapter is never reloaded, so the list stays empty.
			super.onCancelled();
		}
	}
	
	/**
	 * Placeholder row that binds no data; its layout supplies all of its content.
	 */
	private class NoCalendarAccountsListItem extends EnhancedListItem {
		protected NoCalendarAccountsListItem(EnhancedArrayAdapter adapter) {
			super(adapter);
		}

		@Override
		public void initializeView(Context context, View view, int position) {
		}

		@Override
		public int getLayout() { return R.layout.no_calendar_account; }
	}
	
	private class CalendarAccountListItem extends EnhancedListItem {
		private final Account iAccount;
		
		protected CalendarAccountListItem(EnhancedArrayAdapter adapter, Account account) {
			super(adapter);
			iAccount = account;
		}

		@Override
		public void initializeView(Context context, View view, int position) {
			((TextView) view.findViewById(R.id.name)).setText(iAccount.displayName);
			// Falls back to the default account picture when no photo is found for the account id.
			Drawable image = ProfilePhotosDownloader.get(getContext(), iAccount.id);
			if (image != null) ((ImageView) view.findViewById(R.id.photo)).setImageDrawable(image);
			else ((ImageView) view.findViewById(R.id.photo)).setImageResource(R.drawable.ic_account_picture);
		}

		public CalendarNameListItem addCalendar(Calendar calendar) {
			// The new row uses the dialog's adapter; the account item does not keep a reference to
			// it.
			return new CalendarNameListItem(iAdapter, calendar);
		}
		
		@Override
		public int getLayout() { return R.layout.calendar_account_list_item; }
	}

	private class CalendarNameListItem extends EnhancedListItem implements View.OnClickListener {
		private final Calendar iCalendar;
		
		protected CalendarNameListItem(EnhancedArrayAdapter adapter, Calendar calendar) {
			super(adapter);
			iCalendar = calendar;
		}

		@Override
		public void initializeView(Context context, View view, int position) {
			((TextView) view.findViewById(R.id.name)).setText(iCalendar.displayName);
			// Contacts and holidays calendars show fixed icons; other calendars show a colour from
			// the preferences, given the calendar id and its own colour.
			if (iCalendar.type == Calendar.CALENDAR_TYPE_CONTACTS_CALENDAR) {
				((ImageView) view.findViewById(R.id.color)).setBackgroundResource(R.drawable.ic_contacts_calendar);
			} else if (iCalendar.type == Calendar.CALENDAR_TYPE_GOOGLE_HOLIDAYS) {
				((ImageView) view.findViewById(R.id.color)).setBackgroundResource(R.drawable.ic_google_holidays);
			} else {
				((ImageView) view.findViewById(R.id.color)).setBackgroundColor(ApplicationPreferences.CalendarColor.getColor(iCalendar.id, iCalendar.color));
			}
			// The whole row is clickable, not only the name or colour.
			view.setOnClickListener(this);
		}
		
		@Override
		public void onClick(View view) {
			// The choice is stored even without a listener, but in that case the dialog stays
			// open.
			iSelectedCalendar = iCalendar;
			if (iListener != null) {
				// Dismissal happens before the callback, so the listener runs after the dialog has
				// closed.
				dismiss();
				iListener.onSelected(iCalendar);
			}
		}

		@Override
		public int getLayout() { return R.layout.calendar_name_list_item; }
	}
	
	private final OnCalendarSelected iListener;
	private EnhancedArrayAdapter iAdapter;
	private Calendar iSelectedCalendar = null;
	
	SelectCalendarDialog(Context context, String title, OnCalendarSelected listener) {
		super(context);
		if (title != null) setTitle(title);
		iListener = listener;
		init();
	}

	private void init() {
		View view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_selection_dialog, null);
		// The adapter is given the three layouts returned by the three item types.
		iAdapter = new EnhancedArrayAdapter(getContext(), new int[] { R.layout.no_calendar_account, R.layout.calendar_account_list_item, R.layout.calendar_name_list_item });
		((ListView) view.findViewById(R.id.list)).setAdapter(iAdapter);
		setView(view);
        // The toast covers the wait, since rows appear only when the background task finishes.
        Main.showToast(getContext(), R.string.loading, "other-toasts");
        AsyncTaskUtilities.execute(new CalendarsLoaderTask());
	}
	
	/**
	 * Null until a calendar row has been clicked.
	 */
	public Calendar getCalendar() { return iSelectedCalendar; }
}
