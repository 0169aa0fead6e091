/*
 * Draws a CRL length label with the gestational age and due date read from crlTable. drawLabel
 * takes the length from computeLength, passes it to updateGa, and prints the length in millimetres
 * plus the gaText and eddText that updateGa stores. Unlike the BPD and FL tables, crlTable carries
 * days as well as weeks, so the due-date offset also subtracts the days.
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

public class CrlMeasure extends DistanceMeasurement {
    protected String gaText;
    protected String eddText;
    // Gestational age values are encoded as weeks * 10 + days; -1 means out of range
    public static final int[][] crlTable = new int[][]{{50, -1}, {55, 62}, {60, 63}, {65, 64}, {75, 65}, {80, 66}, {90, 70}, {95, 71}, {100, 72}, {110, 73}, {120, 74}, {130, 75}, {140, 76}, {150, 80}, {160, 81}, {170, 82}, {180, 83}, {190, 84}, {200, 85}, {210, 86}, {220, 90}, {230, 91}, {240, 92}, {250, 93}, {260, 94}, {280, 95}, {290, 96}, {300, 100}, {320, 101}, {330, 102}, {340, 103}, {360, 104}, {370, 105}, {390, 106}, {400, 110}, {420, 111}, {430, 112}, {450, 113}, {460, 114}, {480, 115}, {500, 116}, {510, 120}, {530, 121}, {550, 122}, {570, 123}, {590, 124}, {610, 125}, {630, 126}, {640, 130}, {660, 131}, {680, 132}, {700, 133}, {720, 134}, {740, 135}, {760, 136}, {780, 140}, {800, -1}};

    protected void updateGa(float size) {
        long week = 0L;
        long day = 0L;
        // The length is multiplied by ten first, so crlTable's first column is in tenths of the
        // displayed millimetres. For example, a 45.0 mm reading is looked up as 450, the key
        // listed with 113.
        int ga = lookup(size * 10.0F, crlTable);
        // A negative lookup result sets both texts to a dash.
        if (ga < 0) {
            this.gaText = this.context.getString(R.string.human_ga) + ": -";
            this.eddText = this.context.getString(R.string.human_edd) + ": -";
        } else {
            // For example, 113 splits into 11 weeks and 3 days, shown as 11w+3d.
            week = (long)(ga / 10);
            day = (long)(ga % 10);
            String gaString = "" + week + "w+" + day + "d";
            long currentTime = (new Date()).getTime();
            // Due date: the remainder of a 40-week term from today
            long eddTime = currentTime + ((40L - week) * 7L - day) * 24L * 60L * 60L * 1000L;
            // For 11w+3d the offset is (40 - 11) * 7 - 3 = 200 days. The arithmetic stays in long,
            // which matters because 200 days is about 1.7e10 ms, past int range.
            Date date = new Date();
            date.setTime(eddTime);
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
        float fDist = this.computeLength();
        this.updateGa(fDist);
        String sDist = df.format((double)fDist);
        // The text rows sit one, two and three lineHeights below the top of bounds, each starting
        // markerSize to the right of the scaled icon.
        canvas.drawText(this.context.getString(R.string.human_crl1) + ": " + sDist + "mm", (float)this.bounds.x + this.markerSize, (float)this.bounds.y + this.lineHeight, textPaint);
        canvas.drawText(this.gaText, (float)this.bounds.x + this.markerSize, (float)this.bounds.y + 2.0F * this.lineHeight, textPaint);
        canvas.drawText(this.eddText, (float)this.bounds.x + this.markerSize, (float)this.bounds.y + 3.0F * this.lineHeight, textPaint);
    }
}
