/*
 * Three-point angle measurement. addPoint fills pointA, vertex and pointC in that order. draw
 * paints each point's marker, highlighted when it is selectedPoint, and dashed lines from pointA
 * to the other two points, then drawLabel shows the angle at pointA from computeAngle. hitTest
 * decides what a touch grabs, preferring the points, newest first, over the label box, and records
 * the result in selectedPoint and active. reset clears that selection but keeps the points.
 */
package com.mimero.wirelessusgkit.measure;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import com.mimero.imaging.ImageRenderer;
import com.mimero.wirelessusgkit.R;

import java.text.DecimalFormat;

public class AngleMeasure extends PointMeasure {

    /**
     * Each point stays null until placed; isValid needs all three.
     */
    protected MarkPoint pointA = null;
    protected MarkPoint vertex = null;
    protected MarkPoint pointC = null;

    /**
     * Holds one of the three point objects or null; draw compares by identity to choose the
     * highlight image.
     */
    protected MarkPoint selectedPoint = null;

    @Override
    public void draw(Canvas canvas) {
        Paint paint = new Paint();
        paint.setStrokeWidth(2);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        // Dashes of 10 px separated by 10 px gaps, starting at phase 1.
        paint.setPathEffect(new DashPathEffect(new float[]{10, 10, 10, 10}, 1));
        if (pointA != null) {
            pointA.draw(canvas, (pointA == selectedPoint) ? true : false);
        }
        if (vertex != null) {
            vertex.draw(canvas, (vertex == selectedPoint) ? true : false);
        }
        if (pointC != null) {
            pointC.draw(canvas, (pointC == selectedPoint) ? true : false);
        }
        // Both lines start at pointA, the corner whose angle computeAngle measures.
        if (pointA != null && vertex != null) {
            Path path = new Path();
            path.moveTo(pointA.x, pointA.y);
            path.lineTo(vertex.x, vertex.y);
            canvas.drawPath(path, paint);
        }
        if (pointA != null && pointC != null) {
            Path path = new Path();
            path.moveTo(pointA.x, pointA.y);
            path.lineTo(pointC.x, pointC.y);
            canvas.drawPath(path, paint);
        }
        // The label is drawn even with fewer than three points, in which case computeAngle shows
        // 0.
        drawLabel(canvas);
    }

    protected void drawLabel(Canvas canvas) {
        if (active) {
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x7000FF00);
            canvas.drawRect(bounds.x, bounds.y, bounds.x + bounds.width, bounds.y + bounds.height, paint);
        }

        float imgWidth = bitmap.getWidth();
        float imgHeight = bitmap.getHeight();
        Matrix matrix = new Matrix();
        matrix.setScale(markerSize / imgWidth, markerSize / imgHeight);
        Bitmap markBitmap = Bitmap.createBitmap(bitmap, 0, 0, (int) imgWidth, (int) imgHeight, matrix, true);

        canvas.drawBitmap(markBitmap, bounds.x, bounds.y, null);

        Paint measureResultsPaint = new Paint();
        measureResultsPaint.setColor(Color.WHITE);
        measureResultsPaint.setStrokeWidth(2);
        measureResultsPaint.setTextSize(this.textSize);

        DecimalFormat df = new DecimalFormat("##0.0");

