/*
 * Turns a head circumference, measured with the inherited ellipse, into a gestational age text and
 * an estimated date text. drawResults computes the circumference and refreshes gaText and eddText
 * through updateLabels on every draw. It then writes three lines of text beside the marker icon in
 * the label box.
 */
package com.mimero.wirelessusgkit.measure;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.mimero.wirelessusgkit.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class HcMeasure extends EllipseMeasure {      
    /**
     * Public static table handed to lookup along with the circumference; this class reads it only
     * through that call.
     */
    public static final int lookupTable[][] = {
        { 70, -1 },
        { 80, 130 },
        { 90, 140 },
        { 105, 150 },
        { 121, 160 },
        { 135, 170 },
        { 149, 180 },
        { 163, 190 },
        { 175, 200 },
        { 188, 210 },
        { 199, 220 },
        { 210, 230 },
        { 221, 240 },
        { 231, 250 },
        { 241, 260 },
        { 251, 270 },
        { 261, 280 },
        { 269, 290 },
        { 277, 300 },
        { 285, 310 },
        { 293, 320 },
        { 301, 330 },
        { 309, 340 },
        { 316, 350 },
        { 323, 360 },
        { 330, 370 },
        { 337, 380 },
        { 344, 390 },
        { 350, 400 },
        { 356, 410 },
        { 366, -1 }
    };
        
    /**
     * Label strings rebuilt by updateLabels. drawResults reads them right after rebuilding them,
     * so they match the circumference it just computed.
     */
    protected String gaText;
    protected String eddText;
    
    protected void updateLabels(float length) {
        
        String ga = "-";
        String edd = "-";
        long weeks;
        int days;
        
        int gestation = lookup(length, lookupTable);
        
        // A negative lookup result means no estimate, and both labels show a dash.
        if (gestation < 0) {     
            eddText = context.getString(R.string.human_edd) + ": -";
            gaText = context.getString(R.string.human_ga) + ": -";
        } else {
            // The result packs weeks in the tens and days in the units, so 253 becomes 25w+3d.
            weeks = gestation / 10;
            days  = gestation % 10;
            
            ga = ("" + weeks + "w+" + days + "d");
            
            // weeks is a long, so the millisecond product is computed in long arithmetic. Only
            // whole weeks move the date: with 25 weeks it lands 15 * 7 = 105 days after today.
            long eddTime = new Date().getTime() + (40 - weeks) * 7 * 24 * 60 * 60 * 1000;
            Date d = new Date();
            d.setTime(eddTime);
            edd = new SimpleDateFormat("yyyy-MM-dd").format(d);

            eddText = context.getString(R.string.human_edd) + ": " + edd;
            gaText = context.getString(R.string.human_ga) + ": " + ga;
        }       
    }

    
    @Override
    public void drawResults(Canvas canvas) {    
        if (active) {
            Paint bgPaint = new Paint();
            bgPaint.setStyle(Paint.Style.FILL);
            bgPaint.setColor(0x7000ff00);
            canvas.drawRect(bounds.x, bounds.y, bounds.x + bounds.width, bounds.y + bounds.height, bgPaint);
        }
        
        // Needs bitmap set before drawing; the icon is scaled to a markerSize square at the box's
        // corner.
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
        float circumference = computeCircumference();
              
        // Called before any text is drawn so gaText and eddText reflect this frame's
        // circumference.
        updateLabels(circumference);
        
        canvas.drawText(context.getString(R.string.human_hc1) + ": " + df.format(circumference) + "mm", bounds.x + markerSize, bounds.y + lineHeight, paint);
        canvas.drawText(gaText, bounds.x + markerSize, bounds.y + 2 * lineHeight, paint);
        canvas.drawText(eddText, bounds.x + markerSize, bounds.y + 3 * lineHeight, paint);     
    }
}
