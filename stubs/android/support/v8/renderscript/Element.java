// Stands in for the support library's RenderScript runtime (android.support.v8.renderscript), which no
// reachable registry serves: an element is its data kind and its vector size.
package android.support.v8.renderscript;

public class Element {
    static final int BYTE = 0, UBYTE = 1, INT = 2, UINT = 3, FLOAT = 4, DOUBLE = 5, RGBA = 6;

    final int kind;
    final int vectorSize;

    Element(int kind, int vectorSize) {
        this.kind = kind;
        this.vectorSize = vectorSize;
    }

    public static Element U8(RenderScript rs) { return new Element(UBYTE, 1); }
    public static Element I8(RenderScript rs) { return new Element(BYTE, 1); }
    public static Element U32(RenderScript rs) { return new Element(UINT, 1); }
    public static Element I32(RenderScript rs) { return new Element(INT, 1); }
    public static Element F32(RenderScript rs) { return new Element(FLOAT, 1); }
    public static Element F32_2(RenderScript rs) { return new Element(FLOAT, 2); }
    public static Element F64(RenderScript rs) { return new Element(DOUBLE, 1); }

    public boolean isCompatible(Element e) {
        return kind == e.kind && vectorSize == e.vectorSize;
    }
}
