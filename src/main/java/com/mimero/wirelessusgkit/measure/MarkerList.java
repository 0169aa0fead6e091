/*
 * Groups measures and hands out up to four small ids, 0 to 3; each child receives one as its index
 * when added. draw stacks the children's labels down from one shared static box. hitTest returns
 * the first child in list order that reports a hit, and reset, isValid and findLastFinished walk
 * the same list. The id pool is a stack in freeIds: allocateId pops from the top and releaseId
 * pushes back, and removeChild and clearChildren return ids to it.
 */
package com.mimero.wirelessusgkit.measure;

import android.graphics.Canvas;

import com.mimero.imaging.ImageRenderer;

import java.util.ArrayList;

public class MarkerList extends PointMeasure {
    protected ArrayList<PointMeasure> children;
    /**
     * freeIds[0..freeCount) holds the ids still free, each at most once.
     */
    protected int[] freeIds = { 0, 1, 2, 3};
    protected int   freeCount = 4;
    
    static protected Bounds labelBounds = new Bounds(0,0,0,0);
    
    public MarkerList() {       
    }
    
    /**
     * Pops from the top: a fresh list gives 3, then 2, 1 and 0, and -1 once all four are out.
     */
    public int allocateId() {
        if (freeCount > 0) {
            freeCount--;
            return freeIds[freeCount];
        }
        return -1;
    }
    
    public void releaseId(int i) {
        
        // Ids outside 0-3 and ids already free are ignored. The four ids are distinct, so an id
        // not found in the free part means freeCount is at most 3, and the write below stays
        // inside the array.
        if (i < 0 || i > 3) return;
        
        if (freeCount > 0) {
            for (int j  = 0; j < freeCount; j++) {
                if (i == freeIds[j]) return;
            }
        }
        
        freeIds[freeCount] = i;
        freeCount++;
    }
    
    public void addChild(PointMeasure child) {
        if (children == null) {
            children = new ArrayList<PointMeasure>();
        }
 
        if (child != null) {
            // A fifth child is still added, with index -1 from the empty pool.
            child.setIndex(allocateId());    
            children.add(child);
        }
    }
    
    public void removeChild(PointMeasure child) {
        if (child == null) return;
        if (children == null) return;

        for (int i = 0; i < children.size(); i++) {
            PointMeasure item = children.get(i);
            // Matched by identity, not equals; only the first match is removed and has its id
            // released.
            if (item == child) {
                releaseId(child.getIndex());
                children.remove(i);
                break;
            }
        }
    }
    
    public void clearChildren() {   
        if (children != null) {
            children.clear();
            // Restores the pool to 0-3 in order, so the next allocateId returns 3 again. Nothing
            // is reset if the list was never created.
            freeCount = 4;
            for (int i = 0; i < freeIds.length; i++) {
                freeIds[i] = i;
            }
        }
    }
    
    public int childCount() {
        if (children != null) { 
            return children.size(); 
        }
        
        return 0;
    }
    
    public static void setLabelBounds(Bounds b) {
        labelBounds = b;
    }
    
    @Override
    public void draw(Canvas canvas) {     
        if (children != null) {
            // All children share one static bounds box, so changing it through setLabelBounds moves
            // the labels of every group.
            PointMeasure.Bounds bounds = labelBounds;
            float stepY = labelBounds.height;
            
            for (int i = 0 ; i < children.size(); i++) {
                PointMeasure m = children.get(i);                       
                // Child i is drawn i box heights lower: with a box height of 40 the third child's
                // label starts 80 below the first.
                m.setBounds( bounds.translate(0, stepY * i) );
                m.draw (canvas);        
            }
        }
    }
    
    @Override
    public MeasureItem hitTest(ImageRenderer.Point point) {      
        PointMeasure hitObject = null;
        
        if (children != null) {
            // Stops at the first hit, so children after it are not tested and keep the active and
            // selected state they had before.
            for (int i = 0 ; i < children.size();  i ++) {                
                PointMeasure child = children.get(i);
                hitObject = (PointMeasure) child.hitTest(point);               
                                          
                if (hitObject != null) {                   
                    return hitObject;
                }      
            }
        }
        
        return hitObject;
    }

    @Override
    public void reset() {
        if (children != null) {
            for (int i = 0 ; i < children.size();  i ++) {
                PointMeasure child = children.get(i);
                child.reset();
            }
        }
    }
    
    @Override
    public boolean isValid() {
        
        // An empty or never-created list counts as valid.
        if (children != null) {
            for (int i = 0 ; i < children.size();  i ++) {
                PointMeasure child = children.get(i);
                if (child.isValid() == false) {
                    return false;
                }
            }
        }
        
        return true;
    }

  
    public PointMeasure findLastFinished() {
        PointMeasure found = null;
        
        if (children != null) {
            // found is overwritten on each match, so the last finished child in list order wins;
            // the result is null if none is finished.
            for (int i = 0 ; i < children.size();  i ++) {
                PointMeasure child = children.get(i);
                if (child.isFinished()) {
                    found = child;
                }
            }
        }
        
        return found;
    }
}
