/*
 * Shows the B image of a B/M display and, once enableDragging is called, turns touches into M-line
 * positions. Each touch event reads the controller from the ConnectionManager singleton and leaves
 * the event unconsumed when the view is not clickable or no controller exists. Otherwise the touch
 * point, flipped vertically when flipVertical is set, is mapped through the "BM_VIEW_DSCOR"
 * renderer, and its rounded x becomes the controller position.
 */
package com.mimero.wirelessusgkit.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.mimero.imaging.ConnectionManager;
import com.mimero.imaging.ImageRenderer;
import com.mimero.imaging.ScanFrame;

/**
 * B image of the B/M display. While it is clickable (live), a touch or drag puts the M-line on the
 * beam under the finger.
 */
public class USBMImageView extends USImageView {

    public USBMImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void enableDragging() {
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ScanFrame controller = ConnectionManager.getInstance((Context) null).getController();
                if (!isClickable() || controller == null) {
                    return false;
                }
                float y = flipVertical ? getHeight() - event.getY() : event.getY();
                ImageRenderer.Point p = ImageRenderer.forKey("BM_VIEW_DSCOR").toCoordinate(new ImageRenderer.Point(event.getX(), y));
                // Adding 0.5 before the int cast rounds non-negative x to the nearest line, so
                // 12.6 gives 13 and 12.4 gives 12.
                controller.setPosition((int) (p.x + 0.5f));
                return true;
            }
        });
    }
}
