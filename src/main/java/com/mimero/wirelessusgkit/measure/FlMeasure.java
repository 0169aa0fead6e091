/*
 * Draws a femur-length label with the gestational age and due date looked up from flTable. On each
 * drawLabel call the length from computeLength goes to updateGa, which stores gaText and eddText.
 * drawLabel then prints three rows: the length in millimetres, the age and the due date.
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

public class FlMeasure extends DistanceMeasurement {
    protected String gaText;
    protected String eddText;
    // Gestational age values are encoded as weeks * 10 + days; -1 means out of range
    public static final int[][] flTable = new int[][]{{11, -1}, {12, 130}, {14, 140}, {17, 150}, {21, 160}, {25, 170}, {27, 180}, {30, 190}, {33, 200}, {36, 210}, {39, 220}, {41, 230}, {44, 240}, {46, 250}, {48, 260}, {51, 270}, {53, 280}, {55, 290}, {57, 300}, {59, 310}, {61, 320}, {63, 330}, {65, 340}, {67, 350}, {69, 360}, {71, 370}, {72, 380}, {73, 390}, {74, 400}, {75, -1}};

    protected void updateGa(float size) {
        long week = 0L;
        long day = 0L;
        int ga = lookup(size, flTable);
        // A negative lookup result is treated as out of range, and both rows show a dash.
        if (ga < 0) {
            this.gaText = this.context.getString(R.string.human_ga) + ": -";
            this.eddText = this.context.getString(R.string.human_edd) + ": -";
        } else {
            // Every flTable value is a whole number of weeks, so day is always 0. For example, 300
            // gives 30 weeks, shown as 30w+0d.
            week = (long)(ga / 10);
            day = (long)(ga % 10);
            String gaString = "" + week + "w+" + day + "d";
            long currentTime = (new Date()).getTime();
            // Due date: the remainder of a 40-week term from today
            long eddTime = currentTime + (40L - week) * 7L * 24L * 60L * 60L * 1000L;
            // For 30 weeks the offset is (40 - 30) * 7 = 70 days in milliseconds. The largest
            // value, 400, gives an offset of zero, so the due date is today.
            Date date = new Date();
            date.setTime(eddTime);
            // The date is printed as year-month-day in the device's default time zone.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            String edd = format.format(date);
            this.eddText = this.context.getString(R.string.human_edd) + ": " + edd;
            this.gaText = this.context.getString(R.string.human_ga) + ": " + gaString;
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

        // The icon is scaled to a markerSize square at the top-left of bounds. The text rows start
        // markerSize to its right, spaced by lineHeight.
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
        // updateGa runs on each draw, so the age and due date follow the current length and the
        // current date.
        this.updateGa(fl);
        String sDist = df.format((double)fl);
        canvas.drawText(this.context.getString(R.string.human_fl1) + ": " + sDist + "mm", (float)this.bounds.x + this.markerSize, (float)this.bounds.y + this.lineHeight, textPaint);
        canvas.drawText(this.gaText, (float)this.bounds.x + this.markerSize, (float)this.bounds.y + 2.0F * this.lineHeight, textPaint);
        canvas.drawText(this.eddText, (float)this.bounds.x + this.markerSize, (float)this.bounds.y + 3.0F * this.lineHeight, textPaint);
    }
}
