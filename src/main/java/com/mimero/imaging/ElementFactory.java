package com.mimero.imaging;

import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;

/**
 * Element of the polar lookup struct: beam index and range, two floats per output pixel.
 */
public class ElementFactory {
    public static Element createElement(RenderScript rs) {
        // CommandSender and EnhanceScript both use this element, so their lookup cells have the
        // same type.
        return Element.F32_2(rs);
    }
}
