/*
 * Draws the pulsed-wave sampling line and gate markers for audio-mode frames, using the geometry
 * of the renderer registered under the given key. onDraw reads the line position, steering angle,
 * gate start and end, and correction angle from the frame's parameters. The steered line is split
 * at the gate, short bars mark the gate edges, and a tilted indicator line appears when a
 * correction angle is set. setData swaps the frame and can redraw at once.
 */
package com.mimero.wirelessusgkit.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.mimero.imaging.AudioFrame;
import com.mimero.imaging.ImageRenderer;

public class USPWLineView extends View {

    protected AudioFrame data = null;

    public USPWLineView(Context context) {
        super(context);
    }

    public USPWLineView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public USPWLineView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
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

            // Converting with the steering angle makes the drawn line follow the steered beam
            // direction.
            pa = renderer.toPixel(pa, correction);
            pb = renderer.toPixel(pb, correction);
            pc = renderer.toPixel(pc, correction);
            pd = renderer.toPixel(pd, correction);

            // Two segments leave the gate span between gateStart and gateEnd undrawn.
            canvas.drawLine(pa.x, pa.y, pc.x, pc.y, p);
            canvas.drawLine(pd.x, pd.y, pb.x, pb.y, p);

            // Bar ends sit at linePosition ±4 samples; cursor is left at linePosition + 4 for the
            // indicator below.
            cursor -= 4;
            ImageRenderer.Point c = new ImageRenderer.Point(cursor, cornerCy);
            ImageRenderer.Point d = new ImageRenderer.Point(cursor, cornerDy);
            cursor += 8;
            ImageRenderer.Point a = new ImageRenderer.Point(cursor, cornerCy);
            ImageRenderer.Point b = new ImageRenderer.Point(cursor, cornerDy);

            // Converted without steering and then rotated about the line's top point by the
            // steering angle, so the bars stay perpendicular to the steered line.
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
                // cursor - 4 equals linePosition, so e is the gate centre; f and g lie 32 samples
                // either side of it.
                ImageRenderer.Point e = new ImageRenderer.Point(cursor-4, (cornerCy+cornerDy)/2f);
                ImageRenderer.Point f = new ImageRenderer.Point(e.x, e.y-32);
                ImageRenderer.Point g = new ImageRenderer.Point(e.x, e.y+32);

                e = renderer.toPixel(e, correction);
                f = renderer.toPixel(f, correction);
                g = renderer.toPixel(g, correction);

                // Rotating about the gate centre by the correction angle tilts the indicator while
                // keeping it centred on the gate.
                f = rotatePoint(f, angle, e);
                g = rotatePoint(g, angle, e);
                canvas.drawLine(f.x, f.y, g.x, g.y, p);
            }
        }
    }

    /**
     * When autoUpdate is false, the caller must invalidate the view for the new frame to show.
     */
    public void setData(AudioFrame newData, boolean autoUpdate) {
        this.data = newData;
        if (autoUpdate) this.invalidate();
    }
}
