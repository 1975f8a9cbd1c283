/*
 * Replaces any icon given to the preference with a square bitmap holding that icon clipped to a
 * circle.
 */
package com.briravex.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.Preference;

/** A preference whose icon is shown cut to a circle, as account photos are. */
public class PreferenceWithCircledImage extends Preference {
	public PreferenceWithCircledImage(Context aContext) {
		super(aContext);
	}

	@Override
	public void setIcon(Drawable aIcon) {
		super.setIcon(aIcon == null ? null : toCircle(aIcon));
	}

	private Drawable toCircle(Drawable aIcon) {
		// The side is the larger intrinsic dimension, kept at least 1, so a drawable with no
		// intrinsic size gives a 1x1 bitmap.
		int mSize = Math.max(1, Math.max(aIcon.getIntrinsicWidth(), aIcon.getIntrinsicHeight()));
		Bitmap mBitmap = Bitmap.createBitmap(mSize, mSize, Bitmap.Config.ARGB_8888);
		Canvas mCanvas = new Canvas(mBitmap);
		Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// The circle is painted first to serve as the mask.
		mCanvas.drawCircle(mSize / 2f, mSize / 2f, mSize / 2f, mPaint);
		mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// On restore the layer is blended with SRC_IN, so the icon drawn into it is kept only
		// where the circle already is.
		mCanvas.saveLayer(0, 0, mSize, mSize, mPaint);
		// A non-square icon is stretched to fill the square.
		aIcon.setBounds(0, 0, mSize, mSize);
		aIcon.draw(mCanvas);
		mCanvas.restore();
		return new BitmapDrawable(getContext().getResources(), mBitmap);
	}
}
