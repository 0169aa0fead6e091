/*
 * Renders a pulsed-wave Doppler spectrum with a velocity scale on the right and a time scale along
 * the bottom. setData stores the frame and derives velocityScale, the velocity in cm/s at half the
 * display height, from the frame's PRF, transmit frequency and correction angle. onDraw stretches
 * the spectrum bitmap for the current baseline into all but 160 px of the width, then draws the
 * baseline, the velocity ticks and labels, and the time ticks. baseLineIndex places the
 * zero-velocity line in quarters of the height and also selects which spectrum bitmap is fetched.
 */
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

import com.mimero.imaging.PwFrame;

/**
 * USPWExMotionView继承自View，负责绘制带有速度和时间标尺的PW视图。
 * 使用 setData 设置数据后，可直接调用该控件的invalidate刷新界面
 */
public class USPWExMotionView extends View {
    protected PwFrame data = null;
    /**
     * 16sp converted to pixels with the display metrics in effect when the view is built.
     */
    private float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics());
    /**
     * Velocity in cm/s that maps to half the view height; the full height covers twice this value.
     */
    protected float velocityScale;

    /*
    基线位置编号，以控件高度的四分之一为单位
     */
    private int baseLineIndex = 2;

    public USPWExMotionView(Context context) {
        super(context);
    }

    public USPWExMotionView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public USPWExMotionView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data != null) {
            int width = getWidth() - 160;   //预留标尺位置
            int height = getHeight();


            // The bitmap is requested for the current baseline, so the spectrum and the drawn
            // baseline share the same zero position.
            Bitmap bm = data.params.getSpectrumBitmap(baseLineIndex);
            int[] pixels = new int[bm.getWidth() * bm.getHeight()];
            bm.getPixels(pixels, 0, bm.getWidth(), 0, 0, bm.getWidth(), bm.getHeight());
            int ow = bm.getWidth();
            int oh = bm.getHeight();
            Matrix matrix = new Matrix();
            matrix.setScale(width / (float) ow, height / (float) oh);
            canvas.drawBitmap(bm, matrix, null);

            //速度和时间标尺的绘制
            float y = (float) (height * baseLineIndex / 4.0);
            float x = width;
            Paint p = new Paint();
            p.setStyle(Paint.Style.FILL);
            p.setColor(Color.WHITE);
            p.setStrokeWidth(2);
            p.setTextSize(textSize);

            canvas.drawLine(0, (float) (height * baseLineIndex / 4.0), width + 40, (float) (height * baseLineIndex / 4.0), p);
            canvas.drawText("cm/s", x + 50, y, p);

            // Pixels per cm/s. For example, a 400 px tall view with a velocityScale of 30.8 gives
            // about 6.5 px per cm/s.
            float vscale = height / 2f / velocityScale;
            float delta = 10;
            float delta2 = 5;

            float a[] = new float[]{2f, 4f, 10f, 20f, 50f, 100f, 200f};
            float b[] = new float[]{1f, 2f, 5f, 10f, 10f, 20f, 50f};
            // Picks the first major step that gives at most three labelled ticks per half height.
            // For velocityScale 30.8, steps 2, 4 and 10 give ratios above 3, so 20 is chosen with
            // minor ticks every 10. If no step fits, delta ends at 200 and delta2 stays at 5.
            for (int i = 0; i < a.length; i++) {
                delta = a[i];
                if ((velocityScale / delta) <= 3) {
                    delta2 = b[i];
                    break;
                }
            }

            float x2 = x + 30f;
            float y2 = (float) (height * baseLineIndex / 4.0);
            // Velocity ranges above and below the baseline; with baseLineIndex 2, each equals
            // velocityScale.
            float vy1 = velocityScale * (baseLineIndex / (float) 4) * 2;
            float vy2 = velocityScale * (1 - baseLineIndex / (float) 4) * 2;
            for (int i = 1; i <= (int) (vy1 / delta2); i++) {
                canvas.drawLine(x2 - 5, y2 - i * delta2 * vscale, x2 + 5, y2 - i * delta2 * vscale, p);
            }
            for (int i = 1; i < (int) (vy2 / delta2); i++) {
                canvas.drawLine(x2 - 5, y2 + i * delta2 * vscale, x2 + 5, y2 + i * delta2 * vscale, p);
            }
            for (int i = 1; i <= (int) (vy1 / delta); i++) {
                canvas.drawLine(x2 - 10, y2 - i * delta * vscale, x2 + 10, y2 - i * delta * vscale, p);
                // Labels above the baseline are positive and those below are negative, each placed
                // level with its major tick.
                canvas.drawText((int) (i * delta) + "", x2 + 30, y2 - i * delta * vscale, p);
            }
            for (int i = 1; i < (int) (vy2 / delta); i++) {
                canvas.drawLine(x2 - 10, y2 + i * delta * vscale, x2 + 10, y2 + i * delta * vscale, p);
                canvas.drawText((int) (-i * delta) + "", x2 + 30, y2 + i * delta * vscale, p);
            }

            x = width;
            float hscale = (float) x / (float) bm.getWidth();  //宽度比例
            delta = 0.2f;
            // Time ticks are 0.2 × lineRate bitmap columns apart, so every fifth, taller tick is
            // lineRate columns apart.
            delta = delta * data.params.lineRate;
            float w = bm.getWidth() / delta;

            canvas.drawLine(0, height, width, height, p);
            // Ticks run leftward from the right edge of the image area, and the tick at i = 0 is a
            // tall one.
            for (int i = 0; i < w; i++) {
                float x1 = width - i * delta * hscale;
                float y1 = height;
                float x3 = x1;
                float y3 = y1 - 10;
                if (i % 5 == 0) {
                    y3 = y1 - 20;
                }

                canvas.drawLine(x1, y1, x3, y3, p);

            }

        }
    }

    public void setData(PwFrame newData, boolean autoUpdate) {
        this.data = newData;
        // Doppler velocity limit: 154000 cm/s × PRF / (4 × frequency × cos(angle)), with frequency
        // given in MHz. For example, a PRF of 4000, 5 MHz and 0 degrees give 30.8 cm/s.
        velocityScale = 154000.0f * newData.params.prf
                / (4.0f * (newData.params.frequency * 1e6f) * (float) Math.cos((float) (newData.params.correctionAngle / 180f * Math.PI)));
        if (autoUpdate) this.invalidate();
    }

    public void setBaseLineIndex(int newBaseLineIndex) {
        // Zero is raised to 1; any other value is stored as given.
        if (newBaseLineIndex == 0) newBaseLineIndex = 1;
        baseLineIndex = newBaseLineIndex;
    }

    public int getBaseLineIndex() {
        return baseLineIndex;
    }

}
