package com.briravex.calendareventsnotifier;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.widget.ListView;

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

	protected MainActivity start(String calendar) throws Exception {
		device = new Device();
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

	/** Whether the app asked for sound since the given count of service starts. */
	protected boolean soundSince(int starts) {
		for (Intent intent : device.serviceStarts.subList(starts, device.serviceStarts.size()))
			if (String.valueOf(intent.getAction()).endsWith("PLAY_MEDIA") || String.valueOf(intent.getAction()).endsWith("SPEECH_TEXT")) return true;
		return false;
	}
}
