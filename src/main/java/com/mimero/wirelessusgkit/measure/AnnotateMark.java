/*
 * Free-text annotation placed in a rectangle. hitTest selects it when a point falls inside its
 * bounds, and draw wraps the text in white to the rectangle's width, starting at the rectangle's
 * top-left corner. Type code 2 is how MeasureGroup files it among annotations.
 */
package com.mimero.wirelessusgkit.measure;

import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.mimero.imaging.ImageRenderer;

public class AnnotateMark extends MeasureItem
{

    protected PointMeasure.Bounds bounds = null;
    protected boolean selected = false;
    protected String text;

    public void setBounds (PointMeasure.Bounds bounds) {
        this.bounds = bounds;
    }

    public PointMeasure.Bounds getBounds() { return this.bounds; }

    public String getText() { return text; }
    public void setText(String text) { this.text = text; }

    @Override
    public int getType() { return 2; }

    @Override
    public MeasureItem hitTest (ImageRenderer.Point pt) {
        MeasureItem resultHit = null;
        // Without bounds or a point it is never hit. A miss does not clear selected; only reset
        // does.
        if (bounds == null || pt == null)
            return resultHit;

        if (bounds.contains(pt.x, pt.y)) {
            selected = true;
            resultHit = this;
        }
        return resultHit;
    }

    @Override
    public void reset () {
        selected = false;
    }

    public void select () { selected = true; }

    @Override
    public boolean isValid() {
        return bounds != null;
    }



    @Override
    public void draw (Canvas canvas) {
        if (bounds == null)
            return;

        // While selected, nothing is drawn; it shows again after reset.
        if (selected) {
            return;
        }
        // Null or empty text falls back to the literal "ANNOTATE".
        String textToDraw = "ANNOTATE";
        if (text != null && text.length() > 0) {
            textToDraw = text;
        }

        TextPaint textPaint = new TextPaint();
        textPaint.setARGB(255, 255, 255, 255);
        textPaint.setTextSize(this.textSize);
        textPaint.setAntiAlias(true);
        // The wrap width is bounds.width truncated to int; height is not limited, so long text can
        // run below the rectangle.
        StaticLayout sl = new StaticLayout(textToDraw, textPaint, (int) (this.bounds.width), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0f, true);
        // save, translate and restore let the layout draw at the rectangle's corner without
        // shifting anything drawn afterwards.
        canvas.save();
        canvas.translate(bounds.x, bounds.y);
        sl.draw(canvas);
        canvas.restore();
    }
}
