/*
 * View that draws a MeasureGroup of markers and annotations and supplies marker images. onDraw
 * only delegates to the group, so what appears depends entirely on the group's items.
 * getMarkBitmap picks one of five marker image pairs by class, choosing the highlighted image when
 * active is true. setGroup swaps in another group, clears the pending and active marker and
 * annotation fields, and requests a redraw.
 */
package com.mimero.wirelessusgkit.measure;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.mimero.wirelessusgkit.R;

public class USMarkView extends View {

    /**
     * These fields are public and are set by outside callers; the view itself only resets them in
     * setGroup.
     */
    public MeasureGroup group = new MeasureGroup();
    public PointMeasure pendingMarker = null;
    public PointMeasure activeMarker = null;
    public AnnotateMark currentAnnotation = null;
    public AnnotateMark pendingAnnotation = null;

    public USMarkView(Context context) {
        super(context);
    }

    public USMarkView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public USMarkView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Decodes a new bitmap from resources on every call, so callers own the result. Classes
     * outside 0 to 4 fall back to class 0's images.
     */
    public Bitmap getMarkBitmap(int markClass, boolean active) {
        Bitmap markerBitmap = null;
        if (active) {
            switch (markClass) {
                case 0:
                    markerBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.cha_liang);
                    break;
                case 1:
                    markerBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.mi_liang);
                    break;
                case 2:
                    markerBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.quan_liang);
                    break;
                case 3:
                    markerBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.shi_liang);
                    break;
                case 4:
                    markerBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.traceh);
                    break;
                default:
                    markerBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.cha_liang);
                    break;
            }
        } else {
            switch (markClass) {
                case 0:
                    markerBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.cha);
                    break;
                case 1:
                    markerBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.mi);
                    break;
                case 2:
                    markerBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.quan);
                    break;
                case 3:
                    markerBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.shi);
                    break;
                case 4:
                    markerBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.anchor_area);
                    break;
                default:
                    markerBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.cha);
                    break;
            }

        }
        return markerBitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        group.draw(canvas);
    }

    public void setGroup(MeasureGroup group) {
        this.group = group;
        // The marker and annotation references are cleared along with the group swap, so none of
        // them carries over to the new group.
        activeMarker = null;
        pendingMarker = null;
        currentAnnotation = null;
        pendingAnnotation = null;
        // invalidate schedules onDraw, so the new group appears on the next frame.
        invalidate();
    }
}
