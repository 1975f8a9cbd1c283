/*
 * Turns a button into an animated toggle for a panel of option views: clicking the button rotates
 * it, hides it, slides the options up and shows the panel, and clicking the panel plays the
 * reverse. Each step's end reaches onAnimationEnd, which starts the next step by comparing the
 * finished animation with the two fixed arrays, so the steps run as a chain rather than on timers.
 * Panel visibility is the only state kept, and the listener hears of option clicks and finished
 * visibility changes.
 */
package com.briravex.utilities;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;

public class ButtonWithOptions implements View.OnClickListener, Animation.AnimationListener {
	private final View iButton;
	private final View iOptionsLayout;
	private final View []iOptions;
	/**
	 * This may be null; its rotation steps are then skipped by calling onAnimationEnd directly
	 * with that step's animation, so the chain still completes.
	 */
	private final View iMainButton;
	private OnButtonWithOptionsListener iListener;
	/**
	 * The same instances are reused on every toggle and matched by reference in onAnimationEnd, so
	 * entries must not be replaced after initializeAnimations.
	 */
	private final Animation iShowOptionsLayoutAnimations[] = new Animation[3];
	private final Animation iHideOptionsLayoutAnimations[] = new Animation[3];
	
	public static interface OnButtonWithOptionsListener {
		void onOptionClick(View pOption);
		void onOptionsVisibilityChanged(boolean pNewVisibility);
	}
	
	public ButtonWithOptions (Context pContext, View pButton, View pOptionsLayout, View []pOptions) {
		this(pContext, pButton, pOptionsLayout, pOptions, null, null);
	}

	public ButtonWithOptions (Context pContext, View pButton, View pOptionsLayout, View []pOptions, View pMainButton) {
		this(pContext, pButton, pOptionsLayout, pOptions, pMainButton, null);
	}

	/**
	 * Sets this object as click listener on the button, the panel and each option, replacing any
	 * earlier listener; pOptions must not be null but may be empty.
	 */
	public ButtonWithOptions (Context pContext, View pButton, View pOptionsLayout, View []pOptions, View pMainButton, OnButtonWithOptionsListener pListener){
		iButton = pButton;
		iButton.setOnClickListener(this);
		iOptionsLayout = pOptionsLayout;
		iOptionsLayout.setOnClickListener(this);
		iOptions = pOptions;
		for (View option : iOptions) option.setOnClickListener(this);
		iMainButton = pMainButton;
		iListener = pListener;
		initializeAnimations();
	}
	
	private void initializeAnimations () {
		iShowOptionsLayoutAnimations[0] = new RotateAnimation(-90F, -30F, RotateAnimation.RELATIVE_TO_SELF, 0.5F, RotateAnimation.RELATIVE_TO_SELF, 0.5F);
		iShowOptionsLayoutAnimations[0].setDuration(20);
		iShowOptionsLayoutAnimations[0].setAnimationListener(this);
		// The start offset is 25 times the option's own height, so a 40 px option starts 1000 px
		// below and rises into place over 50 ms; it has no listener because no step waits on it.
		iShowOptionsLayoutAnimations[1] = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0F, TranslateAnimation.RELATIVE_TO_SELF, 0.0F, TranslateAnimation.RELATIVE_TO_SELF, 25.0F, TranslateAnimation.RELATIVE_TO_SELF, 0.0F);
		iShowOptionsLayoutAnimations[1].setDuration(50);
		iShowOptionsLayoutAnimations[2] = new RotateAnimation(-30F, 0.0F, RotateAnimation.RELATIVE_TO_SELF, 0.5F, RotateAnimation.RELATIVE_TO_SELF, 0.5F);
		iShowOptionsLayoutAnimations[2].setDuration(20);
		iShowOptionsLayoutAnimations[2].setAnimationListener(this);
		
