/*
 * Container that sorts measurement items by their getType code: 2 goes to annotations and 1 to
 * markers, and add and remove ignore any other code. draw paints markers first, so annotations
 * appear on top, while hitTest asks annotations first, matching what the user sees.
 * hasFinishedMarker and getFinishedMarker let callers find a marker that reports itself finished.
 */
package com.mimero.wirelessusgkit.measure;

import android.graphics.Canvas;

import com.mimero.imaging.ImageRenderer;

public class MeasureGroup extends MeasureItem {

    protected MarkerList markers = new MarkerList();
    protected AnnotationList annotations = new AnnotationList();

    public boolean hasFinishedMarker = false;

    // annotations are hit-tested before markers
    @Override
    public MeasureItem hitTest (ImageRenderer.Point pt) {
        MeasureItem retItem = annotations.hitTest(pt);
        if (retItem != null) {
            return retItem;
        }
        retItem = markers.hitTest(pt);
        return retItem;
    }

    @Override
    public void reset () {
        markers.reset();
        annotations.reset();
    }

    public void add (MeasureItem item) {
        // The casts depend on the type codes: a type-2 item must be an AnnotateMark and a type-1
        // item a PointMeasure, otherwise a ClassCastException is thrown.
        if(item.getType() == 2) {
            annotations.addAnnotation((AnnotateMark) item);
        } else if (item.getType() == 1) {
            if (((PointMeasure)item).isFinished()) {
                // Becomes true once any finished marker is added; nothing in this class sets it
                // back to false.
                hasFinishedMarker = true;
            }
            markers.addChild((PointMeasure) item);
        }
    }

    public void remove (MeasureItem item) {
        if(item.getType() == 2)
            annotations.removeAnnotation((AnnotateMark) item);
        else if(item.getType() == 1)
            markers.removeChild((PointMeasure) item);
    }

    public void clear () {
        markers.clearChildren();
        annotations.clearAnnotations();
    }

    /**
     * Any code other than 1 or 2, such as 0, returns the total of both lists.
     */
    public int countByType (int type) {
        if (type == 2)
            return annotations.annotationCount();
        if (type == 1)
            return markers.childCount();

        return annotations.annotationCount() + markers.childCount();
    }

    @Override
    public void draw (Canvas canvas) {
        markers.draw(canvas);
        annotations.draw(canvas);
    }

    @Override
    public boolean isValid () {
        // The group is valid only when both lists report valid.
        if (!markers.isValid()) return false;
        if (!annotations.isValid()) return false;


        return true;
    }

    public PointMeasure getFinishedMarker () { return markers.findLastFinished(); }

}
