/*
 * Runs a speed-dial floating action button. A click on the main button toggles between two states:
 * opened, where the secondary entries animate in and become clickable, and closed, where they
 * animate out and stop taking clicks. Each toggle also starts colour animators that fade an
 * optional background view and the optional toolbar to a shared overlay colour and back. The
 * manager is its own click, view-animation and value-animator listener, so toggling, label
 * visibility and colour updates all run through its callbacks. iOpened and iEnabled decide which
 * way a toggle goes.
 */
package com.briravex.utilities;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.briravex.calendareventsnotifier.R;

public class FabButtonManager implements View.OnClickListener, Animation.AnimationListener, ValueAnimator.AnimatorUpdateListener {
	/**
	 * Target colour for both the background and the toolbar while opened; on close the background
	 * returns to 0, which is fully transparent.
	 */
	private static final int BACKGROUND_COLOR = 0xccffffff;
	/**
	 * In milliseconds; shared by the background and toolbar colour animators.
	 */
	private static final long BACKGROUND_COLOR_ANIMATION_DURATION = 300;
	
	/**
	 * Called after every state change with the new state: true on open, false on close.
	 */
	public interface OnFabButtonEvent {
		void onFabButtonEvent(boolean pShowing);
	}
	
	private final FloatingActionButton iButton;
	private final View[] iOtherButtons;
	private final View iBackground;
	private final Toolbar iToolbar;
	private final int iToolbarColor;
	private final View.OnClickListener iListener;
	private final Animation iOpenAnimation;
	private final Animation iCloseAnimation;
	private final Animation iRotateForwardAnimation;
	private final Animation iRotateBackwardAnimation;
	/**
	 * Changed only by animateFabButton; open, close and disable read it so that repeated calls do
	 * nothing.
	 */
	private boolean iOpened = false;
	/**
	 * Blocks only opening, so a disabled manager can still be closed.
	 */
	private boolean iEnabled = true;
	/**
	 * Kept so onAnimationUpdate can tell which view an update targets; it is replaced on each
	 * toggle.
	 */
	private ValueAnimator iBackgroundAnimation = null;
	private ValueAnimator iToolbarAnimation = null;
	
	private OnFabButtonEvent iOnFabButtonEventListener = null;
	
	/**
	 * Each view in pOtherButtons must contain children with the ids R.id.button and
	 * R.id.text, or the lookups below fail. Both children of each entry, and the
	 * main button, route clicks through this manager.
	 */
	public FabButtonManager(Activity pParent, FloatingActionButton pButton, View[] pOtherButtons, View pBackground, Toolbar pToolbar, int pToolbarColor, View.OnClickListener pListener) {
		// onClick matches the main button by id, so a secondary child with the same id would
		// toggle the menu instead of reaching the listener.
		iButton = pButton;
		iButton.setOnClickListener(this);
		iOtherButtons = pOtherButtons;
		if (iOtherButtons != null) {
			for (View otherButton : pOtherButtons) {
				otherButton.findViewById(R.id.button).setOnClickListener(this);
				otherButton.findViewById(R.id.text).setOnClickListener(this);
			}
		}
		iBackground = pBackground;
		iToolbar = pToolbar;
		iToolbarColor = pToolbarColor;
		iListener = pListener;
		iOpenAnimation = AnimationUtils.loadAnimation(pParent, R.anim.fab_open);
		iCloseAnimation = AnimationUtils.loadAnimation(pParent, R.anim.fab_close);
		iRotateForwardAnimation = AnimationUtils.loadAnimation(pParent, R.anim.rotate_forward);
		iRotateBackwardAnimation = AnimationUtils.loadAnimation(pParent, R.anim.rotate_backward);
	}

	public FabButtonManager(Activity pParent, FloatingActionButton pButton, View[] pOtherButtons, View pBackground, Toolbar pToolbar, View.OnClickListener pListener) {
		// The toolbar's resting colour comes from the primary colour resource.
		this(pParent, pButton, pOtherButtons, pBackground, pToolbar, ColorUtilities.getColorFromResource(pParent, R.color.primary), pListener);
	}

	@Override
	public void onClick(View pView) {
		// The main button toggles; any other click came from a secondary entry's button or text
		// child.
		if (pView.getId() == iButton.getId()) {
			animateFabButton();
		} else {
			// Without a listener, secondary clicks do nothing and the menu stays open.
			if (iListener != null) {
				close();
				// The clicked child's parent is forwarded, so the listener sees the entry
				// container rather than the inner button or label.
				iListener.onClick((View) pView.getParent());
			}
		}
	}

