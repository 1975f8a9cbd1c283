/*
 * Serves as a base for receivers registered at runtime: enable registers this receiver once per
 * filter and disable unregisters it from all of them, with onEnabled and onDisabled as hooks for
 * subclasses. Each call does nothing when the receiver is already in the requested state.
 */
package com.briravex.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import java.util.List;

public abstract class EnhancedBroadcastReceiver extends BroadcastReceiver {
	protected final Context iContext;
	private boolean iEnabled;

	public EnhancedBroadcastReceiver(Context context) {
		iContext = context;
		iEnabled = false;
	}

	public boolean isEnabled() {
		return iEnabled;
	}

	/**
	 * String entries become single-action filters and other types are skipped; on API 26 and up,
	 * registration passes RECEIVER_EXPORTED.
	 */
	public void enable(Object[] filters) {
		if (! iEnabled) {
			for (Object filter : filters) {
				if (filter instanceof String) filter = new IntentFilter((String)filter);
				if (filter instanceof IntentFilter) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						iContext.registerReceiver(this, (IntentFilter)filter, Context.RECEIVER_EXPORTED);
					} else {
						iContext.registerReceiver(this, (IntentFilter)filter);
					}
				}
			}
			iEnabled = true;
			onEnabled();
		}
	}
	
	/**
	 * A null or empty list does nothing.
	 */
	public void enable(List<Object> filters) {
		if (filters != null && ! filters.isEmpty()) enable(filters.toArray(new Object[filters.size()]));
	}

	public void disable() {
		if (iEnabled) {
			iContext.unregisterReceiver(this);
			iEnabled = false;
			onDisabled();
		}
	}

	protected void onDisabled() {
	}

	protected void onEnabled() {
	}
}
