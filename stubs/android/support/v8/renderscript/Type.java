// Stands in for the support library's RenderScript runtime (android.support.v8.renderscript), which no
// reachable registry serves: 1-D and 2-D types without faces or mipmaps.
package android.support.v8.renderscript;

public class Type {
    private final Element element;
    private final int x, y;

    private Type(Element element, int x, int y) {
        this.element = element;
        this.x = x;
        this.y = y;
    }

    public static Type createX(RenderScript rs, Element e, int dimX) {
        return new Type(e, dimX, 0);
    }

    public static Type createXY(RenderScript rs, Element e, int dimX, int dimY) {
        return new Type(e, dimX, dimY);
    }

    public Element getElement() { return element; }
    public int getCount() { return x * Math.max(y, 1); }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return 0; }
    public boolean hasFaces() { return false; }
    public boolean hasMipmaps() { return false; }
}
