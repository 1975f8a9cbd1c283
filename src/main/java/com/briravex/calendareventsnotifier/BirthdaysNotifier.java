/*
 * Two dialogs that promote or launch a companion app. Each one stores the user's choice in
 * ApplicationPreferences when its "don't show anymore" box is checked. The advertisement dialog
 * opens the app's store page. The start dialog either launches the app or hands the calendar back
 * to the caller through OnBirthdaysNotifierOpenCancelled.
 */
package com.briravex.calendareventsnotifier;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.briravex.dialogs.ShowMessageDialog;
import com.briravex.utilities.PackageManagerUtilities;

public class BirthdaysNotifier {
	private static final String HIDE_BIRTHDAYS_NOTIFIER_ADVERTISEMENT_KEY = "hide-birthdays-notifier-advertisement";
	private static final String OPEN_BIRTHDAYS_NOTIFIER_WHEN_CONTACT_EVENTS_SELECTED_KEY = "open-birthdays-notifier-when-contact-events-selected";

	/**
	 * Receives the calendar the caller passed in, whether the user cancelled or a stored choice
	 * said not to open the app.
	 */
	public interface OnBirthdaysNotifierOpenCancelled { void onBirthdaysNotifierOpenCancelled(DeviceCalendarDriver.Calendar calendar); }

	public static void showBirthdaysNotifierAdvertisementDialog(final Activity activity) {
		// The dialog keeps showing until the hide key has been stored as true.
		if (! ApplicationPreferences.getBoolean(HIDE_BIRTHDAYS_NOTIFIER_ADVERTISEMENT_KEY, false)) {
		    ShowMessageDialog dlg = new ShowMessageDialog(activity, activity.getString(R.string.birthdays_notifier_advertisement), false);
		    dlg.setTitle(R.string.information);
		    dlg.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.install_now), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dlg, int which) {
			    	Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.briravex.contacteventsnotifier"));
			    	i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    	activity.startActivity(i);
				}
		    });
		    dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					ShowMessageDialog dlg = (ShowMessageDialog) dialog;
					// Sets the hide flag on any dismissal with the box checked, whichever button
					// was pressed.
					if (dlg.isNotShowAnymoreChecked()) ApplicationPreferences.putBoolean(HIDE_BIRTHDAYS_NOTIFIER_ADVERTISEMENT_KEY, true);
				}
		    });
		    dlg.show();
		}
	}
	
	public static void askForBirthdaysNotifierStartDialog(final Activity activity, final OnBirthdaysNotifierOpenCancelled listener, final DeviceCalendarDriver.Calendar calendar) {
		// Asks only while no choice is stored; whether the key exists decides this, not its value.
		if (! ApplicationPreferences.hasKey(OPEN_BIRTHDAYS_NOTIFIER_WHEN_CONTACT_EVENTS_SELECTED_KEY)) {
            ShowMessageDialog dlg = new ShowMessageDialog(activity, activity.getString(R.string.open_birthdays_notifier_question), false);
            dlg.setTitle(R.string.information);
            // The tag records the button pressed, 0 for none, 1 for accept and 2 for cancel, and
            // onDismiss reads it.
            dlg.setTag(0);
            dlg.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.accept_button), new DialogInterface.OnClickListener() {
     			@Override
        		public void onClick(DialogInterface dialog, int which) {
            		PackageManagerUtilities.execute(activity, "com.briravex.contacteventsnotifier");
            		((ShowMessageDialog) dialog).setTag(1);
        		}
            });
            dlg.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
     			@Override
        		public void onClick(DialogInterface dialog, int which) {
    				listener.onBirthdaysNotifierOpenCancelled(calendar);
            		((ShowMessageDialog) dialog).setTag(2);
        		}
            });
            dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					ShowMessageDialog dlg = (ShowMessageDialog) dialog;
					if (dlg.isNotShowAnymoreChecked()) {
						// A tag of 0, a dismissal without a button, stores nothing even with the
						// box checked, so the question comes back next time.
						int selected = (Integer) dlg.getTag();
						if (selected == 1) ApplicationPreferences.putBoolean(OPEN_BIRTHDAYS_NOTIFIER_WHEN_CONTACT_EVENTS_SELECTED_KEY, true);
						else if (selected == 2) ApplicationPreferences.putBoolean(OPEN_BIRTHDAYS_NOTIFIER_WHEN_CONTACT_EVENTS_SELECTED_KEY, false);
					}
				}
            });
            dlg.show();
		} else {
			// A stored true launches the app directly, and a stored false acts like pressing
			// cancel.
			if (ApplicationPreferences.getBoolean(OPEN_BIRTHDAYS_NOTIFIER_WHEN_CONTACT_EVENTS_SELECTED_KEY, false)) PackageManagerUtilities.execute(activity, "com.briravex.contacteventsnotifier");
			else listener.onBirthdaysNotifierOpenCancelled(calendar);
		}
	}
}