	@Override
	public void onAnimationUpdate(ValueAnimator pAnimator) {
		// Matched by identity against the current animators: after a quick second toggle, the
		// older animator no longer matches either field, so its updates are dropped instead of
		// competing with the new one.
		if (pAnimator == iBackgroundAnimation) {
			iBackground.setBackgroundColor((int) pAnimator.getAnimatedValue());
		} else if (pAnimator == iToolbarAnimation) {
			iToolbar.setBackgroundColor((int) pAnimator.getAnimatedValue());
		}
	}

	private void startBackgroundAnimation(int pFromColor, int pToColor) {
		// ArgbEvaluator interpolates every channel including alpha, so animating from 0 to
		// BACKGROUND_COLOR fades in from transparent.
		iBackgroundAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), pFromColor, pToColor);
		iBackgroundAnimation.setDuration(BACKGROUND_COLOR_ANIMATION_DURATION);
		iBackgroundAnimation.addUpdateListener(this);
		iBackgroundAnimation.start();
	}

	private void startToolbarAnimation(int pFromColor, int pToColor) {
		iToolbarAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), pFromColor, pToColor);
		iToolbarAnimation.setDuration(BACKGROUND_COLOR_ANIMATION_DURATION);
		iToolbarAnimation.addUpdateListener(this);
		iToolbarAnimation.start();
	}

	public void animateFabButton() {
		// Closing ignores iEnabled so that disable can always close; opening requires it.
		if (iOpened) {
			iButton.startAnimation(iRotateBackwardAnimation);
			if (iOtherButtons != null) {
				// The listener is attached before the animation starts so that onAnimationStart
				// can hide the labels as the close begins.
				iCloseAnimation.setAnimationListener(this);
				for (View otherButton : iOtherButtons) {
					otherButton.findViewById(R.id.button).startAnimation(iCloseAnimation);
					// Collapsed entries lose clickability so taps on them do not reach onClick.
					otherButton.findViewById(R.id.button).setClickable(false);
					otherButton.findViewById(R.id.text).setClickable(false);
				}
			}
			if (iBackground != null) startBackgroundAnimation(BACKGROUND_COLOR, 0);
			// The toolbar returns to iToolbarColor, the colour it started from when opened.
			if (iToolbar != null) startToolbarAnimation(BACKGROUND_COLOR, iToolbarColor);
			iOpened = false;
			if (iOnFabButtonEventListener != null) iOnFabButtonEventListener.onFabButtonEvent(false);
		} else if (iEnabled) {
			iButton.startAnimation(iRotateForwardAnimation);
			if (iOtherButtons != null) {
				// Labels are made visible only in onAnimationEnd for this animation, so the text
				// appears after the buttons have grown in.
				iOpenAnimation.setAnimationListener(this);
				for (View otherButton : iOtherButtons) {
					otherButton.findViewById(R.id.button).startAnimation(iOpenAnimation);
					otherButton.findViewById(R.id.button).setClickable(true);
					otherButton.findViewById(R.id.text).setClickable(true);
				}
			}
			if (iBackground != null) startBackgroundAnimation(0, BACKGROUND_COLOR);
			if (iToolbar != null) startToolbarAnimation(iToolbarColor, BACKGROUND_COLOR);
			iOpened = true;
			if (iOnFabButtonEventListener != null) iOnFabButtonEventListener.onFabButtonEvent(true);
		}
	}
	
	public boolean isOpened() {
		return iOpened;
	}
	
	public void open() {
		// Toggles only when the state differs, so repeated calls have no effect.
		if (!isOpened()) animateFabButton();
	}
	
	public void close() {
		if (isOpened()) animateFabButton();
	}

	public void disable() {
		// Cleared before closing so no later toggle can reopen until enable is called; enable does
		// not reopen by itself.
		iEnabled = false;
		close();
	}
	
	public void enable() {
		iEnabled = true;
	}
	
	@Override
	public void onAnimationStart(Animation pAnimation) {
		// Labels disappear at the start of closing rather than shrinking with the buttons.
		if (iCloseAnimation == pAnimation) {
			if (iOtherButtons != null) {
				for (View otherButton : iOtherButtons) {
					otherButton.findViewById(R.id.text).setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	@Override
	public void onAnimationEnd(Animation pAnimation) {
		if (iOpenAnimation == pAnimation) {
			if (iOtherButtons != null) {
				for (View otherButton : iOtherButtons) {
					otherButton.findViewById(R.id.text).setVisibility(View.VISIBLE);
				}
			}
		}
	}

	@Override
	public void onAnimationRepeat(Animation pAnimation) {
	}
	
	public void setOnFabButtonEventListener(OnFabButtonEvent pOnFabButtonEventListener) {
		iOnFabButtonEventListener = pOnFabButtonEventListener;
	}
}
