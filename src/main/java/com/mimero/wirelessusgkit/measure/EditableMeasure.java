package com.mimero.wirelessusgkit.measure;

import com.mimero.imaging.ImageRenderer;

import java.util.ArrayList;

/**
 * A measurement drawn free-hand: the viewers feed it touch points and close it when the finger
 * lifts.
 */
public interface EditableMeasure {
    ArrayList<ImageRenderer.Point> getPoints();
    PointMeasure.Bounds getBounds();
    boolean isComplete();
    /**
     * TraceMeasure ignores any points added after this call.
     */
    void complete();
}
