/*
 * Draws a filled circle in one color with a short text centred on it, scaling the text to the
 * drawable's height unless a size has been set. Both paints are built once in the constructor, and
 * draw works out every size again from the current bounds on each call.
 */
package com.briravex.graphics;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class CircledTextDrawable extends Drawable {
    private final String iLetter;
    private final Paint iTextPaint;
    private final Paint iBorderPaint;
    /**
     * A value of 0 means automatic sizing: draw then uses half the height minus one.
     */
    private float iTextSize = 0;
 
    public CircledTextDrawable(final String text, final int textColor, final int color) {
        iLetter = text;
        iTextPaint = new Paint(Paint.FAKE_BOLD_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        iTextPaint.setStyle(Paint.Style.FILL);
        iTextPaint.setColor(textColor);
        iTextPaint.setTextAlign(Paint.Align.CENTER);
        iBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        iBorderPaint.setStyle(Paint.Style.FILL);
        iBorderPaint.setColor(color);
    }
 
    /**
     * Produces a plain circle, because the text is empty.
     */
    public CircledTextDrawable(final int color) {
        this("", Color.WHITE, color);
    }
 
    @Override
    public void draw(final Canvas canvas) {
        final int width = getBounds().width();
        final int height = getBounds().height();
        // The radius is half the shorter side, so bounds of 100x60 give a circle 60 across,
        // centred at 50,30.
        canvas.drawCircle(width/2, height/2, Math.min(width, height)/2, iBorderPaint);
        // A height of 100 with no explicit size gives a text size of 49.
        iTextPaint.setTextSize((iTextSize == 0 ? height/2 - 1 : iTextSize));
        // ascent is negative and descent positive, so subtracting their average moves the baseline
        // down until the middle of the glyphs sits at the vertical centre.
        final float y = (height/2) - ((iTextPaint.descent() + iTextPaint.ascent()) / 2);
        canvas.drawText(iLetter, width/2, y, iTextPaint);
    }

    public void setTextSize(final float textSize) {
    	iTextSize = textSize;
    }
    
    /**
     * Only the text paint is changed; the circle keeps its full alpha and has no color filter.
     */
    @Override
    public void setAlpha(final int alpha) {
        iTextPaint.setAlpha(alpha);
    }
 
    @Override
    public void setColorFilter(final ColorFilter cf) {
        iTextPaint.setColorFilter(cf);
    }
 
    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
