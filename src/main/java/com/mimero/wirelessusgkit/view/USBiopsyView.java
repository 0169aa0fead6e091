package com.mimero.wirelessusgkit.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.mimero.imaging.Frame;
import com.mimero.imaging.ImageRenderer;

/**
 * Needle guide drawn over the image. Guide type 1 (in-plane) is a line that crosses the image centre
 * line at position mm deep, at angle degrees to the probe face; type 2 (out-of-plane) is a target
 * circle at positionX (from the centre line) and positionY (deep), with radius, all in mm. The
 * values are static, so the general and enhance viewers share one guide.
 */
public class USBiopsyView extends View {
    /**
     * Depth is in mm and the angle is in whole degrees.
     */
    public static class LinearGuide {
        public float position = 20;
        public int angle = 45;
    }

    public static class ConvexGuide {
        public float positionX = 0;
        public float positionY = 20;
        public float radius = 5;
    }

    // 0 none, 1 in-plane line, 2 out-of-plane circle
    public static int guideType = 0;
    public static LinearGuide linearGuide = new LinearGuide();
    public static ConvexGuide convexGuide = new ConvexGuide();

    private boolean mirrored = false;
    private boolean reverted = false;
    private boolean enhance = false;
    private ImageRenderer.Point origin;
    private float mmPerPx = 0;

    public USBiopsyView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Takes the image geometry (origin and mm per pixel) the frame was just rendered with.
     */
    public void update(Frame frame) {
        // The geometry always comes from the general renderer, whichever frame is passed.
        ImageRenderer renderer = ImageRenderer.forKey("GENERAL_VIEW_DSCOR");
        origin = renderer.getOrigin();
        // Millimetres per pixel. The guide is drawn only while this is above 0.
        mmPerPx = renderer.getDepthScale();
        invalidate();
    }

    /**
     * 0/1 move up/down, 2/3 decrease/increase the angle (line) or the radius (circle), 4/5 move
     * the circle right/left. Steps are 0.5 mm and 1 degree.
     */
    public void adjust(int code) {
        if (guideType == 1) {
            // Depth never goes below 0. For example, 0.5 steps down to 0, and at 0.2 a further
            // step is refused.
            if (code == 0 && linearGuide.position >= 0.5f) linearGuide.position -= 0.5f;
            else if (code == 1) linearGuide.position += 0.5f;
            else if (code == 2 && linearGuide.angle > 5) linearGuide.angle -= 1;
            else if (code == 3 && linearGuide.angle < 85) linearGuide.angle += 1;
        } else if (guideType == 2) {
            // The radius steps down only while above 1, so from 1.5 it stops at 1. positionX has
            // no limit either way.
            if (code == 0 && convexGuide.positionY >= 0.5f) convexGuide.positionY -= 0.5f;
            else if (code == 1) convexGuide.positionY += 0.5f;
            else if (code == 2 && convexGuide.radius > 1) convexGuide.radius -= 0.5f;
            else if (code == 3) convexGuide.radius += 0.5f;
            else if (code == 4) convexGuide.positionX += 0.5f;
            else if (code == 5) convexGuide.positionX -= 0.5f;
        }
        // Redraws even when the code was ignored or out of range.
        invalidate();
    }

    public void setBiopsy(int mode) {
        guideType = mode;
        invalidate();
    }

    // left-right mirror of the guide
    public void setBiopsyR(boolean right) {
        mirrored = right;
        invalidate();
    }

    // up-down mirror, as the image when the probe is reverted
    public void setRevert(boolean revert) {
        reverted = revert;
        invalidate();
    }

    public void setBiopsyEnhance(boolean on) {
        enhance = on;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn before the first update(), or with guide type 0.
        if (guideType == 0 || origin == null || mmPerPx <= 0) {
            return;
        }
        // The up-down flip is about the view centre. The mirror below is about the image centre
        // line, so the guide stays anchored on that line.
        if (reverted)
            canvas.scale(1, -1, getWidth() / 2, getHeight() / 2);
        if (mirrored)
            canvas.scale(-1, 1, origin.x, getHeight() / 2);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.STROKE);
        // the guide is drawn solid while needle enhancement is on
        p.setColor(enhance ? Color.YELLOW : Color.GREEN);
        p.setStrokeWidth(3);
        if (!enhance)
            p.setPathEffect(new DashPathEffect(new float[]{12, 8}, 0));
        if (guideType == 1) {
            // Depth in pixels from the top of the view. For example, 20 mm at 0.1 mm/px is 200 px.
            float cy = linearGuide.position / mmPerPx;
            // the line falls from left to right at the guide angle
            double slope = Math.tan(Math.toRadians(linearGuide.angle));
            // The line passes through (origin.x, cy). For example, at 45 degrees the slope is 1,
            // so with origin.x 300 and cy 200, y0 is -100. The angle limit of 85 keeps tan finite
            // (about 11.4).
            float y0 = (float) (cy - origin.x * slope);
            float y1 = (float) (cy + (getWidth() - origin.x) * slope);
            canvas.drawLine(0, y0, getWidth(), y1, p);
        } else {
            float cx = origin.x + convexGuide.positionX / mmPerPx;
            float cy = convexGuide.positionY / mmPerPx;
            canvas.drawCircle(cx, cy, convexGuide.radius / mmPerPx, p);
            // A 20 px cross marks the circle centre.
            canvas.drawLine(cx - 10, cy, cx + 10, cy, p);
            canvas.drawLine(cx, cy - 10, cx, cy + 10, p);
        }
    }
}
