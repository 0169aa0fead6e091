// Stands in for the support library's RenderScript runtime (android.support.v8.renderscript), which no
// reachable registry serves: no compiled script is loaded, so any resource id (also 0) is accepted.
package android.support.v8.renderscript;

import android.content.res.Resources;

public class ScriptC extends Script {
    protected ScriptC(RenderScript rs, Resources resources, int resourceID) {
        super(rs);
    }
}
