/*
 * Keeps a DrawerLayout panel at one gravity in step with the action bar. The base toggle drives
 * the home-button indicator. The two overrides swap the action bar title between an opened and a
 * closed text, rebuild the options menu, and report the new state to a listener that may be null.
 * show, hide and isOpened all act on the gravity given to the constructor. enable and disable
 * change the lock mode and the indicator together, so the panel and its button always agree.
 */
package com.briravex.utilities;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

/**
 * Ties a side panel to the action bar's home button, and tells a listener when the panel opens or
 * closes. While the panel is closed the action bar shows the title set with setClosedTitle.
 */
public class SideBarEventsCapturer extends ActionBarDrawerToggle {
	/**
	 * Called after the panel opens, with true, and after it closes, with false.
	 */
	public interface OnSideBarStateChangedListener {
		void onSideBarStateChanged(boolean aOpened);
	}

	private final Activity iActivity;
	private final DrawerLayout iDrawerLayout;
	private final OnSideBarStateChangedListener iListener;
	/**
	 * Every open, close and state query passes this gravity, so only one drawer of the layout is
	 * ever driven.
	 */
	private final int iGravity;
	private final String iOpenedTitle;
	/**
	 * Not final because setClosedTitle replaces it; onDrawerClosed reads whatever value is
	 * current.
	 */
	private String iClosedTitle;

	/**
	 * Both title ids go to the base toggle and are also turned into strings here once, for the
	 * action bar title.
	 */
	public SideBarEventsCapturer(Activity aActivity, DrawerLayout aDrawerLayout, int aOpenedTitle, int aClosedTitle, OnSideBarStateChangedListener aListener, int aGravity) {
		super(aActivity, aDrawerLayout, aOpenedTitle, aClosedTitle);
		iActivity = aActivity;
		iDrawerLayout = aDrawerLayout;
		iListener = aListener;
		iGravity = aGravity;
		iOpenedTitle = aActivity.getString(aOpenedTitle);
		iClosedTitle = aActivity.getString(aClosedTitle);
	}

	/**
	 * Does nothing when the activity is not an AppCompatActivity or has no support action bar, so
	 * plain activities can still use the class.
	 */
	private void setTitle(String aTitle) {
		if ((iActivity instanceof AppCompatActivity) && (((AppCompatActivity) iActivity).getSupportActionBar() != null))
			((AppCompatActivity) iActivity).getSupportActionBar().setTitle(aTitle);
	}

	@Override
	public void onDrawerOpened(View aDrawerView) {
		// The base call runs first so the toggle's own state is updated before the title changes
		// and the listener hears of it.
		super.onDrawerOpened(aDrawerView);
		setTitle(iOpenedTitle);
		// Makes the activity build its options menu again, so menu items can follow whether the
		// panel is open.
		iActivity.invalidateOptionsMenu();
		if (iListener != null) iListener.onSideBarStateChanged(true);
	}

	@Override
	public void onDrawerClosed(View aDrawerView) {
		super.onDrawerClosed(aDrawerView);
		setTitle(iClosedTitle);
		iActivity.invalidateOptionsMenu();
		if (iListener != null) iListener.onSideBarStateChanged(false);
	}

	public void setClosedTitle(String aTitle) {
		iClosedTitle = aTitle;
		// While the panel is open, the new title only waits in the field until onDrawerClosed
		// shows it.
		if (! isOpened()) setTitle(aTitle);
	}

	public boolean isOpened() {
		return iDrawerLayout.isDrawerOpen(iGravity);
	}

	public void show() {
		iDrawerLayout.openDrawer(iGravity);
	}

	public void hide() {
		iDrawerLayout.closeDrawer(iGravity);
	}

	/** Lets the user open the panel again. */
	public void enable() {
		iDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		setDrawerIndicatorEnabled(true);
	}

	/** Keeps the panel closed. */
	public void disable() {
		// Locking closed stops the user from opening the panel, and hiding the indicator removes
		// the home-button way in.
		iDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		setDrawerIndicatorEnabled(false);
	}
}
