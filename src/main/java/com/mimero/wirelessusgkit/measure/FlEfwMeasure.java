/*
 * Draws the label for a femur-length measurement that shows an estimated fetal weight instead of a
 * gestational age. drawLabel takes the length from computeLength and converts it with
 * estimateWeight. It prints the length with one decimal in millimetres on the first row and the
 * weight in grams on the second.
 */
package com.mimero.wirelessusgkit.measure;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.mimero.wirelessusgkit.R;

import java.text.DecimalFormat;

public class FlEfwMeasure extends FlMeasure {
    public FlEfwMeasure() {
    }

    @Override
    public void drawLabel(Canvas canvas) {
        // When active, a translucent green box (alpha 112 of 255) covers the label bounds beneath
        // the icon and text.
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
        DecimalFormat df = new DecimalFormat("##0.0");
        float fl = this.computeLength();
        float efw = this.estimateWeight(fl);
        String fdlMsg = this.context.getString(R.string.human_fl1) + ": " + df.format((double)fl) + "mm";
        String efwMsg = "--";
        // A non-positive estimate prints "--". The formula reaches zero near 29.9 mm, so shorter
        // femur lengths show no weight.
        if (efw > 0.0F) {
            efwMsg = this.context.getString(R.string.human_efw) + ": " + df.format((double)efw) + "g";
        }

        canvas.drawText(fdlMsg, (float)this.bounds.x + this.markerSize, (float)this.bounds.y + this.lineHeight, textPaint);
        canvas.drawText(efwMsg, (float)this.bounds.x + this.markerSize, (float)this.bounds.y + 2.0F * this.lineHeight, textPaint);
    }

    // Linear weight estimate in grams from the femur length converted to cm
    private float estimateWeight(float fl) {
        // Example: 70 mm gives 747.42 * 7 = 5231.94, and 5231.94 - 2232.56 gives 2999.38 g,
        // printed as 2999.4.
        return 747.42F * fl / 10.0F - 2232.56F;
    }
}
