/*
 * Forwards a crash report to connected wearables through a background service. The static send
 * turns a throwable into a text stack trace, puts it in an intent with a private action and starts
 * the service. onStartCommand accepts only that action, builds a map of the app version and the
 * trace, and hands it to the WearableSender created in onCreate. The service stops itself once the
 * sender reports completion, and onDestroy disconnects the sender.
 */
package com.briravex.calendareventsnotifier;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.StringUtilities;
import com.briravex.utilities.WearableSender;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SendExceptionReportService extends Service implements WearableSender.OnWearableSentCompleted {
	private static final String ACTION_SEND_LOG_REPORT = SendExceptionReportService.class.getName() + ".SEND_LOG_REPORT";
	
	private static final String REQUESTED_ACTION_SEND_LOG_REPORT = "/send-log-report";
	
	private static final String EXTRA_VERSION = "version";
	private static final String EXTRA_STACK_TRACE = "stack-trace";
	
	private static final String STACK_TRACE_LINES_SEPARATOR = "\n";
	
	private WearableSender iWearableSender;
	/**
	 * Set while a send started here still awaits its completion callback; cleared again in
	 * onCompleted.
	 */
	private boolean iSendPending;
	
	@Override
	public void onCreate() {
		super.onCreate();
		iWearableSender = new WearableSender(this, this);
    	LogUtilities.show(this, "Service created");
	}

	@Override
	public void onDestroy() {
		iWearableSender.disconnect();
		super.onDestroy();
    	LogUtilities.show(this, "Service destroyed");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int start_id) {
		// Any other action, or a null intent, stops the service at once; START_NOT_STICKY stops
		// the system from recreating the service with a null intent after it is killed.
		if ((intent != null) && (ACTION_SEND_LOG_REPORT.equals(intent.getAction()))) onSendLogMessageRequired(intent);
		else stopSelf(); 
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	private void onSendLogMessageRequired(Intent intent) {
    	Map<String, String> data = new HashMap<String, String>();
    	data.put(EXTRA_VERSION, getString(R.string.app_version));
		if (intent.hasExtra(EXTRA_STACK_TRACE)) data.put(EXTRA_STACK_TRACE, intent.getStringExtra(EXTRA_STACK_TRACE));
		// send returns false when a send is already pending or the API level is below 18, and then
		// no callback will come. With no send pending, completion is reported here so stopSelf still runs.
		if (iWearableSender.send(REQUESTED_ACTION_SEND_LOG_REPORT, data)) iSendPending = true;
		else if (! iSendPending) onCompleted(iWearableSender, false);
		else LogUtilities.show(this, "Can't send bug report");
	}
	
	@Override
	public void onCompleted(WearableSender sender, boolean success) {
    	iSendPending = false;
    	LogUtilities.show(this, success ? "Bug report has been sent" : "Can't send bug report");
    	stopSelf();
	}
	
	private static String getStackTrace(Throwable e) {
		ArrayList<String> lines = new ArrayList<String>();
		// The first line is the top message, then one "  at class.method (file:line)" line per
		// frame; each cause adds a " Caused by" line followed by its own frames, so an error with
		// one cause gives message, its frames, the cause line, then the cause's frames.
		lines.add(e.getMessage());
		while (true) {
			StackTraceElement[] stack_trace_elements = e.getStackTrace();
			if (stack_trace_elements != null) {
				for (int i = 0; i < stack_trace_elements.length; i ++) lines.add(String.format("  at %s.%s (%s:%d)",
						stack_trace_elements[i].getClassName(),
						stack_trace_elements[i].getMethodName(),
						stack_trace_elements[i].getFileName(),
						stack_trace_elements[i].getLineNumber()));
				e = e.getCause();
				if (e != null) lines.add(String.format(" Caused by %s", e.getMessage()));
				else break;
			} else break;
		}
		return StringUtilities.join(lines, STACK_TRACE_LINES_SEPARATOR);
	}
	
	public static void send(Context context, Throwable e) {
		Intent intent = new Intent(context, SendExceptionReportService.class);
		intent.setAction(ACTION_SEND_LOG_REPORT);
		// A null throwable still starts the service, which then sends only the version.
		if (e != null) intent.putExtra(EXTRA_STACK_TRACE, getStackTrace(e));
		context.startService(intent);
	}
}
