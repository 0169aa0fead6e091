// Stands in for the support library's RenderScript runtime (android.support.v8.renderscript), which no
// reachable registry serves: no compiled script is loaded, so any resource id (also 0) is accepted. It also
// stands in for the one compiled script, EnhanceScript's, whose source the project does not hold, and hands
// the frame on unenhanced: kernel 1 writes each U8 cell as an I32, kernel 2 does the reverse, and the last
// pass, kernel 13, writes the allocation bound at slot 8 (the unblurred frame). Other launches and invokes
// run nothing.
package android.support.v8.renderscript;

import android.content.res.Resources;
import java.util.HashMap;
import java.util.Map;

public class ScriptC extends Script {
    private final Map<Integer, Allocation> bound = new HashMap<>();

    protected ScriptC(RenderScript rs, Resources resources, int resourceID) {
        super(rs);
    }

    @Override
    protected void bindAllocation(Allocation va, int slot) {
        bound.put(slot, va);
    }

    @Override
    protected void forEach(int slot, Allocation ain, Allocation aout, FieldPacker v, LaunchOptions sc) {
        if (slot == 1) {
            byte[] in = (byte[]) ain.data;
            int[] out = (int[]) aout.data;
            for (int i = 0; i < in.length; i++)
                out[i] = in[i] & 0xFF;
        } else if (slot == 2) {
            int[] in = (int[]) ain.data;
            byte[] out = (byte[]) aout.data;
            for (int i = 0; i < in.length; i++)
                out[i] = (byte) in[i];
        } else if (slot == 13) {
            int[] lowPass = (int[]) bound.get(8).data;
            System.arraycopy(lowPass, 0, aout.data, 0, lowPass.length);
        }
    }
}
