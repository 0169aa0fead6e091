/*
 * Maps scan lines onto a width×height pixel grid and overlays a steering band on the result. The
 * constructor sizes every buffer and builds one PixelMap per pixel. blendSources averages a
 * baseline with two sources, each sampled at lines shifted left or right by an angle-dependent
 * amount. rotate resamples an image along a slanted path into a shared buffer, setSteer rebuilds
 * the mask only when its parameters change, and applyMask lets that rotated buffer brighten masked
 * pixels. All buffers are column-major, indexed x*height+y.
 */
package com.mimero.imaging;

public class ScanConverter {

    protected int width = 0;
    protected int height = 0;
    protected float pixelSize = 0F;
    protected float angle = 0F;
    protected float lineSpacing = 0F;
    protected byte output[];
    protected PixelMap maps[];
    protected byte rotated[];
    protected byte mask[];
    protected byte blended[];
    protected float offset;
    protected int steerDeg;

    /**
     * Per-pixel sampling plan: two source line numbers (-1 when unused), the sample row in those
     * lines, an interpolation weight out of 32, and edge weights for blending.
     */
    protected class PixelMap {

        int index1;
        int column1;
        int weight1;
        int index2;
        int column2;
        int weight2;
        int baseWeight;
        int edgeWeight1;
        int sampleCount;
        int edgeWeight2;
    }

    public ScanConverter() {
    }

    public ScanConverter(int width, int height, float pixelSize,
                         float angle, float lineSpacing) {
        this.width = width;
        this.height = height;
        this.pixelSize = pixelSize;
        this.angle = angle;
        this.lineSpacing = lineSpacing;
        output = new byte[this.width * this.height];
        maps = new PixelMap[this.width * this.height];
        buildMaps();
        rotated = new byte[this.width * this.height];
        mask = new byte[this.width * this.height];
        blended = new byte[this.width * this.height];
    }

