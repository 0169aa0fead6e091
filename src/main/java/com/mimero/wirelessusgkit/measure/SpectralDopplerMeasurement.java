/*
 * Reads two velocities from a Doppler trace, one at each marked point, and derives their ratio and
 * a resistance index. addPoint places start and then end, and hitTest selects a marker or
 * activates the label box. draw shows dashed vertical lines over the lower 40% of the canvas at
 * each point, plus a full-width line at the selected point's height. The label box, icon and
 * readings appear only once both points exist, because drawLabels is called from inside the end
 * branch. Each velocity comes from a point's y distance to a baseline set by baseLineIndex, scaled
 * by scaleX.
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

public class SpectralDopplerMeasurement extends PointMeasure {
    protected MarkPoint start = null;
    protected MarkPoint end = null;
    
    /**
     * Point from the last hitTest; it gets the green horizontal line and its highlight bitmap, and
     * adding a new point clears it.
     */
    protected MarkPoint selected = null;
        
    @Override
    public void draw(Canvas canvas) {
        Paint paint = new Paint();
        
        paint.setStrokeWidth(1f);        
        paint.setColor(0xffffffff);
        paint.setStyle(Paint.Style.STROKE);           
        paint.setPathEffect(new DashPathEffect(new float[]{5, 5, 5, 5}, 1));
        
        if (start != null) {
            // The green set here stays on the paint, so start's vertical line below is also green
            // while start is selected.
            if (selected == start) {
                paint.setColor(0xff00ff00);
                Path path1 = new Path();
                path1.moveTo(0, start.y);
                path1.lineTo(canvas.getWidth(), start.y);
                path1.close();
                canvas.drawPath(path1, paint);
            }
            Path path = new Path();          
            path.moveTo(start.x, (float)canvas.getHeight() * 0.6f);
            path.lineTo(start.x, canvas.getHeight());
            path.close();
            canvas.drawPath(path, paint);       
            
            if (end != null) {
              
                // When end is not selected the paint goes back to white, so green from start does
                // not spread onto end's line.
                if (selected == end) {
                    paint.setColor(0xff00ff00);
                    Path path2 = new Path();
                    path2.moveTo(0, end.y);
                    path2.lineTo(canvas.getWidth(), end.y);
                    path2.close();
                    canvas.drawPath(path2, paint);
                } else {
                    paint.setColor(0xffffffff);
                }
                
                Path path3 = new Path();          
                path3.moveTo(end.x, (float)canvas.getHeight() * 0.6f);
                path3.lineTo(end.x, canvas.getHeight());
                path3.close();
                canvas.drawPath(path3, paint);            
       
                // labels
                drawLabels(canvas);
            }
        }
        
        if (start != null) {
            start.draw(canvas, start == selected);
        }
        if (end != null) {
            end.draw(canvas, end == selected);
        }
    }
    
    private void drawLabels(Canvas canvas) {
        
        if (active) {
            Paint bgPaint = new Paint();
            bgPaint.setStyle(Paint.Style.FILL);
            bgPaint.setColor(0x7000ff00);
            canvas.drawRect(bounds.x, bounds.y, bounds.x + bounds.width, bounds.y + bounds.height, bgPaint);
        }
        
        // Reads bitmap unchecked, so setBitmaps must run before drawing.
        float bitmapWidth = bitmap.getWidth();
        float bitmapHeight = bitmap.getHeight();
        Matrix scalematrix = new Matrix();
        scalematrix.setScale(markerSize / bitmapWidth, markerSize / bitmapHeight);
        canvas.drawBitmap(Bitmap.createBitmap(bitmap, 0, 0, (int)bitmapWidth, (int)bitmapHeight, scalematrix, true), bounds.x, bounds.y, null);
    
        Paint paint = new Paint(); 
        paint.setColor (0xffffffff);
        paint.setStrokeWidth(2.0f);
        paint.setTextSize(this.textSize);
        
        DecimalFormat df = new DecimalFormat("##0.00");
        
        if (start != null && end != null) {     
            
            // The baseline sits at 60% of the height plus baseLineIndex/10 of the height; velocity is
            // the pixel distance above it times scaleX, so points below it read as negative.
            float psVelocity = (canvas.getHeight() * (0.6f + baseLineIndex / 10.0f) - start.y) * scaleX;
            float edVelocity = (canvas.getHeight() * (0.6f + baseLineIndex / 10.0f) - end.y) * scaleX;
            
            // With height 1000 and baseLineIndex 0 the baseline is at y 600. Start at y 400 and
            // end at y 500 sit 200 and 100 px above it, and with scaleX 0.1 the readings are 20.00
            // and 10.00cm/s. Rows step by 0.7 line heights instead of a full line.
            canvas.drawText(context.getString(R.string.human_pw_sd_ps) + ": " + df.format(psVelocity) + "cm/s", bounds.x + markerSize, (float)(bounds.y + 0.7 * lineHeight), paint);
            canvas.drawText(context.getString(R.string.human_pw_sd_ed) + ": " + df.format(edVelocity) + "cm/s", bounds.x + markerSize, (float)(bounds.y + 1.4 * lineHeight), paint);
            
            // The ratio is |ps / ed|, so 20 and 10 give 2.00. If end lies on the baseline, ed is 0
            // and the float division gives infinity, which DecimalFormat prints with its infinity
            // symbol.
            canvas.drawText(context.getString(R.string.human_pw_sd) + ": " + df.format(Math.abs(psVelocity / edVelocity)), bounds.x + markerSize, (float)(bounds.y + 2.1 * lineHeight), paint);
            // The index is |(ps - ed) / ps|, so (20 - 10) / 20 reads 0.50. ps is the divisor, so
            // start on the baseline gives a non-finite result.
            canvas.drawText(context.getString(R.string.human_pw_ri) + ": " + df.format(Math.abs((psVelocity - edVelocity) / psVelocity)), bounds.x + markerSize, (float)(bounds.y + 2.8 * lineHeight), paint);
        }
    }
    
    @Override
    public void addPoint(ImageRenderer.Point point) {
        // The first call sets start, the second sets end, and later calls are ignored; each point
        // takes the current index and bitmaps.
        if (start == null) {
            start = new MarkPoint(point.x, point.y, index);
            start.bitmap = this.bitmap;
            start.highlightBitmap = this.highlightBitmap;
            selected = null; 
        } else if (end == null) {
            end = new MarkPoint(point.x, point.y, index);
            end.bitmap = this.bitmap;
            end.highlightBitmap = this.highlightBitmap;
            selected = null; 
        }      
    }

    @Override
    public boolean isValid() {
        if (this.start != null && this.end != null) return true;
        return false;
    }
    
    @Override
    public MeasureItem hitTest(ImageRenderer.Point p) {
        // end is tested before start, so it wins where the markers overlap; a label hit then
        // activates the measure with nothing selected.
        if (end != null) {
            selected = end.hitTest(p);
            if (selected != null)  return this;
        } 
        
        if (start != null) {
            selected = start.hitTest(p);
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
        // Points keep the bitmap references copied at addPoint, so they are refreshed here.
        super.setBitmaps(normal, highlight);
        if (start != null) start.bitmap = this.bitmap;
        if (end != null)   end.bitmap = this.bitmap;    
        if (start != null) start.highlightBitmap = this.highlightBitmap;
        if (end != null)   end.highlightBitmap = this.highlightBitmap;
    }
    
    @Override
    public MarkPoint getSelectedPoint() {
        return selected;
    }
}
