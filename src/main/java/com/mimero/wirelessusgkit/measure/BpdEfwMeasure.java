/*
 * Draws the label for a BPD measurement that shows an estimated fetal weight instead of a
 * gestational age. drawLabel takes the length from computeLength and formats it with one decimal
 * as millimetres. It passes the same value to estimateWeight and writes the two results as the
 * first and second text rows beside the marker icon.
 */
package com.mimero.wirelessusgkit.measure;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.mimero.wirelessusgkit.R;

import java.text.DecimalFormat;

public class BpdEfwMeasure extends BpdMeasure {
    public BpdEfwMeasure() {
    }

    @Override
    public void drawLabel(Canvas canvas) {
        // When the measurement is active, a translucent green box (alpha 112 of 255) fills the
        // label bounds behind the icon and text.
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
        float bpd = this.computeLength();
        String bpdMsg = this.context.getString(R.string.human_bpd1) + ": " + df.format((double)bpd) + "mm";
        String efwMsg = "--";
        float efw = this.estimateWeight(bpd);
        // A non-positive estimate prints "--". The linear formula crosses zero at about 57.8 mm,
        // so shorter lengths show no weight.
        if (efw > 0.0F) {
            efwMsg = this.context.getString(R.string.human_efw) + ": " + df.format((double)efw) + "g";
        }

        canvas.drawText(bpdMsg, (float)this.bounds.x + this.markerSize, (float)this.bounds.y + this.lineHeight, textPaint);
        canvas.drawText(efwMsg, (float)this.bounds.x + this.markerSize, (float)this.bounds.y + 2.0F * this.lineHeight, textPaint);
    }

    // Linear weight estimate in grams from the BPD converted to cm
    private float estimateWeight(float bpd) {
        // Example: 90 mm becomes 9 cm, 9 * 900 = 8100, and 8100 - 5200 gives 2900 g.
        return bpd / 10.0F * 900.0F - 5200.0F;
    }
}
