/*
 * Draws a scaled bitmap with a green outline over it that joins four points. pointOne-pointThree
 * and pointTwo-pointFour are straight lines in both modes; the other two sides are straight or are
 * arcs around arcCenter, as chosen by the flag passed to setPointsAndMode. When sizeState is on, a
 * 20-pixel square frames each point. The image and point setters request a redraw, but
 * setArcCenter does not, so a new center shows at the next redraw.
 */
package com.mimero.wirelessusgkit.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.mimero.imaging.ImageRenderer;

public class USColorView extends View {

    public USColorView(Context context) {
        super(context);
    }

    public USColorView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public USColorView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Holds only the scale set in setImage, and onDraw places the bitmap with it.
     */
    Matrix matrix = new Matrix();
    Bitmap bitmap;
    ImageRenderer.Point[] points = new ImageRenderer.Point[4];

    private boolean sizeState = false;
    public void setSizeState(boolean state){
        this.sizeState = state;
    }

    // Arc around center with the radius taken from "one", starting at "one" and sweeping to "two"
    protected void drawArc(ImageRenderer.Point center, ImageRenderer.Point two, ImageRenderer.Point one, Canvas canvas) {
        float dxOne = one.x - center.x;
        float dyOne = one.y - center.y;
        float distOne = (float) Math.sqrt(dxOne * dxOne + dyOne * dyOne);

        float left = center.x - distOne;
        float top = center.y - distOne;
        RectF arcFrame = new RectF(left, top, left + distOne * 2, top + distOne * 2);

        // Angle of one in radians: asin of dy over the radius gives -90 to 90 degrees, and PI
        // minus that when dx is negative covers the left half. With y pointing down, Canvas angles
        // run clockwise, so center (0,0) and one (0,10) give 90 degrees, straight below.
        float sinOne = (float) Math.asin(dyOne / distOne);
        if (dxOne < 0) sinOne = (float) Math.PI - sinOne;

        float degOne = sinOne / (float) Math.PI * 180;

        float dxTwo = two.x - center.x;

        // The angle of two uses distOne as its radius, so two is taken to lie on the same circle
        // as one. For example, two at (-10,0) around center (0,0) gives PI, which is 180 degrees,
        // so the sweep from 90 is +90, clockwise.
        float sinTwo = (float) Math.asin((two.y - center.y) / distOne);
        if (dxTwo < 0) sinTwo = (float) Math.PI - sinTwo;

        float degTwo = sinTwo / (float) Math.PI * 180;

        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setColor(Color.GREEN);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(5);

        // The sweep is the plain difference of the two angles, so its sign depends on which point
        // has the larger angle, and useCenter false draws only the curve.
        canvas.drawArc(arcFrame, degOne, degTwo - degOne, false, p);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (bitmap != null) {
            canvas.drawBitmap(bitmap, matrix, null);
        }

        Paint p = new Paint();
        p.setAntiAlias(true);
        // drawLine strokes with the 5-pixel width under either paint style.
        p.setStyle(Paint.Style.FILL);
        p.setStrokeWidth(5);
        p.setColor(Color.GREEN);

        // Straight mode links pointOne-pointTwo and pointThree-pointFour with straight lines; the
        // other mode uses arcs around arcCenter for those same pairs.
        if (straight) {
            canvas.drawLine(pointOne.x, pointOne.y, pointThree.x, pointThree.y, p);
            canvas.drawLine(pointTwo.x, pointTwo.y, pointFour.x, pointFour.y, p);
            canvas.drawLine(pointOne.x, pointOne.y, pointTwo.x, pointTwo.y, p);
            canvas.drawLine(pointThree.x, pointThree.y, pointFour.x, pointFour.y, p);
        } else {
            canvas.drawLine(pointOne.x, pointOne.y, pointThree.x, pointThree.y, p);
            canvas.drawLine(pointTwo.x, pointTwo.y, pointFour.x, pointFour.y, p);

            // drawArc takes (center, two, one), so here the radius comes from pointTwo and the arc
            // runs from pointTwo to pointOne, and on the next line from pointFour to pointThree.
            drawArc(arcCenter, pointOne, pointTwo, canvas);
            drawArc(arcCenter, pointThree, pointFour, canvas);
        }

        if (sizeState) {
            p.setStrokeWidth(2);

            int size = 20;
            ImageRenderer.Point[] allPoints = new ImageRenderer.Point[4];
            allPoints[0] = pointOne;
            allPoints[1] = pointTwo;
            allPoints[2] = pointThree;
            allPoints[3] = pointFour;

            for (int i = 0; i < 4; i++) {
                // Subtracting size / 2 centers the square on the point: a point at (100,50) gives
                // a square from (90,40) to (110,60).
                ImageRenderer.Point leftTop = new ImageRenderer.Point(allPoints[i].x - size / 2, allPoints[i].y - size / 2);
                ImageRenderer.Point leftBottom = new ImageRenderer.Point(leftTop.x, leftTop.y + size);
                ImageRenderer.Point rightBottom = new ImageRenderer.Point(leftTop.x + size, leftTop.y + size);
                ImageRenderer.Point rightTop = new ImageRenderer.Point(leftTop.x + size, leftTop.y);

                canvas.drawLine(leftTop.x, leftTop.y, leftBottom.x, leftBottom.y, p);
                canvas.drawLine(leftBottom.x, leftBottom.y, rightBottom.x, rightBottom.y, p);
                canvas.drawLine(rightBottom.x, rightBottom.y, rightTop.x, rightTop.y, p);
                canvas.drawLine(rightTop.x, rightTop.y, leftTop.x, leftTop.y, p);
            }
        }
    }

    protected boolean straight;
    protected ImageRenderer.Point pointOne = new ImageRenderer.Point();
    protected ImageRenderer.Point pointTwo = new ImageRenderer.Point();
    protected ImageRenderer.Point pointThree = new ImageRenderer.Point();
    protected ImageRenderer.Point pointFour = new ImageRenderer.Point();
    protected ImageRenderer.Point arcCenter = new ImageRenderer.Point();

    public void setImage(Bitmap bitmap, float xScale, float yScale) {
        this.bitmap = bitmap;
        matrix.setScale(xScale, yScale);
        invalidate();
    }

    /**
     * Defaults to straight mode, so arcCenter is not needed on this path.
     */
    public void setPoints(ImageRenderer.Point pOne, ImageRenderer.Point pTwo, ImageRenderer.Point pThree, ImageRenderer.Point pFour) {
        setPointsAndMode(pOne, pTwo, pThree, pFour, true);
    }

    /**
     * Stores the given point references rather than copies, so later changes to those objects show
     * at the next redraw.
     */
    public void setPointsAndMode(ImageRenderer.Point pOne, ImageRenderer.Point pTwo, ImageRenderer.Point pThree, ImageRenderer.Point pFour, boolean straight) {
        this.straight = straight;
        this.pointOne = pOne;
        this.pointTwo = pTwo;
        this.pointThree = pThree;
        this.pointFour = pFour;
        invalidate();
    }

    public void setArcCenter(ImageRenderer.Point center) {
        arcCenter = center;
    }

}