        float resultAngle = computeAngle();
        String angleStr = df.format(resultAngle);
        canvas.drawText(context.getString(R.string.human_angle) + ": " + angleStr + "°", bounds.x + markerSize, bounds.y + lineHeight, measureResultsPaint);
    }

    // angle at pointA by the law of cosines, in degrees
    protected Float computeAngle() {
        // Any missing point gives 0 rather than a partial result.
        if (pointA == null | vertex == null | pointC == null)
            return 0f;

        // bc is the side opposite pointA, from vertex to pointC.
        float bc = (float) Math.sqrt(Math.pow(vertex.x - pointC.x, 2.0) + Math.pow(vertex.y - pointC.y, 2.0));
        float ab = (float) Math.sqrt(Math.pow(pointA.x - vertex.x, 2.0) + Math.pow(pointA.y - vertex.y, 2.0));
        float ac = (float) Math.sqrt(Math.pow(pointA.x - pointC.x, 2.0) + Math.pow(pointA.y - pointC.y, 2.0));
        // A point placed on top of pointA makes a side zero; returning 0 here avoids dividing by
        // zero below. A zero bc needs no guard.
        if (ab == 0 || ac == 0)
            return 0f;
        float cosA = (float) ((Math.pow(ab, 2) + Math.pow(ac, 2) - Math.pow(bc, 2)) / (2 * ab * ac ));
        // rounding can take collinear points just past -1 or 1
        cosA = Math.max(-1f, Math.min(1f, cosA));

        // For example, pointA at (0,0), vertex at (1,0) and pointC at (0,1) gives ab = 1, ac = 1
        // and bc = √2. That yields cosA = 0 and an angle of 90°.
        return (float) (Math.acos(cosA) * 180 / Math.PI);
    }

    @Override
    public void addPoint(ImageRenderer.Point point) {
        // Fills the first empty slot only, so calls after the third point do nothing. Each new
        // point takes the current index and both bitmaps, and the selection is cleared so no
        // earlier point stays highlighted.
        if (pointA == null) {
            pointA = new MarkPoint(point.x, point.y, this.index);
            pointA.bitmap = bitmap;
            pointA.highlightBitmap = highlightBitmap;
            selectedPoint = null;
        } else if (vertex == null) {
            vertex = new MarkPoint(point.x, point.y, this.index);
            vertex.bitmap = bitmap;
            vertex.highlightBitmap = highlightBitmap;
            selectedPoint = null;
        } else if (pointC == null) {
            pointC = new MarkPoint(point.x, point.y, this.index);
            pointC.bitmap = bitmap;
            pointC.highlightBitmap = highlightBitmap;
            selectedPoint = null;
        }
    }

    @Override
    public boolean isValid() {
        if (pointA == null | vertex == null | pointC == null)
            return false;

        return true;
    }

    @Override
    public void setBounds(Bounds bounds) {
        super.setBounds(bounds);
    }

    @Override
    public void setBitmaps(Bitmap normalBitmap, Bitmap highlightBitmap) {
        // super stores normalBitmap in this.bitmap, so all three points end up with the same
        // normal image; existing points are updated so they redraw with the new images.
        super.setBitmaps(normalBitmap, highlightBitmap);
        if (pointA != null) {
            pointA.bitmap = this.bitmap;
            pointA.highlightBitmap = highlightBitmap;
        }
        if (vertex != null) {
            vertex.bitmap = this.bitmap;
            vertex.highlightBitmap = highlightBitmap;
        }
        if (pointC != null) {
            pointC.bitmap = normalBitmap;
            pointC.highlightBitmap = highlightBitmap;
        }
    }

    @Override
    public int getType() {
        return super.getType();
    }

    @Override
    public MeasureItem hitTest(ImageRenderer.Point pt) {
        // pointC is tested first, so the newest point wins where markers overlap. Each test
        // overwrites selectedPoint, so a miss leaves it null before the next test.
        if (pointC != null) {
            selectedPoint = pointC.hitTest(pt);
            if (selectedPoint != null)
                return this;
        }
        if (vertex != null) {
            selectedPoint = vertex.hitTest(pt);
            if (selectedPoint != null)
                return this;
        }
        if (pointA != null) {
            selectedPoint = pointA.hitTest(pt);
            if (selectedPoint != null)
                return this;
        }
        // Reached only when no point was hit; a hit inside the label box makes the whole item
        // active.
        if (super.hitBounds(pt)) {
            active = true;
            return this;
        }
        // A complete miss clears both the selection and active and returns null, so the caller can
        // try other items.
        selectedPoint = null;
        active = false;
        return null;
    }

    @Override
    public void reset() {
        // Only the selection state is cleared; the placed points remain.
        selectedPoint = null;
        active = false;
    }

    @Override
    public MarkPoint getSelectedPoint() {
        return selectedPoint;
    }

    @Override
    public void setScaleX(float x) {
        super.setScaleX(x);
    }

    @Override
    public boolean isFinished() {
        return super.isFinished();
    }
}
