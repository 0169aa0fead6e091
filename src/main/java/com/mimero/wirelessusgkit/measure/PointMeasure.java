/*
 * Base for measurements built from placed points. It holds the marker bitmaps, the label Bounds,
 * an index and the active flag, with defaults that subclasses override. MarkPoint is one placed
 * point that draws its image scaled to markerSize and centred on itself. Bounds is an axis-aligned
 * rectangle used for label hit tests. lookup maps a measured value to a table value by nearest
 * key, as AcMeasure does with its week table.
 */
package com.mimero.wirelessusgkit.measure;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.Log;

import com.mimero.imaging.ImageRenderer;
import com.mimero.wirelessusgkit.view.GeneralViewer;

public class PointMeasure extends MeasureItem {

    public static class MarkPoint {
        public float x;
        public float y;
        public int index;
        public Bitmap bitmap;
        public Bitmap highlightBitmap;

        public MarkPoint (float x, float y, int index) {
            this.x = x;
            this.y = y;
            this.index = index;
        }

        public MarkPoint hitTest (ImageRenderer.Point pt) {
            float dx = Math.abs(pt.x - this.x);
            float dy = Math.abs(pt.y - this.y);
            // A hit needs both offsets under 0.4 × GeneralViewer.dipScale, so the hit area is a
            // square around the point, not a circle.
            if (dx < GeneralViewer.dipScale * 0.4 && dy < GeneralViewer.dipScale * 0.4)
                return this;

            return null;
        }

        /**
         * A scaled copy is made on every call. The highlight image is cut with the normal image's
         * width and height, so it must be at least that large.
         */
        public void draw(Canvas canvas, boolean active) {
            float imgWidth = bitmap.getWidth();
            float imgHeight = bitmap.getHeight();
            Matrix matrix = new Matrix();
            matrix.setScale(markerSize / imgWidth, markerSize / imgHeight);
            Bitmap markBitmap = null;
            if (active) {
                markBitmap = Bitmap.createBitmap(highlightBitmap, 0, 0, (int) imgWidth, (int) imgHeight, matrix, true);
            } else {
                markBitmap = Bitmap.createBitmap(bitmap, 0, 0, (int) imgWidth, (int) imgHeight, matrix, true);
            }
            // Shifting by half of markerSize centres the image on the point.
            canvas.drawBitmap(markBitmap, x - markerSize / 2, y - markerSize / 2, null);
        }
    }

    public static class Bounds {
        public float x;
        public float y;
        public float width;
        public float height;

        public Bounds (float x, float y,  float width, float height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        /**
         * Returns a new Bounds and leaves this one unchanged.
         */
        public Bounds translate (float dx, float dy) {
            return new Bounds(this.x + dx, this.y + dy, this.width, this.height);
        }

        /**
         * The left and top edges are inside and the right and bottom edges outside: with x = 10
         * and width = 5, x values from 10 up to, but not including, 15 match.
         */
        public boolean contains (float x, float y) {
            if (x >= this.x && x < this.x + this.width && y >= this.y && y < this.y + this.height)
                return true;

            return false;
        }
    }

    protected int index;
    protected int baseLineIndex;
    protected Bitmap bitmap;
    protected Bitmap highlightBitmap;
    protected Bounds bounds = null;
    protected boolean active = false;
    protected float scaleX = 1.0f;
    protected float scaleY = 1.0f;
    protected boolean highlighted = false;

    /**
     * baseLineIndex starts at 2; only setBaseLineIndex changes it here.
     */
    public PointMeasure () { super(); baseLineIndex = 2; }

    @Override
    public int getType() {
        return 1;
    }

    @Override
    public MeasureItem hitTest (ImageRenderer.Point pt) {
        // The base type is never hit; subclasses such as AngleMeasure supply the real test.
        return null;
    }

    public void addPoint(ImageRenderer.Point point) { }

    public void setIndex(int index) { this.index = index; }
    public int getIndex() { return this.index; }

    public void setBitmaps(Bitmap normalBitmap, Bitmap highlightBitmap) {
        this.highlightBitmap = highlightBitmap;
        this.bitmap = normalBitmap;
    }

    public void setBounds (Bounds bounds) {
        this.bounds = bounds;
    }

    public Bounds getBounds () { return this.bounds; }

    @Override
    public boolean isValid() {
        return true;
    }

    public PointMeasure.MarkPoint getSelectedPoint() {
        return null;
    }

    public boolean isActive() {
        return active;
    }

    protected boolean hitBounds(ImageRenderer.Point pt) {
        boolean resultHit = false;
        // Without bounds nothing is hit.
        if (bounds != null && this.bounds.contains(pt.x, pt.y)) {
            Log.d("TTT", "resultHit succ");
            resultHit = true;
        }
        return resultHit;
    }

    public void setScaleX (float x) { this.scaleX = x; }
    public void setScaleY (float y) { this.scaleY = y; }

    public void setBaseLineIndex(int baseLineIndex) {
        this.baseLineIndex = baseLineIndex;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public boolean isFinished() {
        return false;
    }

    // returns the value of the table row whose key is nearest to x, or -1 when x is out of range
    public int lookup (float x, int[][] table) {
        int nearestIndex = 0;

        // A null table gives -1. A single-row table returns its value for any x, without a range
        // check.
        if (table == null) {
            return -1;
        }

        if (table.length == 1) {
            return table[0][1];
        }

        // Values outside the first and last keys give -1, which requires the table to be sorted
        // ascending by key.
        if ((x < table[0][0]) | (x > table[table.length - 1][0])) {
            return -1;
        }

        // The strict comparison keeps the earlier row on a tie: x = 100 with keys 96 and 104 picks
        // 96.
        float minDist = Math.abs(table[0][0] - x);
        for (int i = 1; i < table.length; i++) {
            float dist = Math.abs(table[i][0] - x);
            if (dist < minDist) {
                minDist = dist;
                nearestIndex = i;
            }
        }

        return table[nearestIndex][1];
    }
}
