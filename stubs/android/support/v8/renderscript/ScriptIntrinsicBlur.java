// Stands in for the support library's RenderScript runtime (android.support.v8.renderscript), which no
// reachable registry serves: a Gaussian blur of 2-D U8 data in Java, edges clamped.
package android.support.v8.renderscript;

public final class ScriptIntrinsicBlur extends Script {
    private float radius;
    private Allocation input;

    private ScriptIntrinsicBlur(RenderScript rs) {
        super(rs);
    }

    public static ScriptIntrinsicBlur create(RenderScript rs, Element e) {
        return new ScriptIntrinsicBlur(rs);
    }

    /**
     * Any radius is kept here, while the library throws for one outside 0 < r <= 25.
     */
    public void setRadius(float radius) {
        this.radius = radius;
    }

    public void setInput(Allocation ain) {
        input = ain;
    }

    public void forEach(Allocation aout) {
        int w = input.getType().getX(), h = Math.max(input.getType().getY(), 1), r = (int) Math.ceil(radius);
        // the radius spans two standard deviations of the Gaussian
        float sigma = radius / 2, sum = 0;
        float[] k = new float[2 * r + 1];
        for (int i = -r; i <= r; i++) {
            k[i + r] = (float) Math.exp(-i * i / (2 * sigma * sigma));
            sum += k[i + r];
        }
        byte[] in = (byte[]) input.data, out = (byte[]) aout.data;
        float[] tmp = new float[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                float s = 0;
                for (int i = -r; i <= r; i++)
                    s += k[i + r] * (in[y * w + Math.min(w - 1, Math.max(0, x + i))] & 0xFF);
                tmp[y * w + x] = s / sum;
            }
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                float s = 0;
                for (int i = -r; i <= r; i++)
                    s += k[i + r] * tmp[Math.min(h - 1, Math.max(0, y + i)) * w + x];
                out[y * w + x] = (byte) (int) (s / sum + 0.5f);
            }
    }
}
