/*
 * Keeps the dialog and the activity that last showed it in static fields, guarded by synchronized
 * methods. Every overload feeds the String variant, using R.string.loading and non-cancelable as
 * defaults. hide() only dismisses the dialog for the recorded owner, or when no owner is recorded.
 * Failures are logged rather than thrown.
 */
package com.briravex.dialogs;

import android.app.Activity;
import android.app.ProgressDialog;

import com.briravex.calendareventsnotifier.R;
import com.briravex.utilities.LogUtilities;

/**
 * One progress dialog for the whole process, shared by all activities. While it is showing, show only
 * replaces the message, and cancelable takes effect only when the dialog is created.
 */
public class ProgressDialogViewer {
	private static ProgressDialog iDialog = null;
	private static Activity iOwner = null;

	public synchronized static void show(Activity owner, String message, boolean cancelable) {
		try {
			if (owner != null) {
				// A finishing activity gets no dialog, so none is attached to a window that is
				// going away.
				if (! owner.isFinishing()) {
					try {
						// A fresh dialog is built when none exists or the last one is no longer
						// showing, for example after the user cancelled it.
						if ((iDialog == null) || !iDialog.isShowing()) {
							iDialog = new ProgressDialog(owner);
							iDialog.setIndeterminate(true);
							iDialog.setMessage(message);
							iDialog.setCancelable(cancelable);
							iDialog.show();
						} else {
							iDialog.setMessage(message);
						}
					} catch (Exception e) {
						LogUtilities.show(ProgressDialogViewer.class, e);
					} finally {
						// The owner is recorded even if showing threw, so a later hide from the
						// same activity still matches.
						iOwner = owner;
					}
				}
			}
		} catch (Exception e) {
			LogUtilities.show(ProgressDialogViewer.class, e);
		}
	}
	public synchronized static void show(Activity owner, String message) { show(owner, message, false); }
	public synchronized static void show(Activity owner, int message, boolean cancelable) { show(owner, owner.getString(message), cancelable); }
	public synchronized static void show(Activity owner, int message) { show(owner, message, false); }
	public synchronized static void show(Activity owner, boolean cancelable) { show(owner, R.string.loading, cancelable); }
	public synchronized static void show(Activity owner) { show(owner, false); }
	
	public synchronized static void hide(Activity owner) {
		try {
			if ((iDialog != null) && iDialog.isShowing()) {
				// A hide from any other activity is ignored, so it cannot close a dialog it did
				// not open.
				if ((iOwner == owner) || (iOwner == null)) {
					try {
						iDialog.dismiss();
					} catch (Exception e) {
						LogUtilities.show(ProgressDialogViewer.class, e);
					} finally {
						// Cleared even if dismiss throws, so the next show builds a new dialog.
						iDialog = null;
						iOwner = null;
					}
				}
			}
		} catch (Exception e) {
			LogUtilities.show(ProgressDialogViewer.class, e);
		}
	}
}
