/*
 * Base class of measurement items, supplying no-op defaults plus text and marker sizes. textSize
 * and lineHeight are converted from 16 sp and 20 dp whenever an instance is built, reading the
 * static context. context must therefore be set before any item is created, or construction throws
 * a NullPointerException.
 */
package com.mimero.wirelessusgkit.measure;

import android.content.Context;
import android.graphics.Canvas;
import android.util.TypedValue;

import com.mimero.imaging.ImageRenderer;

public class MeasureItem {

    static public Context context;

    protected float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, context.getResources().getDisplayMetrics());
    protected float lineHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, context.getResources().getDisplayMetrics());
    /**
     * Static, so a single value is shared by every item and MarkPoint.
     */
    protected static float markerSize = 40;


    public void setTextSize(float sz) { this.textSize = sz; }
    /**
     * Type 0 is the default; MeasureGroup files 1 as markers and 2 as annotations.
     */
    public int getType() { return 0; }
    public void reset () { }
    public MeasureItem hitTest (ImageRenderer.Point pt) { return null; }
    public void draw (Canvas canvas) { }
    public boolean isValid () { return true; }
}
