/*
 * Measures heart rate from the horizontal spacing of two marked points. addPoint places first and
 * then second, and hitTest selects a marker or activates the label box. draw shows dashed vertical
 * lines over the lower 40% of the canvas at each point and halfway between them, then the markers
 * and a label with the rate in bpm. Only the x positions feed the rate; y only places the marker
 * icons. Bitmaps go from the measure to each point by reference, and setBitmaps pushes
 * replacements onto points already placed.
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

public class HeartRateMeasurement extends PointMeasure {
    protected MarkPoint first = null;
    protected MarkPoint second = null;
    
    /**
     * Point hit by the last hitTest; it is drawn green and with its highlight bitmap, and adding a
     * new point clears it.
     */
    protected MarkPoint selected = null;    
   
    @Override
    public void draw(Canvas canvas) {     
        if  (first != null) {
            Paint paint = new Paint();
            
            paint.setStrokeWidth(1f);        
            paint.setColor(0xffffffff);
            paint.setStyle(Paint.Style.STROKE);           
            paint.setPathEffect(new DashPathEffect(new float[]{5, 5, 5, 5}, 1));
      
            Path path = new Path();          
            // Lines run from 60% of the canvas height down to the bottom edge, whatever the
            // points' y values.
            path.moveTo(first.x, (float)canvas.getHeight() * 0.6f);
            path.lineTo(first.x, canvas.getHeight());
            path.close();
            
            // The green set here stays on the paint, so the midpoint line below is also green when
            // first is selected.
            if (selected == first) {
                paint.setColor(0xff00ff00);
            }
            canvas.drawPath(path, paint);

            if (second != null) {
                // midpoint
                Path path2 = new Path();          
                // Average of the two x values: 100 and 300 put the line at x 200.
                float xx = (first.x + second.x) / 2;
                path2.moveTo(xx, (float)canvas.getHeight() * 0.6f);
                path2.lineTo(xx, canvas.getHeight());
                path2.close();
                canvas.drawPath(path2, paint);
                
                // second
                Path path3 = new Path();          
                path3.moveTo(second.x, (float)canvas.getHeight() * 0.6f);
                path3.lineTo(second.x, canvas.getHeight());
                path3.close();
                
                // Resets to white when second is not selected, so green left from the first line
                // does not carry over.
                if (selected == second) {
                    paint.setColor(0xff00ff00);
                } else {
                    paint.setColor(0xffffffff);                 
                }              
                canvas.drawPath(path3, paint);               
            }       
        }
        
        if (first != null) {
            first.draw(canvas, first == selected);
        }
        if (second != null) {
            second.draw(canvas, second == selected);
        }
        
        // The label is drawn even with fewer than two points; computeRate then returns 0 and the
        // text reads 0.0bpm.
        drawLabel(canvas);
    }
    
    /**
     * Reads bitmap unchecked, so setBitmaps must run before the first draw.
     */
    private void drawLabel (Canvas canvas) {
        if (active) {
            Paint bgPaint = new Paint();
            bgPaint.setStyle(Paint.Style.FILL);
            bgPaint.setColor(0x7000ff00);
            canvas.drawRect(bounds.x, bounds.y, bounds.x + bounds.width, bounds.y + bounds.height, bgPaint);
        }
        
        float bitmapWidth = bitmap.getWidth();
        float bitmapHeight = bitmap.getHeight();
        Matrix scalematrix = new Matrix();
        scalematrix.setScale(markerSize / bitmapWidth, markerSize / bitmapHeight);
        canvas.drawBitmap(Bitmap.createBitmap(bitmap, 0, 0, (int)bitmapWidth, (int)bitmapHeight, scalematrix, true), bounds.x, bounds.y, null);
    
        Paint paint = new Paint(); 
        paint.setColor (0xffffffff);
        paint.setStrokeWidth(2.0f);
        paint.setTextSize(this.textSize);
        
        DecimalFormat df = new DecimalFormat("##0.0");
        canvas.drawText(context.getString(R.string.human_pw_heart) + ": " + df.format( computeRate() ) + "bpm", bounds.x + markerSize, bounds.y + lineHeight, paint);           
    }
    
    protected float computeRate() {
        float rate = 0;
        
        if (first != null && second != null && first.x != second.x) {
            // Treats the span between the points as two beats: 2 / (dx / scaleY) * 60. With dx 100
            // and scaleY 50 that is 2 / 2 * 60 = 60 bpm. It uses scaleY as horizontal pixels per
            // second; points that share an x give no span, and the rate stays 0.
            rate = 2 / (Math.abs(first.x - second.x) / scaleY) * 60;
        } 
           
        return rate;
    }

    @Override
    public void addPoint(ImageRenderer.Point point) {
        // The first call sets first, the second sets second, and later calls are ignored; each
        // point takes the current index and bitmaps.
        if (first == null) {
            first = new MarkPoint(point.x, point.y, index);
            first.bitmap = this.bitmap;
            first.highlightBitmap = this.highlightBitmap;
            selected = null; 
        } else if (second == null) {
            second = new MarkPoint(point.x, point.y, index);
            second.bitmap = this.bitmap;
            second.highlightBitmap = this.highlightBitmap;
            selected = null; 
        }     
    }

    @Override
    public boolean isValid() {
        if (this.first != null && this.second != null) return true;
        return false;
    }
    
    @Override
    public MeasureItem hitTest(ImageRenderer.Point p) {
        // second is tested before first, so it wins where the two markers overlap.
        if (second != null) {
            selected = second.hitTest(p);
            if (selected != null)  return this;
        } 
        
        if (first != null) {
            selected = first.hitTest(p);
            if (selected != null)  return this;
        } 

        // A label hit activates the measure with no point selected; a full miss clears both the
        // active flag and the selection.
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
        // Points hold the bitmap references copied at addPoint, so they are refreshed here.
        super.setBitmaps(normal, highlight);
        if (first != null) first.bitmap = this.bitmap;
        if (second != null) second.bitmap = this.bitmap;        
        if (first != null) first.highlightBitmap = this.highlightBitmap;
        if (second != null) second.highlightBitmap = this.highlightBitmap;
    }
    
    @Override
    public MarkPoint getSelectedPoint() {
        return selected;
    }
}
