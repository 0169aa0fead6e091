/*
 * Measures an ellipse from three handles: A and B span the major axis, and C sets the minor
 * semi-axis through its distance from line AB. addPoint fills A, B and C in turn. draw traces the
 * dashed outline through buildArcPath, which also records arcCenter, then moves C onto that point
 * and draws the handles and the area and circumference label. hitTest stores the handle under a
 * touch in selected, which getSelectedPoint returns.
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

public class EllipseMeasure extends PointMeasure {
    protected MarkPoint pointA = null;
    protected MarkPoint pointB = null;
    protected MarkPoint pointC = null;
    /**
     * This is the handle found by the last hitTest, or null; draw highlights it.
     */
    protected MarkPoint selected = null;
    protected float scaleFactor = 0.0F;
    /**
     * This is the minor-axis handle position written by buildArcPath. It stays null until a draw
     * with all three handles has run.
     */
    ImageRenderer.Point arcCenter;

    public EllipseMeasure() {
    }

    @Override
    public void draw(Canvas canvas) {
        // The outline needs all three handles. With fewer, only the existing handles and the label
        // are drawn.
        if (this.pointA != null && this.pointB != null && this.pointC != null) {
            Paint linePaint = new Paint();
            linePaint.setStrokeWidth(2.0F);
            linePaint.setColor(-1);
            linePaint.setStyle(Paint.Style.STROKE);
            // The dash pattern is 10 units on and 10 off, with phase 1.
            linePaint.setPathEffect(new DashPathEffect(new float[]{10.0F, 10.0F, 10.0F, 10.0F}, 1.0F));
            canvas.drawPath(this.buildArcPath(new ImageRenderer.Point(this.pointA.x, this.pointA.y), new ImageRenderer.Point(this.pointB.x, this.pointB.y), new ImageRenderer.Point(this.pointC.x, this.pointC.y)), linePaint);
        }

        if (this.pointA != null) {
            this.pointA.draw(canvas, this.pointA == this.selected);
        }

        if (this.pointB != null) {
            this.pointB.draw(canvas, this.pointB == this.selected);
        }

        // Through addPoint, C is created only after A and B. So when C exists, the outline branch
        // above has already set arcCenter during this same call.
        if (this.pointC != null) {
            // The third handle is kept on the ellipse's minor axis
            this.pointC.x = this.arcCenter.x;
            this.pointC.y = this.arcCenter.y;
            this.pointC.draw(canvas, this.pointC == this.selected);
        }

        this.drawResults(canvas);
    }

    protected void drawResults(Canvas canvas) {
        // The active state adds the same translucent green box behind the label as the length
        // labels use.
        if (this.active) {
            Paint brushPaint = new Paint();
            brushPaint.setStyle(Paint.Style.FILL);
            brushPaint.setColor(Color.argb(112, 0, 255, 0));
            canvas.drawRect((float)this.bounds.x, (float)this.bounds.y, (float)(this.bounds.x + this.bounds.width), (float)(this.bounds.y + this.bounds.height), brushPaint);
        }

        float bmpW = (float)this.bitmap.getWidth();
        float bmpH = (float)this.bitmap.getHeight();
        Matrix matrix = new Matrix();
        matrix.setScale(this.markerSize / bmpW, this.markerSize / bmpH);
        Bitmap bmp = Bitmap.createBitmap(this.bitmap, 0, 0, (int)bmpW, (int)bmpH, matrix, true);
        canvas.drawBitmap(bmp, (float)this.bounds.x, (float)this.bounds.y, (Paint)null);
        Paint textPaint = new Paint();
        textPaint.setColor(-1);
        textPaint.setStrokeWidth(2.0F);
        textPaint.setTextSize(this.textSize);
        // Both values are recomputed from the handle positions on each draw, and each is 0 while a
        // handle is missing.
        float fArea = this.computeArea();
        float fPerimeter = this.computeCircumference();
        DecimalFormat df = new DecimalFormat("##0.00");
        String sArea = df.format((double)fArea);
        String sPerimeter = df.format((double)fPerimeter);
        // (char)178 is the superscript-two sign, so the area reads as cm². Both values show two
        // decimals.
        canvas.drawText(this.context.getString(R.string.human_area1) + ": " + sArea + "cm" + (char)178, (float)this.bounds.x + this.markerSize, (float)this.bounds.y + this.lineHeight, textPaint);
        canvas.drawText(this.context.getString(R.string.human_circumference) + ": " + sPerimeter + "mm", (float)this.bounds.x + this.markerSize, (float)this.bounds.y + 2.0F * this.lineHeight, textPaint);
    }

    @Override
    public void addPoint(ImageRenderer.Point pt) {
        // Each call fills the first empty slot among A, B and C and gives it the current bitmaps
        // and index. Once all three exist, further calls change nothing.
        if (this.pointA == null) {
            this.pointA = new MarkPoint(pt.x, pt.y, this.index);
            this.pointA.bitmap = this.bitmap;
            this.pointA.highlightBitmap = this.highlightBitmap;
            this.selected = null;
        } else if (this.pointB == null) {
            this.pointB = new MarkPoint(pt.x, pt.y, this.index);
            this.pointB.bitmap = this.bitmap;
            this.pointB.highlightBitmap = this.highlightBitmap;
            this.selected = null;
        } else if (this.pointC == null) {
            this.pointC = new MarkPoint(pt.x, pt.y, this.index);
            this.pointC.bitmap = this.bitmap;
            this.pointC.highlightBitmap = this.highlightBitmap;
            this.selected = null;
        }

    }

    @Override
    public boolean isValid() {
        return this.pointA != null && this.pointB != null && this.pointC != null;
    }

    @Override
    public MeasureItem hitTest(ImageRenderer.Point pt) {
        // Handles are tried newest first (C, then B, then A), so where they overlap the later one
        // wins. A handle hit leaves active unchanged.
        if (this.pointC != null) {
            this.selected = this.pointC.hitTest(pt);
            if (this.selected != null) {
                return this;
            }
        }

        if (this.pointB != null) {
            this.selected = this.pointB.hitTest(pt);
            if (this.selected != null) {
                return this;
            }
        }

        if (this.pointA != null) {
            this.selected = this.pointA.hitTest(pt);
            if (this.selected != null) {
                return this;
            }
        }

        // A touch inside the label box only activates it. A miss everywhere clears both selection
        // and active and returns null.
        if (super.hitBounds(pt)) {
            this.active = true;
            return this;
        }

        this.selected = null;
        this.active = false;
        return null;
    }

    @Override
    public void reset() {
        // This clears selection and highlight but keeps all three handles in place.
        this.selected = null;
        this.active = false;
    }

    @Override
    public void setBitmaps(Bitmap bmp, Bitmap hltBmp) {
        super.setBitmaps(bmp, hltBmp);
        if (this.pointA != null) {
            this.pointA.bitmap = this.bitmap;
            this.pointA.highlightBitmap = hltBmp;
        }

        if (this.pointB != null) {
            this.pointB.bitmap = this.bitmap;
            this.pointB.highlightBitmap = hltBmp;
        }

        if (this.pointC != null) {
            this.pointC.bitmap = bmp;
            this.pointC.highlightBitmap = hltBmp;
        }

    }

    @Override
    public MarkPoint getSelectedPoint() {
        return this.selected;
    }

    protected float computeArea() {
        if (this.pointA != null && this.pointB != null && this.pointC != null) {
            // rx is half of |AB| and ry is C's distance from the midpoint of AB. For example,
            // A(0,0), B(10,0) and C(5,3) give rx = 5, ry = 3 and π * 15 ≈ 47.12 pixel², which is
            // multiplied by scaleX twice and divided by 100.
            float xCenterAB = (this.pointA.x + this.pointB.x) / 2.0F;
            float yCenterAB = (this.pointA.y + this.pointB.y) / 2.0F;
            float rx = (float)Math.sqrt((double)((this.pointA.x - this.pointB.x) * (this.pointA.x - this.pointB.x) + (this.pointA.y - this.pointB.y) * (this.pointA.y - this.pointB.y))) / 2.0F;
            // Because draw snaps C onto the minor axis, this midpoint distance equals the
            // perpendicular distance that buildArcPath uses.
            float ry = (float)Math.sqrt((double)((this.pointC.x - xCenterAB) * (this.pointC.x - xCenterAB) + (this.pointC.y - yCenterAB) * (this.pointC.y - yCenterAB)));
            return (float)(Math.PI * (double)ry * (double)rx * (double)this.scaleX * (double)this.scaleX / 100.0);
        } else {
            return 0.0F;
        }
    }

    protected float computeCircumference() {
        if (this.pointA != null && this.pointB != null && this.pointC != null) {
            // With rx = 5 and ry = 3 the approximation gives 2π * 3 + 4 * 2 ≈ 26.85, which is then
            // multiplied by scaleX.
            float xCenterAB = (this.pointA.x + this.pointB.x) / 2.0F;
            float yCenterAB = (this.pointA.y + this.pointB.y) / 2.0F;
            float rx = (float)Math.sqrt((double)((this.pointA.x - this.pointB.x) * (this.pointA.x - this.pointB.x) + (this.pointA.y - this.pointB.y) * (this.pointA.y - this.pointB.y))) / 2.0F;
            float ry = (float)Math.sqrt((double)((this.pointC.x - xCenterAB) * (this.pointC.x - xCenterAB) + (this.pointC.y - yCenterAB) * (this.pointC.y - yCenterAB)));
            // Approximation: 2*pi*(shorter semi-axis) + 4*(difference of semi-axes)
            return (float)((2 * Math.PI * (double)(ry < rx ? ry : rx) + 4.0F * Math.abs(rx - ry)) * (double)this.scaleX);
        } else {
            return 0.0F;
        }
    }

    // Ellipse with major axis A-B and minor semi-axis equal to C's distance from line AB;
    // also stores the minor-axis handle position in arcCenter.
    private Path buildArcPath(ImageRenderer.Point A, ImageRenderer.Point B, ImageRenderer.Point C) {
        Path path = new Path();
        float r = 0.0F;
        float b = 0.0F;
        float alpha = 0.0F;
        float theta = 0.0F;
        float centX = 0.0F;
        float centY = 0.0F;
        float x = 0.0F;
        float y = 0.0F;
        float k = 0.0F;
        float m = 0.0F;
        // r is half of |AB|, and alpha is the axis angle taken from atan of the slope. For a
        // vertical AB the float division gives an infinity, and atan returns ±π/2.
        r = (float)Math.sqrt((double)((B.x - A.x) * (B.x - A.x) + (B.y - A.y) * (B.y - A.y))) / 2.0F;
        alpha = (float)Math.atan((double)((B.y - A.y) / (B.x - A.x)));
        centX = (A.x + B.x) / 2.0F;
        centY = (A.y + B.y) / 2.0F;
        // b is the perpendicular distance from C to line AB. When AB is vertical it is the
        // horizontal offset; otherwise it is |k * Cx - Cy + m| / √(k² + 1) for the line y = kx +
        // m.
        if (B.x == A.x) {
            b = (float)Math.abs((double)(C.x - A.x));
        } else {
            k = (B.y - A.y) / (B.x - A.x);
            m = (A.y * B.x - A.x * B.y) / (B.x - A.x);
            b = (float)Math.abs((k * C.x - C.y + m) / Math.sqrt((double)(k * k + 1.0F)));
        }

        // At θ = -π/2 the formulas reduce to (centX + b * sinα, centY - b * cosα), a point on the
        // minor axis. For A(0,0), B(10,0) and C(5,3) that point is (5, -3).
        double theta0 = -Math.PI / 2;
        this.arcCenter = new ImageRenderer.Point();
        this.arcCenter.x = (float)((double)r * Math.cos(theta0) * Math.cos((double)alpha) - (double)b * Math.sin(theta0) * Math.sin((double)alpha) + (double)centX);
        this.arcCenter.y = (float)((double)r * Math.cos(theta0) * Math.sin((double)alpha) + (double)b * Math.sin(theta0) * Math.cos((double)alpha) + (double)centY);
        // The path starts at whichever endpoint has the larger x, the one the theta=0 sample lands
        // on, since atan keeps alpha within plus or minus pi/2; on a vertical axis that is B.
        if ((B.x - A.x) >= 0.0F) {
            path.moveTo(B.x, B.y);
        } else {
            path.moveTo(A.x, A.y);
        }

        // Steps of π/100 sample about 200 points of the rotated ellipse x = r * cosθ * cosα - b *
        // sinθ * sinα + centX, y = r * cosθ * sinα + b * sinθ * cosα + centY. close() then joins
        // the last sample back to the start.
        for(theta = 0.0F; (double)theta < 2 * Math.PI; theta = (float)((double)theta + Math.PI / 100)) {
            x = (float)((double)r * Math.cos((double)theta) * Math.cos((double)alpha) - (double)b * Math.sin((double)theta) * Math.sin((double)alpha) + (double)centX);
            y = (float)((double)r * Math.cos((double)theta) * Math.sin((double)alpha) + (double)b * Math.sin((double)theta) * Math.cos((double)alpha) + (double)centY);
            path.lineTo(x, y);
        }

        path.close();
        return path;
    }

    @Override
    public boolean isFinished() {
        return false;
    }
}
