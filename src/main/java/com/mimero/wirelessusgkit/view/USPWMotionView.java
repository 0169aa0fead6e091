package com.mimero.wirelessusgkit.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.mimero.imaging.AudioFrame;
import com.mimero.imaging.ColorSource;

/**
 * Same spectrum view as USPWExMotionView, with velocity and time scales, but it takes its data from
 * an AudioFrame: the spectrum history is params.samples (128 bins per line) and the PRF is
 * params.sampleRate.
 */
public class USPWMotionView extends View {
    protected AudioFrame data = null;
    private float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics());
    protected float velocityScale;

    // baseline position in quarters of the view height
    private int baseLineIndex = 2;

    public USPWMotionView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    // one column per line (oldest left), bin 0 on the baseline row, negative bins wrapped below
    private Bitmap getSpectrumBitmap() {
        byte[] lines = data.params.samples;
        // One column per 128-byte line. For example, 25600 bytes give 200 columns.
        int width = lines.length / 128;
        // The row that holds bin 0. For example, index 2 gives row 64 and index 1 gives row 32.
        int base = baseLineIndex * 128 / 4;
        int[] colors = new int[width * 128];
        for (int y = 0; y < 128; y++) {
            // & 127 wraps negative results. With base 64, rows 0..64 show bins 64..0 and rows
            // 65..127 show bins 127..65.
            int bin = (base - y) & 127;
            for (int x = 0; x < width; x++) {
                int v = lines[x * 128 + bin] & 0xff;
                // An opaque grey pixel whose brightness is the bin value.
                colors[y * width + x] = 0xff000000 | (v << 16) | (v << 8) | v;
            }
        }
        // A new bitmap is built on every draw.
        return Bitmap.createBitmap(colors, width, 128, Bitmap.Config.ARGB_8888);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) {
            return;
        }
        // 160 pixels on the right are kept for the velocity scale
        int width = getWidth() - 160;
        int height = getHeight();
        Bitmap bm = getSpectrumBitmap();
        Matrix matrix = new Matrix();
        // Stretches the 128-row bitmap over the full height and the spectrum width.
        matrix.setScale(width / (float) bm.getWidth(), height / (float) bm.getHeight());
        canvas.drawBitmap(bm, matrix, null);

        Paint p = new Paint();
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.WHITE);
        p.setStrokeWidth(2);
        p.setTextSize(textSize);
        float y2 = height * baseLineIndex / 4f;
        // The baseline runs 40 px into the scale area.
        canvas.drawLine(0, y2, width + 40, y2, p);
        canvas.drawText("cm/s", width + 50, y2, p);

        // pixels per cm/s; the velocity range spans half the height
        float vscale = height / 2f / velocityScale;
        float a[] = new float[]{2f, 4f, 10f, 20f, 50f, 100f, 200f};
        float b[] = new float[]{1f, 2f, 5f, 10f, 10f, 20f, 50f};
        float delta = 10, delta2 = 5;
        // the smallest major step giving at most three labels above the baseline
        for (int i = 0; i < a.length; i++) {
            delta = a[i];
            if ((velocityScale / delta) <= 3) {
                delta2 = b[i];
                break;
            }
        }
        float x2 = width + 30f;
        // cm/s shown above (vy1) and below (vy2) the baseline. At index 2 each is velocityScale,
        // and at index 1 they are 0.5 and 1.5 times it.
        float vy1 = velocityScale * (baseLineIndex / 4f) * 2;
        float vy2 = velocityScale * (1 - baseLineIndex / 4f) * 2;
        for (int i = 1; i <= (int) (vy1 / delta2); i++) {
            canvas.drawLine(x2 - 5, y2 - i * delta2 * vscale, x2 + 5, y2 - i * delta2 * vscale, p);
        }
        // The lower loops use <, so they stop one step before the count the upper loops reach.
        for (int i = 1; i < (int) (vy2 / delta2); i++) {
            canvas.drawLine(x2 - 5, y2 + i * delta2 * vscale, x2 + 5, y2 + i * delta2 * vscale, p);
        }
        for (int i = 1; i <= (int) (vy1 / delta); i++) {
            canvas.drawLine(x2 - 10, y2 - i * delta * vscale, x2 + 10, y2 - i * delta * vscale, p);
            canvas.drawText((int) (i * delta) + "", x2 + 30, y2 - i * delta * vscale, p);
        }
        for (int i = 1; i < (int) (vy2 / delta); i++) {
            canvas.drawLine(x2 - 10, y2 + i * delta * vscale, x2 + 10, y2 + i * delta * vscale, p);
            canvas.drawText((int) (-i * delta) + "", x2 + 30, y2 + i * delta * vscale, p);
        }

        // time axis: a tick every 0.2 s (0.2 x lineRate lines), every fifth one longer
        float hscale = width / (float) bm.getWidth();
        // Columns per 0.2 s. For example, lineRate 100 gives a tick every 20 columns, counted from
        // the newest column on the right.
        float step = 0.2f * data.params.lineRate;
        canvas.drawLine(0, height, width, height, p);
        for (int i = 0; i < bm.getWidth() / step; i++) {
            float x1 = width - i * step * hscale;
            canvas.drawLine(x1, height, x1, height - (i % 5 == 0 ? 20 : 10), p);
        }
    }

    public void setData(AudioFrame newData, boolean autoUpdate) {
        this.data = newData;
        // Doppler maximum velocity c x PRF / (4 f0 cos(theta)), c = 154000 cm/s, f0 in MHz
        float frequency = ((ColorSource) newData.settings).pwParams.gainStep;
        // For example, sampleRate 4000, 5 MHz and angle 0 give 30.8 cm/s, and 60 degrees doubles
        // it. Near 90 degrees cos is near zero and the scale becomes very large.
        velocityScale = 154000.0f * newData.params.sampleRate
                / (4.0f * (frequency * 1e6f) * (float) Math.cos((float) (newData.params.correctionAngle / 180f * Math.PI)));
        // With autoUpdate false, the redraw is left to the caller.
        if (autoUpdate) this.invalidate();
    }

    public void setBaseLineIndex(int newBaseLineIndex) {
        // index 0 is moved to 1 so the baseline never sits on the top edge
        if (newBaseLineIndex == 0) newBaseLineIndex = 1;
        // Values other than 0 are stored as given.
        baseLineIndex = newBaseLineIndex;
    }

    public int getBaseLineIndex() {
        return baseLineIndex;
    }
}
