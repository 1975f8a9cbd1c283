package com.briravex.utilities;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * A main-thread handler that works for an owner, such as an activity, which may come and go.
 * Messages arriving while there is no owner are dropped, except those whose kinds were named as
 * ownerless when the handler was made.
 */
public class EnhancedHandler extends Handler {
	private final int[] iOwnerlessMessages;
	private Object iOwner = null;

	public EnhancedHandler() {
		this(null, false);
	}

	/** With aOwnerless set, the given message kinds are handled with or without an owner. */
	public EnhancedHandler(int[] aMessages, boolean aOwnerless) {
		super(Looper.getMainLooper());
		iOwnerlessMessages = aOwnerless ? aMessages : null;
	}

	@Override
	public final void handleMessage(Message aMessage) {
		if (hasOwner() || isOwnerless(aMessage.what)) onHandleMessage(aMessage, iOwner);
	}

	private boolean isOwnerless(int aWhat) {
		if (iOwnerlessMessages != null) for (int mWhat : iOwnerlessMessages) if (mWhat == aWhat) return true;
		return false;
	}

	protected void onHandleMessage(Message aMessage, Object aOwner) {
		onHandleMessage(aMessage);
	}

	protected void onHandleMessage(Message aMessage) { }

	protected void onOwnerAssigned() { }

	protected void onOwnerUnassigned() { }

	public synchronized void setOwner(Object aOwner) {
		iOwner = aOwner;
		onOwnerAssigned();
	}

	/** Only the current owner can leave; a late call from an older owner changes nothing. */
	public synchronized void unsetOwner(Object aOwner) {
		if (iOwner == aOwner) {
			iOwner = null;
			onOwnerUnassigned();
		}
	}

	public Object getOwner() {
		return iOwner;
	}

	public boolean hasOwner() {
		return iOwner != null;
	}

	public void removeMessages(int[] aWhats, Object aObject) {
		for (int mWhat : aWhats) removeMessages(mWhat, aObject);
	}

	/** Sends the message at a wall-clock time; one already past is sent at once. */
	public boolean sendEmptyMessageBasedOnCurrentTime(int aWhat, long aTime) {
		return sendEmptyMessageDelayed(aWhat, Math.max(0L, aTime - System.currentTimeMillis()));
	}
}
