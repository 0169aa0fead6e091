/*
 * Keeps process-wide static references: setContext stores a RenderScript context and ScriptKernels
 * settings, and frames is a shared, publicly writable list of byte arrays.
 */
package com.mimero.imaging;

import android.support.v8.renderscript.RenderScript;

import java.util.ArrayList;
import java.util.List;

public class RenderContext
{
    private static RenderContext instance = null;
    private static RenderScript renderScript = null;
    private static ScriptKernels settings;
    public static List<byte[]> frames = new ArrayList<>();

    public static void setContext(RenderScript renderScript, ScriptKernels settings)
    {
        RenderContext.renderScript = renderScript;
        RenderContext.settings = settings;
    }
}
