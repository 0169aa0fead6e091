/*
 * Shows a rendered frame as a bitmap with a green dot, optionally mirrored. setData picks a
 * renderer by the mode flag, renders and scales the frame, stores the flip flags and places the
 * dot from the renderer's pixel position for the origin (0,0). onDraw mirrors the whole canvas
 * about the view center before drawing, so the bitmap and the dot flip together.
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

import com.mimero.imaging.ImageRenderer;
import com.mimero.imaging.Frame;

public class USImageView extends View {
    public USImageView(Context context) {
        super(context);
    }

    public USImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public USImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    Bitmap bitmap;
    Matrix matrix;
    ImageRenderer.Point greenPoint;

    boolean flipHorizontal = false;
    boolean flipVertical = false;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (flipVertical)
            canvas.scale(1, -1, getWidth()/2, getHeight()/2);
        if (flipHorizontal)
            canvas.scale(-1, 1, getWidth()/2, getHeight()/2);

        if (bitmap != null)
            canvas.drawBitmap(bitmap, matrix, null);

        Paint p = new Paint();
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.GREEN);

        if (greenPoint != null)
            canvas.drawCircle(greenPoint.x, greenPoint.y, radius, p);
    }

    /**
     * 8 dp converted to pixels; field initializers run after the View constructor, so resources
     * are available here.
     */
    private float radius = TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, 8,
                            getResources().getDisplayMetrics());

    protected void setImage(Bitmap bm, float sX_sY, boolean flipHor, boolean flipVert) {
        bitmap = bm;
        matrix = new Matrix();
        matrix.setScale(sX_sY, sX_sY);
        invalidate();
    }

    public void setData(Frame frame, int bmFlag, boolean flipHor, boolean flipVert) {
        ImageRenderer renderer;
        // 0 selects the general renderer, and any other value selects the other one.
        if (bmFlag == 0){
            renderer = ImageRenderer.forKey("GENERAL_VIEW_DSCOR");
        }else{
            renderer = ImageRenderer.forKey("BM_VIEW_DSCOR");
        }
        setImage(renderer.render(frame), renderer.getScale(), flipHor, flipVert);

        // Set after setImage, which only schedules a redraw, so the new flags are in place when
        // onDraw runs.
        flipHorizontal = flipHor;
        flipVertical = flipVert;

        ImageRenderer.Point f = new ImageRenderer.Point();
        f.x = 0;
        f.y = 0;

        setGreenPoint(renderer.toPixel(f));

    }

    protected void setGreenPoint(ImageRenderer.Point f) {
        greenPoint = f;
        // Changes the caller's point in place: for example, (50,30) with a 16-pixel radius gets x
        // -20, clamped to 40, and y 62.
        greenPoint.x -= 70;
        if (greenPoint.x < 40) greenPoint.x = 40;
        greenPoint.y += radius * 2;
    }
}
