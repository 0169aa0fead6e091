/*
 * Draws the pulsed-wave sampling line and gate markers over an image, using the geometry of the
 * renderer registered under the given key. onDraw takes the line position, steering angle and gate
 * depths from the current audio-mode frame's parameters, and setData replaces that frame and can
 * redraw at once. The sample line is split at the gate, short bars mark the gate edges, and a
 * tilted indicator appears when a correction angle is set.
 */
package com.mimero.wirelessusgkit.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.mimero.imaging.ImageRenderer;
import com.mimero.imaging.PwFrame;

public class USPWExLineView extends View {

    protected PwFrame data = null;

    public USPWExLineView(Context context) {
        super(context);
    }

    public USPWExLineView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public USPWExLineView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // 将 src 绕 centerPoint 旋转 angle 度
    private ImageRenderer.Point rotatePoint(ImageRenderer.Point src, float angle, ImageRenderer.Point centerPoint) {
        ImageRenderer.Point tar = new ImageRenderer.Point();
        float x = src.x - centerPoint.x;
        float y = src.y - centerPoint.y;
        float radians = (float) (angle / 180f * Math.PI);
        float rx = (float) (x * Math.cos(radians) - y * Math.sin(radians));
        float ry = (float) (x * Math.sin(radians) + y * Math.cos(radians));
        tar.x = rx + centerPoint.x;
        tar.y = ry + centerPoint.y;
        return tar;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data != null) {
            Paint p = new Paint();
            p.setStyle(Paint.Style.FILL);
            p.setColor(Color.GREEN);
            p.setStrokeWidth(3);

            ImageRenderer renderer = ImageRenderer.forKey("BM_VIEW_DSCOR");
            int cursor = data.params.linePosition;
            int height = data.settings.imaging.sampleCount;
            int correction = data.params.lineAngle;
            int cornerCy = data.params.gateStart;
            int cornerDy = data.params.gateEnd;

            ImageRenderer.Point pa = new ImageRenderer.Point(cursor, 0);
            ImageRenderer.Point pb = new ImageRenderer.Point(cursor, height);
            ImageRenderer.Point pc = new ImageRenderer.Point(cursor, cornerCy);
            ImageRenderer.Point pd = new ImageRenderer.Point(cursor, cornerDy);

            // Line points are converted with the steering angle, so the drawn line follows the
            // steered beam.
            pa = renderer.toPixel(pa, correction);
            pb = renderer.toPixel(pb, correction);
            pc = renderer.toPixel(pc, correction);
            pd = renderer.toPixel(pd, correction);

            // The line runs from depth 0 to the gate start and from the gate end to the last
            // sample, leaving the gate span open.
            canvas.drawLine(pa.x, pa.y, pc.x, pc.y, p);
            canvas.drawLine(pd.x, pd.y, pb.x, pb.y, p);

            // Gate bars span linePosition ±4 samples. After these two steps cursor holds
            // linePosition + 4, which the indicator code relies on.
            cursor -= 4;
            ImageRenderer.Point c = new ImageRenderer.Point(cursor, cornerCy);
            ImageRenderer.Point d = new ImageRenderer.Point(cursor, cornerDy);
            cursor += 8;
            ImageRenderer.Point a = new ImageRenderer.Point(cursor, cornerCy);
            ImageRenderer.Point b = new ImageRenderer.Point(cursor, cornerDy);

            // The bar ends are converted unsteered and then rotated about the top of the line by
            // the same angle, so the bars stay square to the steered line.
            c = renderer.toPixel(c, 0);
            d = renderer.toPixel(d, 0);
            a = renderer.toPixel(a, 0);
            b = renderer.toPixel(b, 0);


            c = rotatePoint(c, correction, pa);
            d = rotatePoint(d, correction, pa);
            a = rotatePoint(a, correction, pa);
            b = rotatePoint(b, correction, pa);

            canvas.drawLine(c.x, c.y, a.x, a.y, p);
            canvas.drawLine(d.x, d.y, b.x, b.y, p);

            //指示线
            int angle = data.params.correctionAngle;//校正角度
            if (angle != 0) {
                // cursor - 4 puts e back on linePosition, at the middle of the gate; f and g lie
                // 32 samples above and below it.
                ImageRenderer.Point e = new ImageRenderer.Point(cursor-4, (cornerCy+cornerDy)/2f);
                ImageRenderer.Point f = new ImageRenderer.Point(e.x, e.y-32);
                ImageRenderer.Point g = new ImageRenderer.Point(e.x, e.y+32);

                e = renderer.toPixel(e, correction);
                f = renderer.toPixel(f, correction);
                g = renderer.toPixel(g, correction);

                // Tilting the 64-sample segment about the gate centre by the correction angle
                // shows the direction used for angle correction.
                f = rotatePoint(f, angle, e);
                g = rotatePoint(g, angle, e);
                canvas.drawLine(f.x, f.y, g.x, g.y, p);

            }
        }
    }

    /**
     * With autoUpdate false, the new frame appears only on the next invalidate from elsewhere.
     */
    public void setData(PwFrame newData, boolean autoUpdate) {
        this.data = newData;
        if (autoUpdate) this.invalidate();
    }
}
