// Stands in for the support library's RenderScript runtime (android.support.v8.renderscript), which no
// reachable registry serves: plain Java, no native code.
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {
    private final Context applicationContext;

    private RenderScript(Context ctx) {
        applicationContext = ctx.getApplicationContext();
    }

    public static RenderScript create(Context ctx) {
        return new RenderScript(ctx);
    }

    public final Context getApplicationContext() {
        return applicationContext;
    }
}
