package com.mimero.wirelessusgkit.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * Depth ruler beside the image: 1 cm major ticks with labels and 5 mm minor ticks, from the top
 * (or from the bottom when reverted), plus small marks at the focus depths (curve) and at the
 * marker depths, each in its own colour.
 */
public class USScaleView extends View {
    // millimetres per screen pixel, as given by ImageRenderer.getDepthScale
    private float mmPerPx = 0;
    /**
     * When set, depths are measured up from the bottom edge.
     */
    private boolean revert = false;
    private float[] curve;
    private int curveColor;
    private float[] markers;
    private int markerColor;
    private float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());

    public USScaleView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScale(float mmPerPx) {
        this.mmPerPx = mmPerPx;
        invalidate();
    }

    /**
     * With keepMarks false the curve and markers of the previous scale are dropped; the callers set
     * the new ones right after.
     */
    public void setScale(float mmPerPx, boolean keepMarks) {
        if (!keepMarks) {
            curve = null;
            markers = null;
        }
        // The one-argument version stores the scale and redraws.
        setScale(mmPerPx);
    }

    public void setRevert(boolean revert) {
        this.revert = revert;
        invalidate();
    }

    public void setCurve(float[] depthsMm, int color) {
        curve = depthsMm;
        curveColor = color;
        invalidate();
    }

    public void setMarkers(float[] depthsMm, int color) {
        markers = depthsMm;
        markerColor = color;
        invalidate();
    }

    /**
     * For example, 30 mm at 0.1 mm/px is 300 px from the top, or from the bottom when reverted.
     */
    private float toY(float depthMm) {
        float y = depthMm / mmPerPx;
        return revert ? getHeight() - y : y;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 0 until setScale is called. This also keeps toY from dividing by zero.
        if (mmPerPx <= 0) {
            return;
        }
        float x = getWidth() - 2;
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.WHITE);
        p.setStrokeWidth(2);
        p.setTextSize(textSize);
        p.setTextAlign(Paint.Align.RIGHT);
        canvas.drawLine(x, 0, x, getHeight(), p);
        // one tick every 5 mm, every second one longer and labelled in cm
        float maxDepth = getHeight() * mmPerPx;
        for (int mm = 0; mm <= maxDepth; mm += 5) {
            float y = toY(mm);
            if (mm % 10 == 0) {
                canvas.drawLine(x - 20, y, x, y, p);
                // No label at depth 0, on the edge. Integer division labels whole centimetres.
                if (mm > 0) {
                    // Right-aligned text is raised a third of its size, so it sits roughly centred
                    // on the tick.
                    canvas.drawText("" + mm / 10, x - 24, y + textSize / 3, p);
                }
            } else {
                canvas.drawLine(x - 10, y, x, y, p);
            }
        }
        drawMarks(canvas, curve, curveColor, x);
        // Markers sit 26 px left of the ruler line, and focus marks sit on it.
        drawMarks(canvas, markers, markerColor, x - 26);
    }

    // a small triangle pointing right at each depth
    private void drawMarks(Canvas canvas, float[] depths, int color, float x) {
        // null means no marks, as after setScale with keepMarks false.
        if (depths == null) {
            return;
        }
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.FILL);
        p.setColor(color);
        for (float depth : depths) {
            float y = toY(depth);
            Path path = new Path();
            // The tip is at the depth, with a 12 px wide and 14 px tall base to the left.
            path.moveTo(x, y);
            path.lineTo(x - 12, y - 7);
            path.lineTo(x - 12, y + 7);
            path.close();
            canvas.drawPath(path, p);
        }
    }
}
