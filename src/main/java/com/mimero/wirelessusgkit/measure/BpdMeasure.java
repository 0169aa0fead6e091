/*
 * Draws a BPD length label together with a gestational age and due date derived from that length.
 * drawLabel measures the length and calls updateGa with it, which maps the length through gaTable
 * via lookup and stores the gaText and eddText strings. drawLabel then writes three rows: the
 * length in millimetres and the two stored strings. The strings are recomputed on every drawLabel
 * call.
 */
package com.mimero.wirelessusgkit.measure;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.mimero.wirelessusgkit.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BpdMeasure extends DistanceMeasurement {
    protected String gaText;
    protected String eddText;
    // Gestational age values are encoded as weeks * 10 + days; -1 means out of range
    public static final int[][] gaTable = new int[][]{{23, -1}, {26, 130}, {29, 140}, {32, 150}, {36, 160}, {39, 170}, {43, 180}, {46, 190}, {49, 200}, {52, 210}, {55, 220}, {58, 230}, {61, 240}, {64, 250}, {67, 260}, {70, 270}, {72, 280}, {75, 290}, {78, 300}, {80, 310}, {82, 320}, {84, 330}, {86, 340}, {87, 350}, {88, 360}, {89, 370}, {90, 380}, {91, 390}, {92, 400}, {93, -1}};

    protected void updateGa(float size) {
        long week = 0L;
        long day = 0L;
        // A negative result from lookup is the out-of-range case, and both rows fall back to a
        // dash.
        int ga = lookup(size, gaTable);
        if (ga < 0) {
            this.gaText = this.context.getString(R.string.human_ga) + ": -";
            this.eddText = this.context.getString(R.string.human_edd) + ": -";
        } else {
            // Every gaTable value is a whole number of weeks, so day is always 0 here. For
            // example, 250 splits into 25 weeks and 0 days, shown as 25w+0d.
            week = (long)(ga / 10);
            day = (long)(ga % 10);
            String gaString = "" + week + "w+" + day + "d";
            long currentTime = (new Date()).getTime();
            // Due date: the remainder of a 40-week term from today
            long eddTime = currentTime + (40L - week) * 7L * 24L * 60L * 60L * 1000L;
            // With 25 weeks the offset above is (40 - 25) * 7 = 105 days in milliseconds. The
            // table's largest value, 400, gives 40 weeks and an offset of zero, so the date is
            // today.
            Date date = new Date();
            date.setTime(eddTime);
            // SimpleDateFormat uses the device's default time zone, so the printed day follows
            // local time.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            String edd = format.format(date);
            this.gaText = this.context.getString(R.string.human_ga) + ": " + gaString;
            this.eddText = this.context.getString(R.string.human_edd) + ": " + edd;
        }

    }

    @Override
    public void drawLabel(Canvas canvas) {
        if (this.active) {
            Paint brushPaint = new Paint();
            brushPaint.setStyle(Paint.Style.FILL);
            brushPaint.setColor(Color.argb(112, 0, 255, 0));
            canvas.drawRect((float)this.bounds.x, (float)this.bounds.y, (float)(this.bounds.x + this.bounds.width), (float)(this.bounds.y + this.bounds.height), brushPaint);
        }

        // The marker bitmap is scaled to a markerSize square and drawn at the top-left of bounds.
        // The text starts markerSize to its right, one lineHeight lower per row.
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
        float fDist = this.computeLength();
        // Recomputing here on each draw keeps the age and due date in step with the current length
        // and today's date.
        this.updateGa(fDist);
        String sDist = df.format((double)fDist);
        canvas.drawText(this.context.getString(R.string.human_bpd1) + ": " + sDist + "mm", (float)this.bounds.x + this.markerSize, (float)this.bounds.y + this.lineHeight, textPaint);
        canvas.drawText(this.gaText, (float)this.bounds.x + this.markerSize, (float)this.bounds.y + 2.0F * this.lineHeight, textPaint);
        canvas.drawText(this.eddText, (float)this.bounds.x + this.markerSize, (float)this.bounds.y + 3.0F * this.lineHeight, textPaint);
    }
}
