/*
 * Circumference measurement built on EllipseMeasure. On each drawResults it computes the
 * circumference and maps it to a gestational age with PointMeasure's nearest-key lookup on
 * weekTable. It also derives an expected delivery date counted from the current day. updateDates
 * stores both results as ready-made label strings, and drawResults paints them, together with the
 * circumference, as three text lines beside the marker image; a translucent green box is drawn
 * underneath when the item is active.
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

public class AcMeasure extends EllipseMeasure {

    // circumference in mm -> gestational age encoded as weeks * 10 + days
    public static final int[][] weekTable = {
            {86, -1},
            {96, 150},
            {104, 160},
            {118, 170},
            {128, 180},
            {139, 190},
            {150, 200},
            {164, 210},
            {174, 220},
            {184, 230},
            {194, 240},
            {208, 250},
            {218, 260},
            {228, 270},
            {238, 280},
            {248, 290},
            {258, 300},
            {268, 310},
            {278, 320},
            {288, 330},
            {298, 340},
            {308, 350},
            {318, 360},
            {328, 370},
            {338, 380},
            {348, 390},
            {358, 400},
            {368, -1}
    };

    /**
     * Rebuilt by updateDates on every drawResults; both stay null until the first draw.
     */
    protected String gaLabel;
    protected String eddLabel;

    protected void updateDates(float ac) {
        int gestationDays = lookup(ac, weekTable);
        String gaStr = "-";
        String eddStr = "-";

        // A negative result means the value is outside the table or nearest an end row; both
        // labels then show "-".
        if (gestationDays < 0) {
            gaLabel = context.getString(R.string.human_ga) + ": " + gaStr;
            eddLabel = context.getString(R.string.human_edd) + ": " + eddStr;
            return;
        }

        // The tens digit and up are weeks and the units digit is days: 215 gives 21 weeks and 5
        // days.
        long weeks = gestationDays / 10;
        long d = gestationDays % 10;

        gaStr = "" + weeks + "w+" + d + "d";


        long curTimeInMillis = (new Date()).getTime();
        // Only whole weeks count, so 21w+5d puts the date (40 − 21) × 7 = 133 days ahead. weeks is
        // long, which keeps the millisecond product in long arithmetic.
        long eddTimeInMillis = curTimeInMillis + ((40 - weeks) * 7 * 24 * 60 * 60 * 1000);
        Date edd = new Date();
        edd.setTime(eddTimeInMillis);
        // Formats with the default locale and time zone.
        SimpleDateFormat sdr=new SimpleDateFormat("yyyy-MM-dd");
        eddStr = sdr.format(edd);

        eddLabel = context.getString(R.string.human_edd) + ": " + eddStr;
        gaLabel = context.getString(R.string.human_ga) + ": " + gaStr;
    }

    @Override
    public void drawResults(Canvas canvas) {
        if (active) {
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x7000FF00);
            canvas.drawRect(bounds.x, bounds.y, bounds.x + bounds.width, bounds.y + bounds.height, paint);
        }

        // The marker image is scaled to a markerSize square on every draw, so bitmap and bounds
        // must both be set before drawing.
        float imgWidth = bitmap.getWidth();
        float imgHeight = bitmap.getHeight();
        Matrix matrix = new Matrix();
        matrix.setScale(markerSize / imgWidth, markerSize / imgHeight);
        Bitmap markBitmap = Bitmap.createBitmap(bitmap, 0, 0, (int) imgWidth, (int) imgHeight, matrix, true);

        canvas.drawBitmap(markBitmap, bounds.x, bounds.y, null);

        Paint measureResultsPaint = new Paint();
        measureResultsPaint.setColor(Color.WHITE);
        measureResultsPaint.setStrokeWidth(2);
        measureResultsPaint.setTextSize(this.textSize);

        DecimalFormat df = new DecimalFormat("##0.0");

        // Recomputed on each draw, so the labels follow every edit of the ellipse.
        float rac = computeCircumference();
        updateDates(rac);
        // The text starts right of the marker, on baselines one, two and three lineHeights below
        // the top of bounds.
        canvas.drawText(context.getString(R.string.human_ac1) + ": " + df.format(rac) + "mm", bounds.x + markerSize, bounds.y + lineHeight, measureResultsPaint);
        canvas.drawText(gaLabel, bounds.x + markerSize, bounds.y + 2*lineHeight, measureResultsPaint);
        canvas.drawText(eddLabel, bounds.x + markerSize, bounds.y + 3*lineHeight, measureResultsPaint);
    }

}
