/*
 * Collects touch points into an open outline until complete() is called. After that it closes the
 * path and reports the enclosed area in square centimetres and the perimeter in millimetres, both
 * computed from the same points and scaled by the inherited scaleX. draw strokes the dashed
 * outline and then the label box, and hitTest selects the trace only through that box.
 */
package com.mimero.wirelessusgkit.measure;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import com.mimero.imaging.ImageRenderer;
import com.mimero.wirelessusgkit.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Free-hand outline drawn with the finger. Lifting the finger closes it; it shows the enclosed
 * area and the outline length.
 */
public class TraceMeasure extends PointMeasure implements EditableMeasure {

    protected ArrayList<ImageRenderer.Point> points = new ArrayList<ImageRenderer.Point>();
    /**
     * One-way flag: once it is set, addPoint ignores new points and draw closes the path.
     */
    protected boolean complete = false;

    @Override
    public void draw(Canvas canvas) {
        // A single point cannot form a segment, so in that case only the label is drawn.
        if (points.size() > 1) {
            Paint paint = new Paint();
            paint.setStrokeWidth(2f);
            paint.setColor(0xffffffff);
            paint.setStyle(Paint.Style.STROKE);
            paint.setPathEffect(new DashPathEffect(new float[]{5, 10, 5, 10}, 1));

            Path path = new Path();
            path.moveTo(points.get(0).x, points.get(0).y);
            for (int i = 1; i < points.size(); i++) {
                path.lineTo(points.get(i).x, points.get(i).y);
            }
            if (complete) {
                path.close();
            }
            canvas.drawPath(path, paint);
        }

        drawLabel(canvas);
    }

    protected void drawLabel(Canvas canvas) {
        if (active) {
            Paint bgPaint = new Paint();
            bgPaint.setStyle(Paint.Style.FILL);
            bgPaint.setColor(0x7000ff00);
            canvas.drawRect(bounds.x, bounds.y, bounds.x + bounds.width, bounds.y + bounds.height, bgPaint);
        }

        float bitmapWidth = bitmap.getWidth();
        float bitmapHeight = bitmap.getHeight();
        Matrix scalematrix = new Matrix();
        // Scales the icon to a markerSize square: for example, a 64-pixel bitmap with markerSize
        // 32 gets a factor of 0.5.
        scalematrix.setScale(markerSize / bitmapWidth, markerSize / bitmapHeight);
        canvas.drawBitmap(Bitmap.createBitmap(bitmap, 0, 0, (int)bitmapWidth, (int)bitmapHeight, scalematrix, true), bounds.x, bounds.y, null);

        Paint paint = new Paint();
        paint.setColor(0xffffffff);
        paint.setStrokeWidth(2.0f);
        paint.setTextSize(this.textSize);

        DecimalFormat df = new DecimalFormat("##0.00");
        // Character 178 is the superscript two, so the area is followed by cm².
        canvas.drawText(context.getString(R.string.human_area1) + ": " + df.format(computeArea()) + "cm" + (char)178, bounds.x + markerSize, bounds.y + lineHeight, paint);
        canvas.drawText(context.getString(R.string.human_circumference) + ": " + df.format(computeLength()) + "mm", bounds.x + markerSize, bounds.y + 2 * lineHeight, paint);
    }

    // shoelace formula over the closed outline, mm squared turned into cm squared
    protected float computeArea() {
        // Example: the square (0,0),(10,0),(10,10),(0,10) gives cross terms 0, 100, 100 and 0, so
        // the sum is 200, which is 100 px²; with scaleX 0.5 that becomes 25 mm², or 0.25 cm². The
        // modulo index pairs the last point with the first, and fewer than three points give 0.
        float sum = 0;
        for (int i = 0; i < points.size(); i++) {
            ImageRenderer.Point a = points.get(i);
            ImageRenderer.Point b = points.get((i + 1) % points.size());
            sum += a.x * b.y - b.x * a.y;
        }
        return Math.abs(sum) / 2 * scaleX * scaleX / 100;
    }

    // outline length in mm, the closing segment included
    protected float computeLength() {
        // For the same square, four 10-pixel sides make 40, and times scaleX 0.5 that gives 20 mm;
        // an empty list gives 0.
        float length = 0;
        for (int i = 0; i < points.size(); i++) {
            ImageRenderer.Point a = points.get(i);
            ImageRenderer.Point b = points.get((i + 1) % points.size());
            length += (float)Math.sqrt((a.x - b.x) * (a.x - b.x) + (a.y - b.y) * (a.y - b.y));
        }
        return length * scaleX;
    }

    @Override
    public void addPoint(ImageRenderer.Point point) {
        if (!complete) {
            points.add(point);
        }
    }

    // stays false while the outline is drawn, so the viewers keep feeding it points
    @Override
    public boolean isValid() {
        return complete && !points.isEmpty();
    }

    // only the label box selects a trace; it has no handles to move
    @Override
    public MeasureItem hitTest(ImageRenderer.Point p) {
        // Selection sets active, which drawLabel turns into the green highlight.
        if (super.hitBounds(p)) {
            active = true;
            return this;
        }
        // A miss clears the selection, so tapping elsewhere removes the highlight.
        active = false;
        return null;
    }

    @Override
    public void reset() {
        // Only the selection is cleared; the points and the complete flag are kept.
        active = false;
    }

    @Override
    public boolean isFinished() {
        return true;
    }

    /**
     * Returns the list itself, so points added through it bypass the complete check in addPoint.
     */
    public ArrayList<ImageRenderer.Point> getPoints() {
        return points;
    }

    public boolean isComplete() {
        return complete;
    }

    public void complete() {
        complete = true;
    }
}
