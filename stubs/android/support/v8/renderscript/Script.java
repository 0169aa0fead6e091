// Stands in for the support library's RenderScript runtime (android.support.v8.renderscript), which no
// reachable registry serves: there is no script engine, so variables, launches and invokes run nothing.
package android.support.v8.renderscript;

public class Script {
    public static final class LaunchOptions {
    }

    protected Script(RenderScript rs) {
    }

    protected void setVar(int index, int v) {
    }

    protected void setVar(int index, float v) {
    }

    protected void setVar(int index, double v) {
    }

    protected void bindAllocation(Allocation va, int slot) {
    }

    protected void invoke(int slot) {
    }

    protected void forEach(int slot, Allocation ain, Allocation aout, FieldPacker v, LaunchOptions sc) {
    }
}
