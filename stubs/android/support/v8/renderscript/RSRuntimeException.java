// Stands in for the support library's RenderScript runtime (android.support.v8.renderscript), which no
// reachable registry serves.
package android.support.v8.renderscript;

public class RSRuntimeException extends RuntimeException {
    public RSRuntimeException(String string) {
        super(string);
    }
}
