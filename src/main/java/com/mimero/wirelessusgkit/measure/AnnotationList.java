/*
 * Groups AnnotateMark items and forwards hit tests, resets, drawing and validity checks to each of
 * them in insertion order, so the whole group acts as one MeasureItem.
 */
package com.mimero.wirelessusgkit.measure;

import android.graphics.Canvas;

import com.mimero.imaging.ImageRenderer;

import java.util.ArrayList;

/**
 * Holds the annotations of a group, the counterpart of MarkerList for type-2 items.
 */
public class AnnotationList extends MeasureItem {

    /**
     * Insertion order is both drawing order and hit-test order, so an earlier annotation is drawn
     * underneath but wins a shared hit.
     */
    protected ArrayList<AnnotateMark> annotations = new ArrayList<AnnotateMark>();

    public void addAnnotation(AnnotateMark annotation) {
        // Null is dropped, but the same annotation can still be added twice.
        if (annotation != null) {
            annotations.add(annotation);
        }
    }

    public void removeAnnotation(AnnotateMark annotation) {
        // Matches by identity, not equals, and removes only the first occurrence.
        for (int i = 0; i < annotations.size(); i++) {
            if (annotations.get(i) == annotation) {
                annotations.remove(i);
                break;
            }
        }
    }

    public void clearAnnotations() {
        annotations.clear();
    }

    public int annotationCount() {
        return annotations.size();
    }

    // the first annotation that reports a hit wins
    @Override
    public MeasureItem hitTest(ImageRenderer.Point pt) {
        for (int i = 0; i < annotations.size(); i++) {
            MeasureItem hit = annotations.get(i).hitTest(pt);
            if (hit != null) {
                return hit;
            }
        }
        return null;
    }

    @Override
    public void reset() {
        for (int i = 0; i < annotations.size(); i++) {
            annotations.get(i).reset();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        for (int i = 0; i < annotations.size(); i++) {
            annotations.get(i).draw(canvas);
        }
    }

    @Override
    public boolean isValid() {
        // An empty group counts as valid, and a single invalid annotation makes the whole group
        // invalid.
        for (int i = 0; i < annotations.size(); i++) {
            if (!annotations.get(i).isValid()) {
                return false;
            }
        }
        return true;
    }
}
