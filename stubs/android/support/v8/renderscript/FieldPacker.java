// Stands in for the support library's RenderScript runtime (android.support.v8.renderscript), which no
// reachable registry serves: used as a parameter type only.
package android.support.v8.renderscript;

public class FieldPacker {
}
