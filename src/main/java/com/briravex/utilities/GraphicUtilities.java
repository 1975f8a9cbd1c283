/*
 * Builds StateListDrawables for view backgrounds that show one colour normally and another when
 * pressed or focused, as an oval or as a rectangle with optional rounded corners. The dp-based
 * overload converts the corner radius to pixels using the display density, then delegates.
 */
package com.briravex.utilities;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.TypedValue;

public class GraphicUtilities {

	private static ShapeDrawable getRoundShapeDrawable(int pColor) {
		ShapeDrawable drawable = new ShapeDrawable (new OvalShape());
		drawable.getPaint().setColor(pColor);
		return drawable;
	}
	
	public static StateListDrawable getRoundShapeSelector(int pNormalColor, int pPressedColor) {
		ShapeDrawable normal = getRoundShapeDrawable(pNormalColor);
		ShapeDrawable pressed = getRoundShapeDrawable(pPressedColor);
		StateListDrawable selector = new StateListDrawable();
		selector.addState(new int[] { android.R.attr.state_pressed }, pressed);
		selector.addState(new int[] { android.R.attr.state_focused }, pressed);
		// The empty state set matches every state and the list uses the first match, so this entry
		// must come last or the pressed and focused entries would never show.
		selector.addState(new int[] { }, normal);
		return selector;
	}
	
	private static GradientDrawable getSquareShapeDrawable(int pColor, float pRadius) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(pColor);
		// A radius of 0 or less keeps square corners.
		if (pRadius > 0) drawable.setCornerRadius(pRadius);
		return drawable;
	}
	
	public static StateListDrawable getRectangleShapeSelector(int pNormalColor, int pPressedColor, float pRadius) {
		GradientDrawable normal = getSquareShapeDrawable(pNormalColor, pRadius);
		GradientDrawable pressed = getSquareShapeDrawable(pPressedColor, pRadius);
		StateListDrawable selector = new StateListDrawable();
		selector.addState(new int[] { android.R.attr.state_pressed }, pressed);
		selector.addState(new int[] { android.R.attr.state_focused }, pressed);
		selector.addState(new int[] { }, normal);
		return selector;
	}
	
	private static float dipsToPixels(Context pContext, float pDips) {
		// Scales by display density: 4 dp at density 2.0 gives 8 px.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pDips, pContext.getResources().getDisplayMetrics());
	}
	
	public static StateListDrawable getRectangleShapeSelector(Context pContext, int pNormalColor, int pPressedColor, int pRadius) {
		// Zero skips the conversion, since it would give 0 pixels anyway.
		return getRectangleShapeSelector(pNormalColor, pPressedColor, (pRadius == 0) ? 0 : dipsToPixels(pContext, pRadius));
	}
}