		iHideOptionsLayoutAnimations[0] = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0F, TranslateAnimation.RELATIVE_TO_SELF, 0.0F, TranslateAnimation.RELATIVE_TO_SELF, 0.0F, TranslateAnimation.RELATIVE_TO_SELF, 25.0F);
		iHideOptionsLayoutAnimations[0].setDuration(50);
		// The listener is set, but onAnimationEnd has no branch for this step, so its end starts
		// nothing.
		iHideOptionsLayoutAnimations[0].setAnimationListener(this);
		iHideOptionsLayoutAnimations[1] = new RotateAnimation(0.0F, -30F, RotateAnimation.RELATIVE_TO_SELF, 0.5F, RotateAnimation.RELATIVE_TO_SELF, 0.5F);
		iHideOptionsLayoutAnimations[1].setDuration(20);
		iHideOptionsLayoutAnimations[1].setStartTime(iHideOptionsLayoutAnimations[0].getDuration());
		iHideOptionsLayoutAnimations[1].setAnimationListener(this);
		iHideOptionsLayoutAnimations[2] = new RotateAnimation(-30F, -90F, RotateAnimation.RELATIVE_TO_SELF, 0.5F, RotateAnimation.RELATIVE_TO_SELF, 0.5F);
		iHideOptionsLayoutAnimations[2].setDuration(20);
		iHideOptionsLayoutAnimations[2].setAnimationListener(this);
	}
	
	private void onOptionClick (View pClickedOption) {
		if (iListener != null) iListener.onOptionClick(pClickedOption);;
	}
	
	private void onOptionsVisibilityChanged (boolean pNewVisibility) {
		if (iListener != null) iListener.onOptionsVisibilityChanged(pNewVisibility);
	}
	
	private void onOptionsVisibilityNeedsToBeChanged (boolean pVisibilityToLoad) {
		if (pVisibilityToLoad == false) {
			for (int i=iOptions.length-1;i>=0;--i) {
				iOptions[i].clearAnimation();
				iOptions[i].startAnimation(iHideOptionsLayoutAnimations[0]);
			}
			// Without a main button the panel is set to GONE at once, while the options' slide-out
			// has only just started.
			if (iMainButton != null) {
				iMainButton.clearAnimation();
				iMainButton.startAnimation(iHideOptionsLayoutAnimations[1]);
			} else onAnimationEnd(iHideOptionsLayoutAnimations[1]);
		} else {
			iButton.clearAnimation();
			iButton.startAnimation(iShowOptionsLayoutAnimations[0]);
		}
	}
	
	private void show () {
		if (!isShowingOptions()) onOptionsVisibilityNeedsToBeChanged(true);
	}
	
	/**
	 * With pImmediately the animations are bypassed and the listener is told at once; when the
	 * panel is already hidden nothing happens.
	 */
	public void hide (boolean pImmediately) {
		if (isShowingOptions()) {
			if (pImmediately) {
				iOptionsLayout.setVisibility(View.GONE);
				iButton.setVisibility(View.VISIBLE);
				onOptionsVisibilityChanged(false);
			} else onOptionsVisibilityNeedsToBeChanged(false);
		}
	}
	
	public boolean isShowingOptions () {
		// Only VISIBLE counts as showing; INVISIBLE and GONE both read as hidden.
		return (iOptionsLayout.getVisibility() == View.VISIBLE);
	}

	@Override
	public void onAnimationEnd(Animation pAnimation) {
		// In this branch the button is removed, the options start sliding in and the panel becomes
		// visible in one pass.
		if (pAnimation == iShowOptionsLayoutAnimations[0]) {
			iButton.setVisibility(View.GONE);
			for (int i=iOptions.length-1;i>=0;--i) {
				iOptions[i].clearAnimation();
				iOptions[i].startAnimation(iShowOptionsLayoutAnimations[1]);
			}
			if (iMainButton != null) iMainButton.startAnimation(iShowOptionsLayoutAnimations[2]);
			else onAnimationEnd(iShowOptionsLayoutAnimations[2]);
			iOptionsLayout.setVisibility(View.VISIBLE);
		} else if (pAnimation == iShowOptionsLayoutAnimations[2]) {
			onOptionsVisibilityChanged(true);
		} else if (pAnimation == iHideOptionsLayoutAnimations[1]) {
			iOptionsLayout.setVisibility(View.GONE);
			// The button is made visible just after this rotation starts, so it shows while
			// turning from -30 to -90 degrees.
			iButton.startAnimation(iHideOptionsLayoutAnimations[2]);
			iButton.setVisibility(View.VISIBLE);
		} else if (pAnimation == iHideOptionsLayoutAnimations[2]) {
			onOptionsVisibilityChanged(false);
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {}

	@Override
	public void onAnimationStart(Animation animation) {}

	@Override
	public void onClick(View pClickedView) {
		if (pClickedView == iButton) {
			show();
		} else if (pClickedView == iOptionsLayout) {
			hide(false);
		} else {
			// Options are matched by id rather than by reference, so each option sharing the
			// clicked view's id is reported.
			for (View option : iOptions) if (option.getId() == pClickedView.getId()) onOptionClick(option);
		}
	}

	/**
	 * This replaces any listener given to the constructor; null turns the callbacks off.
	 */
	public void setOnButtonWithOptionsListener (OnButtonWithOptionsListener pListener) {
		iListener = pListener;
	}
}
