/*
 * Reads one velocity at a single marked point on a Doppler trace. addPoint places the only point,
 * and hitTest selects it or activates the label box. While the point is selected, draw shows a
 * full-width dashed green line at its height, then the marker and a label. The label box and icon
 * are drawn even before the point exists; the velocity text appears only after it is placed.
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

public class VelocityMeasurement  extends PointMeasure {
    protected MarkPoint point = null;
    /**
     * Either point or null, set by hitTest; while it equals point, the horizontal line and
     * highlight bitmap are shown.
     */
    protected MarkPoint selected = null;
    
    @Override
    public void draw(Canvas canvas) {
        if  (point != null) {
            Paint paint = new Paint();
         
            paint.setStrokeWidth(1f);        
            paint.setColor(0xffffffff);
            paint.setStyle(Paint.Style.STROKE);           
            paint.setPathEffect(new DashPathEffect(new float[]{5, 5, 5, 5}, 1));

            // Only a selected point gets the line; an unselected point shows just its marker.
            if (selected == point) {
                paint.setColor(0xff00ff00);
                Path path2 = new Path();
                path2.moveTo(0, point.y);
                path2.lineTo(canvas.getWidth(), point.y);
                path2.close();
                canvas.drawPath(path2, paint);
            }
        }    
        
        if (point != null) {
            point.draw(canvas, point == selected);
        }
        
        drawLabel(canvas);
    }
    
    private void  drawLabel(Canvas canvas) {
        if (active) {
            Paint bgPaint = new Paint();
            bgPaint.setStyle(Paint.Style.FILL);
            bgPaint.setColor(0x7000ff00);
            canvas.drawRect(bounds.x, bounds.y, bounds.x + bounds.width, bounds.y + bounds.height, bgPaint);
        }
        
        // Reads bitmap unchecked, so setBitmaps must run before the first draw.
        float bitmapWidth = bitmap.getWidth();
        float bitmapHeight = bitmap.getHeight();
        Matrix scalematrix = new Matrix();
        scalematrix.setScale(markerSize / bitmapWidth, markerSize / bitmapHeight);
        canvas.drawBitmap(Bitmap.createBitmap(bitmap, 0, 0, (int)bitmapWidth, (int)bitmapHeight, scalematrix, true), bounds.x, bounds.y, null);
    
        if (point != null) {     
            Paint paint = new Paint(); 
            paint.setColor (0xffffffff);
            paint.setStrokeWidth(2.0f);
            paint.setTextSize(this.textSize);
            
            DecimalFormat df = new DecimalFormat("##0.00");
            // Same baseline as the spectral Doppler readings: 60% of the height plus baseLineIndex/10
            // of it. A point above the baseline reads positive and one below reads negative.
            float velocity = (canvas.getHeight() * (0.6f + baseLineIndex / 10.0f) - point.y) * scaleX;      
            // With height 800 and baseLineIndex 1 the baseline is at 0.7 * 800 = 560. A point at y
            // 500 is 60 px above it, and with scaleX 0.5 the label reads 30.00cm/s.
            canvas.drawText(context.getString(R.string.human_pw_velocity) + ": " + df.format(velocity) + "cm/s", bounds.x + markerSize, bounds.y + lineHeight, paint);      
        }
    }

    @Override
    public void addPoint(ImageRenderer.Point point) {
        // Only the first call places the point; later calls are ignored.
        if (this.point == null) {
            this.point = new MarkPoint(point.x, point.y, index);
            this.point.bitmap = this.bitmap;
            this.point.highlightBitmap = this.highlightBitmap;
            selected = null; 
        }      
    }

    @Override
    public boolean isValid() {
        if (this.point != null) return true;
        return false;
    }
    
    @Override
    public MeasureItem hitTest(ImageRenderer.Point p) {
        // A marker hit selects the point. Otherwise a label hit activates the measure with nothing
        // selected, and a full miss clears both.
        if (point != null) {
            selected = point.hitTest(p);
            if (selected != null)  return this;
        } 

        if (super.hitBounds(p)) {
            active = true;
            return this;
        }
        
        active = false;
        selected = null;
        active = false;
        return null;
    }
    
    @Override
    public void reset() {
        selected = null;
        active = false;
    }
    
    @Override
    public void setBitmaps(Bitmap normal, Bitmap highlight) {
        // The point keeps the bitmap references it got at addPoint, so they are refreshed here.
        super.setBitmaps(normal, highlight);
        if (point != null) point.bitmap = this.bitmap;  
        if (point != null) point.highlightBitmap = this.highlightBitmap;
    }
    
    @Override
    public MarkPoint getSelectedPoint() {
        return selected;
    }
}
