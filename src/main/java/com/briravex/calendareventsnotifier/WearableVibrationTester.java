/*
 * Sends a test vibration to the connected wearables: the pattern is joined with commas,
 * URL-encoded as a single vibration-pattern entry, and delivered as a message on the vibrate path
 * to each node that a WearableConnectionChecker reports. It follows the same connect, send and
 * disconnect sequence as WearableNotificationsSender, using its own holder and listener classes.
 */
package com.briravex.calendareventsnotifier;

import android.content.Context;

import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.StringUtilities;
import com.briravex.utilities.UrlUtilities;
import com.briravex.utilities.WearableConnectionChecker;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WearableVibrationTester {
	private static final String WEAR_TEST_VIBRATION_PATHNAME = "/vibrate";
		
	private static final String VIBRATION_PATTERN = "vibration-pattern";
	private static final String VIBRATION_PATTERN_SEPARATOR = ",";
	
	private static String getQueryData(Context context, long[] vibrationPattern) {
		Map<String,String> data = new HashMap<String,String>();
		data.put(VIBRATION_PATTERN,StringUtilities.join(vibrationPattern,VIBRATION_PATTERN_SEPARATOR));
		return UrlUtilities.encode(data);
	}

	/**
	 * Unlike sendActiveAlarms, no preference gates this call. The checker is disconnected here
	 * when check returns false; otherwise the listener disconnects it after sending.
	 */
	public static void vibrate(Context context, long[] vibrationPattern) {
		LogUtilities.show(WearableVibrationTester.class,"Sending vibration to Wear devices");
		String data = getQueryData(context,vibrationPattern);
		if (data != null) {
			WearableConnectionChecker checker = new WearableConnectionChecker(context,new WearableNotificationSenderConnectionCheckerListener());
			if (! checker.check(new WearableData(WEAR_TEST_VIBRATION_PATHNAME,data))) checker.disconnect();
		}
	}
	
	private static class WearableData {
		public final String pathname;
		public final String data;
		
		WearableData(String pathname, String data) {
			this.pathname = pathname;
			this.data = data;
		}
	}
	
	private static class WearableNotificationSenderConnectionCheckerListener implements WearableConnectionChecker.OnWearableConnectionCheckerListener {
		@Override
		public void onWearableConnectionChecked(WearableConnectionChecker checker, boolean result, List<Node> nodes, Object userData) {
			// When the check succeeds, each reported node gets the same payload bytes; the checker
			// is disconnected in every case.
			if (result) {
				for (Node node : nodes) {
					Wearable.MessageApi.sendMessage(checker.getGoogleClientApi(),node.getId(),((WearableData) userData).pathname,(((WearableData) userData).data == null ? null : ((WearableData) userData).data.getBytes()));
				}
			}
			checker.disconnect();
		}
	};
}
