package com.briravex.calendareventsnotifier;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.TestPurchases;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystem;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import device.Device;

/** The app as its users start it, on the stand-in device, and the steps the tests share. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected Device device;
	protected ActivityController<Activity> main;

	/** Starts the app at 10:00:00 of the coming day, so that the tests' times fall in one day, on whole minutes as a calendar's. */
	protected MainActivity start(String calendar) throws Exception {
		device = new Device();
		java.util.Calendar morning = java.util.Calendar.getInstance();
		morning.setTimeInMillis(now());
		morning.add(java.util.Calendar.DAY_OF_MONTH, 1);
		morning.set(java.util.Calendar.HOUR_OF_DAY, 10);
		morning.set(java.util.Calendar.MINUTE, 0);
		morning.set(java.util.Calendar.SECOND, 0);
		morning.set(java.util.Calendar.MILLISECOND, 0);
		device.advanceTo(morning.getTimeInMillis());
		device.load(new StringReader(calendar));
		main = device.launch();
		return (MainActivity) main.get();
	}

	/** Buys the pro version in the billing stand-in; the app learns it at its next start. */
	protected static void buyPro() {
		TestPurchases.buy("com.briravex.calendareventsnotifier.pro");
	}

	@After
	public void tearDown() {
		com.android.billingclient.api.TestPurchases.clear();
	}

	protected static long now() {
		return ShadowSystem.currentTimeMillis();
	}

	/** The alerts' notifications (the background services' own carry no actions). */
	protected List<Notification> alerts() {
		List<Notification> result = new ArrayList<>();
		for (Notification notification : device.notifications()) if (notification.actions != null) result.add(notification);
		return result;
	}

	protected static String title(Notification notification) {
		return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
	}

	/** Taps a notification action, as the user does: its activity opens. */
	protected Activity tap(Notification notification, String actionTitle) {
		for (Notification.Action action : notification.actions) {
			if (actionTitle.equals(String.valueOf(action.title))) {
				Intent intent = shadowOf(action.actionIntent).getSavedIntent();
				Activity activity = Robolectric.buildActivity(AlertActionReceiverActivity.class, intent).setup().get();
				device.settle();
				return activity;
			}
		}
		throw new AssertionError("No action " + actionTitle);
	}

	protected static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** Picks a row of the list in the dialog on top. */
	protected void pickInDialog(int position) {
		ListView list = dialog().findViewById(R.id.list);
		list.getAdapter().getView(position, null, list).performClick();
		device.settle();
	}

	/** The texts that a list's rows show, a row a string. */
	protected static List<String> rows(Activity activity, int listId) {
		ListView list = activity.findViewById(listId);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			StringBuilder texts = new StringBuilder();
			collect(list.getAdapter().getView(i, null, list), texts);
			rows.add(texts.toString());
		}
		return rows;
	}

	private static void collect(View view, StringBuilder texts) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView) texts.append(((TextView) view).getText()).append('|');
		if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
	}

	/** The view of the first row of a list that shows the text. */
	protected static View row(Activity activity, int listId, String text) {
		ListView list = activity.findViewById(listId);
		List<String> rows = rows(activity, listId);
		for (int i = 0; i < rows.size(); i++) if (rows.get(i).contains(text)) return list.getAdapter().getView(i, null, list);
		throw new AssertionError("No row shows " + text + " in " + rows);
	}

	/** Taps the row of a list that shows the text; a long press when asked. */
	protected void tapRow(Activity activity, int listId, String text, boolean longPress) {
		ListView list = activity.findViewById(listId);
		List<String> rows = rows(activity, listId);
		for (int i = 0; i < rows.size(); i++) {
			if (! rows.get(i).contains(text)) continue;
			View view = list.getAdapter().getView(i, null, list);
			if (longPress) list.getOnItemLongClickListener().onItemLongClick(list, view, i, i);
			else list.performItemClick(view, i, i);
			device.settle();
			return;
		}
		throw new AssertionError("No row shows " + text + " in " + rows);
	}

	protected void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		device.settle();
	}

	protected void accept() {
		((android.app.AlertDialog) dialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		device.settle();
	}

	/** The activity the app opened last, started as the system would. */
	protected <T extends Activity> T opened(Class<T> type) {
		return openedController(type).get();
	}

	/** The same, with its controller, which follows the activity when it is created again. */
	protected <T extends Activity> ActivityController<T> openedController(Class<T> type) {
		Intent intent;
		while ((intent = shadowOf(device.application).getNextStartedActivity()) != null)
			if ((intent.getComponent() != null) && type.getName().equals(intent.getComponent().getClassName())) {
				ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
				device.settle();
				return controller;
			}
		throw new AssertionError("Not opened: " + type.getSimpleName());
	}

	/** Whether the app asked for a sound or speech (not only a vibration) since the given count of service starts. */
	protected boolean soundSince(int starts) {
		for (Intent intent : device.serviceStarts.subList(starts, device.serviceStarts.size()))
			if ((String.valueOf(intent.getAction()).endsWith("PLAY_MEDIA") && (intent.getData() != null)) || String.valueOf(intent.getAction()).endsWith("SPEECH_TEXT")) return true;
		return false;
	}
}
