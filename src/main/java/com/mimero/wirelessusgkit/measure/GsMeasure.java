/*
 * Draws a GS length label with the gestational age and due date taken from gsTable. drawLabel gets
 * the length from computeLength and hands it to updateGa, which fills gaText and eddText. It then
 * prints the length in millimetres and the two strings on three rows. gsTable values include days,
 * so the due-date offset subtracts them as well as whole weeks.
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

public class GsMeasure extends DistanceMeasurement {
    protected String gaText;
    protected String eddText;
    // Gestational age values are encoded as weeks * 10 + days; -1 means out of range
    public static final int[][] gsTable = new int[][]{{3, -1}, {4, 41}, {5, 42}, {6, 43}, {7, 44}, {8, 45}, {9, 46}, {10, 50}, {11, 51}, {12, 52}, {13, 53}, {14, 54}, {15, 55}, {16, 56}, {17, 60}, {18, 61}, {19, 62}, {20, 63}, {21, 64}, {22, 65}, {23, 66}, {24, 70}, {25, 71}, {26, 72}, {27, 73}, {28, 74}, {29, 75}, {30, 76}, {31, 80}, {32, 81}, {33, 82}, {34, 83}, {35, 84}, {36, 85}, {37, 86}, {38, 90}, {39, 91}, {40, 92}, {41, 93}, {42, 94}, {43, 95}, {44, 96}, {45, 100}, {46, 101}, {47, 102}, {48, -1}};

    protected void updateGa(float size) {
        long week = 0L;
        long day = 0L;
        // Unlike the CRL case, the length is passed unscaled, so gsTable's first column is in the
        // displayed millimetres. For example, the key 20 is listed with 63.
        int ga = lookup(size, gsTable);
        // A negative result from lookup means out of range, and both texts become a dash.
        if (ga < 0) {
            this.gaText = this.context.getString(R.string.human_ga) + ": -";
            this.eddText = this.context.getString(R.string.human_edd) + ": -";
        } else {
            // For example, 63 splits into 6 weeks and 3 days, shown as 6w+3d.
            week = (long)(ga / 10);
            day = (long)(ga % 10);
            String gaString = "" + week + "w+" + day + "d";
            long currentTime = (new Date()).getTime();
            // Due date: the remainder of a 40-week term from today
            long eddTime = currentTime + ((40L - week) * 7L - day) * 24L * 60L * 60L * 1000L;
            // For 6w+3d the offset is (40 - 6) * 7 - 3 = 235 days. This is computed in long
            // because the millisecond value exceeds int range.
            Date date = new Date();
            date.setTime(eddTime);
            // The format uses the device's default time zone.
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
        float fGs = this.computeLength();
        // The age and due date are recomputed on every draw from the current length and today's
        // date before any text is written.
        this.updateGa(fGs);
        String sGs = df.format((double)fGs);
        canvas.drawText(this.context.getString(R.string.human_gs1) + ": " + sGs + "mm", (float)this.bounds.x + this.markerSize, (float)this.bounds.y + this.lineHeight, textPaint);
        canvas.drawText(this.gaText, (float)this.bounds.x + this.markerSize, (float)this.bounds.y + 2.0F * this.lineHeight, textPaint);
        canvas.drawText(this.eddText, (float)this.bounds.x + this.markerSize, (float)this.bounds.y + 3.0F * this.lineHeight, textPaint);
    }
}
