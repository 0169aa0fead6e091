// Stands in for the support library's RenderScript runtime (android.support.v8.renderscript), which no
// reachable registry serves: an allocation is a Java array (byte[] for 8-bit, int[] for 32-bit and
// bitmap cells as ARGB colour ints, float[] and double[]) with real copies.
package android.support.v8.renderscript;

import android.graphics.Bitmap;

/**
 * Keeps the cells in a plain Java array chosen by element kind. The copy methods use
 * System.arraycopy and skip the library's checks of element type and size, so a mismatch throws an
 * array exception here rather than the library's RenderScript argument exception.
 */
public class Allocation {
    private final Type type;
    final Object data;

    private Allocation(Type type) {
        this.type = type;
        int n = type.getCount() * type.getElement().vectorSize;
        switch (type.getElement().kind) {
            case Element.BYTE: case Element.UBYTE: data = new byte[n]; break;
            case Element.FLOAT: data = new float[n]; break;
            case Element.DOUBLE: data = new double[n]; break;
            default: data = new int[n]; break;
        }
    }

    public static Allocation createTyped(RenderScript rs, Type type) {
        return new Allocation(type);
    }

    public static Allocation createSized(RenderScript rs, Element e, int count) {
        return new Allocation(Type.createX(rs, e, count));
    }

    public static Allocation createFromBitmap(RenderScript rs, Bitmap b) {
        // Stores one int per pixel under an element kind that only this stub has, whereas the
        // library derives a four-byte element from the bitmap's config.
        Allocation a = new Allocation(Type.createXY(rs, new Element(Element.RGBA, 1), b.getWidth(), b.getHeight()));
        b.getPixels((int[]) a.data, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return a;
    }

    public Type getType() {
        return type;
    }

    /** In elements; for the 1-byte allocations that is also the stride in bytes. */
    public long getStride() {
        return type.getX();
    }

    public void copy1DRangeFrom(int off, int count, int[] d) {
        System.arraycopy(d, 0, data, off, count);
    }

    public void copy1DRangeFrom(int off, int count, byte[] d) {
        System.arraycopy(d, 0, data, off, count);
    }

    public void copy2DRangeFrom(int xoff, int yoff, int w, int h, byte[] d) {
        for (int row = 0; row < h; row++)
            System.arraycopy(d, row * w, data, (yoff + row) * type.getX() + xoff, w);
    }

    public void copy2DRangeTo(int xoff, int yoff, int w, int h, byte[] d) {
        for (int row = 0; row < h; row++)
            System.arraycopy(data, (yoff + row) * type.getX() + xoff, d, row * w, w);
    }

    public void copyFrom(byte[] d) { System.arraycopy(d, 0, data, 0, type.getCount()); }
    public void copyFrom(int[] d) { System.arraycopy(d, 0, data, 0, type.getCount()); }
    public void copyFrom(float[] d) { System.arraycopy(d, 0, data, 0, type.getCount() * type.getElement().vectorSize); }

    public void copyTo(byte[] d) { System.arraycopy(data, 0, d, 0, type.getCount()); }
    public void copyTo(int[] d) { System.arraycopy(data, 0, d, 0, type.getCount()); }
    public void copyTo(float[] d) { System.arraycopy(data, 0, d, 0, type.getCount() * type.getElement().vectorSize); }

    public void copyTo(Bitmap b) {
        b.setPixels((int[]) data, 0, type.getX(), 0, 0, type.getX(), type.getY());
    }
}