    /**
     * For each pixel, i is the physical depth of row y and v is the sideways shift in pixels at
     * that depth. i1 and i2 are the lines shifted right and left, and j1 is y divided by
     * cos(angle), rounded. With angle 0, v is 0, w1 is 32 and both lines equal x.
     */
    protected void buildMaps() {
        int index = 0;
        float v = 0F;
        float i;
        int k;

        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                k = 3;
                i = y * lineSpacing;
                v = (float)Math.tan(angle) * i / pixelSize;
                // w1 is the share of the nearer line out of 32: v 2.25 gives w1 32-8 = 24, i1 x+2
                // and i2 x-2.
                int w1 = 32 - (int)((v - (int)v) * 32);
                int j1 = (int)((i / (float)Math.cos(angle) / lineSpacing)
                               + 0.5F);
                int i1 = (int)(x + v);
                int i2 = (int)(x - v);
                int w2;
                int w3;
                // k counts the contributing inputs: the baseline plus each source line that is in
                // range.
                if (j1 >= 0 && j1 < height) {
                    // edge weights fade out within 16 lines of the borders
                    if (i1 >= 0 && i1 < width - 1) {
                        if (i1 < 16) {
                            w2 = i1;
                        } else if (i1 >= (width - 16)) {
                            w2 = width - 1 - i1;
                        } else {
                            w2 = 16;
                        }
                    } else {
                        i1 = -1; k--;
                        w2 = 0;
                    }
                    if (i2 >= 0 && i2 < width - 1) {
                        if (i2 < 16) {
                            w3 = i2;
                        } else if (i2 >= (width - 16)) {
                            w3 = width - 1 - i2;
                        } else {
                            w3 = 16;
                        }
                    } else {
                        i2 = -1; k--;
                        w3 = 0;
                    }
                } else {
                    k = 1;
                    i1 = -1; i2 = -1;
                    w2 = 0; w3 = 0;
                }
                maps[index++] = new PixelMap();
                maps[index - 1].index1 = i1;
                maps[index - 1].column1 = j1;
                maps[index - 1].weight1 = w1;
                maps[index - 1].index2 = i2;
                maps[index - 1].column2 = j1;
                maps[index - 1].weight2 = 32 - w1;
                maps[index - 1].sampleCount = k;
                maps[index - 1].baseWeight = 16;
                maps[index - 1].edgeWeight1 = w2;
                maps[index - 1].edgeWeight2 = w3;
            }
        }
    }

    /**
     * The baseline always has weight 16 and each valid source adds its edge weight, so w1 is never
     * zero. Example: baseline 100 and source1 200 at edge weight 16, with source2 unused, give
     * (1600+3200)/32 = 150.
     */
    byte[] blendSources(byte[] source1, byte[] baseline, byte[] source2) {
        int w1, w2, w3;
        int off1, off2, off3;
        int index;
        int idx = 0;

        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                PixelMap px = maps[idx];
                w1 = px.baseWeight;
                off1 = (baseline[idx] & 0xFF) * px.baseWeight;
                if (px.index1 >= 0) {
                    index = px.index1 * height + px.column1;
                    w2 = source1[index] & 0xFF;
                    w3 = source1[index + height] & 0xFF;
                    // Blends a line with the next line (index+height) in the ratio weight1 to
                    // 32-weight1. Source2 uses weight2 = 32-w1, which mirrors the fraction.
                    off2 = w2 * px.weight1 + w3 * (32 - px.weight1);
                    off2 = off2 / 32;
                    if (off2 > 255) off2 = 255;
                    off2 = off2 * px.edgeWeight1;
                    w1 = w1 + px.edgeWeight1;
                } else {
                    off2 = 0;
                }
                if (px.index2 >= 0) {
                    index = px.index2 * height + px.column2;
                    w2 = source2[index] & 0xFF;
                    w3 = source2[index + height] & 0xFF;
                    off3 = w2 * px.weight2 + w3 * (32 - px.weight2);
                    off3 = off3 / 32;
                    if (off3 > 255) off3 = 255;
                    off3 = off3 * px.edgeWeight2;
                    w1 = w1 + px.edgeWeight2;
                } else {
                    off3 = 0;
                }

                off2 = off1 + off2 + off3;
                off2 = off2 / w1;
                if (off2 > 255) off2 = 255;
                output[idx] = (byte)(off2 & 0xFF);
                idx++;
            }
        }
        return output;
    }

    /**
     * Each output column starts at sample 0 of the source line with the same number. Every row
     * step then moves 1/cos along the samples and lineSpacing*tan/pixelSize across lines, taking
     * the nearest sample. Out-of-range positions become 0. At angle 0 the result is a copy of the
     * image.
     */
    public byte[] rotate(byte[] image, int angleDeg) {
        float rad = angleDeg / 180.0F * 3.1415927F;
        float tan = (float)Math.tan(rad);
        int idx = 0;
        float tx, ty;
        int x, y;

        float cr = 1.0F / (float)Math.cos(rad);
        float tr = lineSpacing * tan / pixelSize;
        for (int col = 0; col < width; col++) {
            tx = 0.0F;
            ty = col;
            for (int row = 0; row < height; row++) {
                x = (int)(tx + 0.5F);
                y = (int)(ty + 0.5F);
                if (x >= 0 && x < height && y >=0 && y < width) {
                    // Writes into the shared rotated buffer, which applyMask later reads, so
                    // rotate must run before applyMask.
                    rotated[idx] = image[y * height + x];
                } else {
                    rotated[idx] = 0;
                }
                idx++;
                tx += cr;
                ty += tr;
            }
        }
        return rotated;
    }

    public void setSteer(float offset, int steerDeg) {
        // Rebuilds only when a parameter changes. Both fields start at 0, so a first call with (0,
        // 0) leaves the mask all zero, and angles outside -76..-50 leave it cleared.
        if (this.offset != offset || this.steerDeg != steerDeg) {
            this.offset = offset;
            this.steerDeg = steerDeg;
            for (int i = 0; i < width * height; i++) {
                mask[i] = 0;
            }
            if (steerDeg >= -76 && steerDeg <= -50) {
                float rad = (90 + steerDeg) / 180.0F * 3.1415927F;
                // The band crosses sample 0 at column tx, the offset measured from the centre in
                // pixels: at column col, ty equals (col-tx)*tr.
                float tx = (offset + (width / 2F) * pixelSize) / pixelSize;
                float tr = (float)Math.tan(rad) * pixelSize / lineSpacing;
                float ty = (0F - tx) * tr;
                for (int col = 0; col < width; col++) {
                    int idx = col * height;
                    int c = (int)(ty + 0.5);
                    if (c >= 0 && c < height) {
                        mask[idx + c] = 16;
                    }
                    // full band of 24 samples on each side, then a 16 step fade
                    int r = c - 24;
                    int lo = r > 0 ? r : 0;
                    r = c + 24;
                    int hi = r < height ? r : height - 1;
                    for (int col2 = lo; col2 <= hi; col2++) {
                        mask[idx + col2] = 16;
                    }
                    int w = 16;
                    // Values fall from 16 to 1 going outward from each band edge, so applyMask
                    // fades the overlay in and out.
                    while (lo >= 0 && w > 0) {
                        if (lo < height) {
                            mask[idx + lo] = (byte)(w & 0xFF);
                        }
                        lo--; w--;
                    }
                    w = 16;
                    while (hi < height && w > 0) {
                        if (hi >= 0) {
                            mask[idx + hi] = (byte)(w & 0xFF);
                        }
                        hi++; w--;
                    }

                    ty += tr;
                }
            }
        }
    }

    /**
     * Returns null if any buffer is missing. Otherwise it fills and returns the shared blended
     * buffer, which the next call overwrites.
     */
    public byte[] applyMask(byte[] image) {
        int k;
        if (image == null || mask == null || rotated == null) {
            return null;
        }
        for (int i = 0; i < width * height; i++) {
            if (mask[i] == 0) {
                blended[i] = image[i];
            } else {
                // The mask scales the rotated value out of 16 and the brighter of the two values
                // wins: mask 8 and rotated 200 give 100, which replaces an image value of 80.
                k = (int)(mask[i] & 0xFF) * (int)(rotated[i] & 0xFF) / 16;
                if ((k & 0xFF) > (image[i] & 0xFF)) {
                    blended[i] = (byte)(k & 0xFF);
                } else {
                    blended[i] = (byte)(image[i] & 0xFF);
                }
            }
        }
        return blended;
    }

}
