/*
 * Measures the straight-line distance between two marked points on the image and draws it.
 * addPoint fills start and then end. hitTest decides whether a marker is selected or the label box
 * is hit. draw renders the dashed connecting line, both markers and a label box giving the length
 * in mm. Each point gets the measure's marker and highlight bitmaps by reference, so setBitmaps
 * has to push new ones onto points that already exist.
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

public class DistanceMeasurement extends PointMeasure {

    protected MarkPoint start = null;
    protected MarkPoint end = null;
    
    /**
     * Marker that the last hitTest landed on; draw passes the match to each point so that point
     * uses its highlight look. Adding a point or missing everything clears it.
     */
    protected MarkPoint selected = null;        
    
    @Override
    public void draw(Canvas canvas) {
        if  (start != null && end !=null) {
            Paint paint = new Paint();
            
            paint.setStrokeWidth(2f);
           
            paint.setColor(0xffffffff);
            paint.setStyle(Paint.Style.STROKE);           
            paint.setPathEffect(new DashPathEffect(new float[]{5, 10, 5, 10}, 1));
            
            Path path = new Path();
            
            path.moveTo(start.x, start.y);
            path.lineTo(end.x, end.y);
            // close() adds a segment back to start, which on a two-point path retraces the same
            // line.
            path.close();
            canvas.drawPath(path, paint);
        }
        
        if (start != null) {
            start.draw(canvas, start == selected);
        }
        if (end != null) {
            end.draw(canvas, end == selected);
        }
        
        // The label is drawn even before both points exist, and computeLength then yields 0.
        drawLabel(canvas);
    }

    /**
     * Reads bitmap without a null check, so setBitmaps must have run before the first draw.
     */
    public void drawLabel(Canvas canvas) {           
        if (active) {
            Paint bgPaint = new Paint();
            bgPaint.setStyle(Paint.Style.FILL);
            bgPaint.setColor(0x7000ff00);
            canvas.drawRect(bounds.x, bounds.y, bounds.x + bounds.width, bounds.y + bounds.height, bgPaint);
        }
        
        float bitmapWidth = bitmap.getWidth();
        float bitmapHeight = bitmap.getHeight();
        Matrix scalematrix = new Matrix();
        // Scales the marker icon to a markerSize square and draws it at the label box's top-left
        // corner; the text starts just to the right of it.
        scalematrix.setScale(markerSize / bitmapWidth, markerSize / bitmapHeight);
        canvas.drawBitmap(Bitmap.createBitmap(bitmap, 0, 0, (int)bitmapWidth, (int)bitmapHeight, scalematrix, true), bounds.x, bounds.y, null);
    
        Paint paint = new Paint(); 
        paint.setColor (0xffffffff);
        paint.setStrokeWidth(2.0f);
        paint.setTextSize(this.textSize);
        
        DecimalFormat df = new DecimalFormat("##0.00");
        canvas.drawText(context.getString(R.string.human_length) + ": " + df.format( computeLength() ) + "mm", bounds.x + markerSize, bounds.y + lineHeight, paint); 
    }

    @Override
    public void addPoint(ImageRenderer.Point point) {
        // Only the first two calls do anything: the first sets start, the second sets end, and
        // later ones are ignored. Each point takes the current index and bitmaps.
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
        // end is tested before start, so where the two markers overlap the end one is selected. A
        // miss on a point leaves selected null before the next test.
        if (end != null) {
            selected = end.hitTest(p);
            if (selected != null)  return this;
        } 
        
        if (start != null) {
            selected = start.hitTest(p);
            if (selected != null)  return this;
        } 

        // Hitting the label box activates the measure without selecting a point; a full miss
        // clears both.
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
    
    @Override
    public boolean isFinished() {
        // Always false here, so MarkerList.findLastFinished never returns a distance measure.
        return false;
    }
    
    protected float computeLength() {
        float length = 0;
        
        if (start != null && end != null) {
            float dx = start.x - end.x;
            float dy = start.y - end.y;
            // Pixel distance times scaleX: with dx 30 and dy 40 the span is 50 px, and with scaleX
            // 0.2 the label reads 10.00mm.
            length = scaleX * (float)Math.sqrt(dx*dx + dy*dy);
        }
            
        return length;
    }
}
