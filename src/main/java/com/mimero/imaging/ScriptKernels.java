/*
 * Stands in for the RenderScript kernels on the CPU. Every kernel reads its state from fields that
 * the setters fill, so those setters must run before the kernels are launched. The convert kernels
 * turn each output pixel into a polar lookup through the ScanConverter2 geometry.
 * forEachRenderOutput reads that lookup, the line-major B-mode samples and the grey LUT, and
 * writes opaque ARGB pixels. The overlay path runs clear, then sample, then render for each of the
 * mono and colour channels. Sample writes one byte per pixel from the windowed overlay data.
 * Render then box-filters that byte image from the temp allocation and colours it through the
 * palettes.
 */
package com.mimero.imaging;

import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;

/**
 * The scan conversion and overlay kernels of ScanConverter2, run on the CPU. Every kernel takes
 * its size from the allocation it is launched on, so the image size, stride and temp-B setters
 * keep nothing. A lookup cell holds (beam index, range), or (-1, -1) where no beam reaches the
 * pixel.
 */
public class ScriptKernels {
    // same mapping as the converter: toPolar and toPolarRotated on the scan parameters
    private ScanConverter2 geometry = new ScanConverter2();
    /**
     * Only the steered convert reads this, passing it to toPolarRotated.
     */
    private int steerAngle;

    private Allocation input;
    private Allocation lut;
    /**
     * These two counts index and clamp the input samples in forEachRenderOutput. The lookup bounds
     * come from the geometry's own counts, so both pairs must describe the same data.
     */
    private int lineCount;
    private int sampleCount;

    private int rowStart, rowEnd, colStart, colEnd, lineLength;
    private Allocation monoInput, monoTempA, monoPaletteA, monoPaletteB;
    private Allocation colorInput, colorTempA, colorPalette;
    private int[] monoWindow, colorWindow;

    public ScriptKernels(RenderScript rs) {
    }

    public void setImageWidth(int v) {
    }

    public void setImageHeight(int v) {
    }

    public void setStride(int v) {
    }

    public void setInput(Allocation v) {
        this.input = v;
    }

    public void setLut(Allocation v) {
        this.lut = v;
    }

    public void setLineCount(int v) {
        this.lineCount = v;
    }

    public void setSampleCount(int v) {
        this.sampleCount = v;
    }

    /**
     * The values are read only when a convert kernel runs, so a lookup that is already built keeps
     * the old geometry until the next conversion.
     */
    public void setScanParameters(int lineCount, int sampleCount, float probeRadius, float sectorAngle,
            float pixelSpacing, float rangeStep, float originX, float originY) {
        geometry.lineCount = lineCount;
        geometry.sampleCount = sampleCount;
        geometry.probeRadius = probeRadius;
        geometry.sectorAngle = sectorAngle;
        geometry.pixelSpacing = pixelSpacing;
        geometry.rangeStep = rangeStep;
        geometry.origin.posX = originX;
        geometry.origin.posY = originY;
    }

    public void setSteerAngle(int v) {
        this.steerAngle = v;
    }

    public void forEachScanConvert(Allocation ain, Allocation aout) {
        // The input allocation is not read; the lookup depends only on aout's size and the
        // geometry.
        convert(aout, false);
    }

    public void forEachSteeredConvert(Allocation ain, Allocation aout) {
        convert(aout, true);
    }

    private void convert(Allocation aout, boolean steered) {
        int w = aout.getType().getX(), h = aout.getType().getY();
        // Two floats per pixel, matching the F32_2 element from ElementFactory.
        float[] lookup = new float[w * h * 2];
        ScanConverter2.Point p = new ScanConverter2.Point();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                p.posX = x;
                p.posY = y;
                ScanConverter2.PolarPoint q = steered ? geometry.toPolarRotated(p, steerAngle) : geometry.toPolar(p);
                // A pixel counts only if it lies strictly below the origin row and both
                // coordinates fall within 0..count-1. With 160 lines, for example, beam 159.4
                // fails the test and its cell becomes (-1, -1).
                boolean inside = y > geometry.origin.posY && q.beamIndex >= 0 && q.beamIndex <= geometry.lineCount - 1
                        && q.range >= 0 && q.range <= geometry.sampleCount - 1;
                lookup[(y * w + x) * 2] = inside ? (float) q.beamIndex : -1;
                lookup[(y * w + x) * 2 + 1] = inside ? (float) q.range : -1;
            }
        }
        aout.copyFrom(lookup);
    }

    /**
     * Bilinear sample of the line-major input at each lookup, through the grey LUT (16-bit entries,
     * divided by 256 as in ImageRenderer.getPalette); pixels no beam reaches are opaque black.
     */
    public void forEachRenderOutput(Allocation ain, Allocation aout) {
        int n = aout.getType().getCount();
        float[] lookup = new float[n * 2];
        byte[] samples = new byte[input.getType().getCount()];
        int[] table = new int[256];
        int[] pixels = new int[n];
        // The whole lookup, sample and LUT allocations are copied on every call; the LUT must hold
        // 256 ints.
        ain.copyTo(lookup);
        input.copyTo(samples);
        lut.copyTo(table);
        for (int i = 0; i < n; i++) {
            float beam = lookup[i * 2], range = lookup[i * 2 + 1];
            // The -1 marker from the convert kernels is the only negative beam value that can
            // appear.
            if (beam < 0) {
                pixels[i] = 0xFF000000;
                continue;
            }
            int b0 = (int) beam, r0 = (int) range;
            int b1 = Math.min(b0 + 1, lineCount - 1), r1 = Math.min(r0 + 1, sampleCount - 1);
            float fb = beam - b0, fr = range - r0;
            float v0 = (samples[b0 * sampleCount + r0] & 0xFF) * (1 - fr) + (samples[b0 * sampleCount + r1] & 0xFF) * fr;
            float v1 = (samples[b1 * sampleCount + r0] & 0xFF) * (1 - fr) + (samples[b1 * sampleCount + r1] & 0xFF) * fr;
            // For example, v0 = 100, v1 = 110 and fb = 0.25 give 102.5, which rounds to index 103.
            // The >> 8 brings the 16-bit entry down to 0..255. The index stays within 0..255
            // because the weights sum to 1.
            int g = table[(int) (v0 * (1 - fb) + v1 * fb + 0.5f)] >> 8;
            pixels[i] = 0xFF000000 | g << 16 | g << 8 | g;
        }
        aout.copyFrom(pixels);
    }

    /**
     * Window of the overlay data: samples rowStart..rowEnd of lines colStart..colEnd, stored line by
     * line with lineLength samples per line. The steer is already in the lookup the sample kernel
     * is launched on.
     */
    public void setRenderRange(int rowStart, int rowEnd, int colStart, int colEnd, int steer, int lineLength) {
        this.rowStart = rowStart;
        this.rowEnd = rowEnd;
        this.colStart = colStart;
        this.colEnd = colEnd;
        this.lineLength = lineLength;
    }

    public void setMonoInput(Allocation v) {
        this.monoInput = v;
    }

    public void setMonoTempA(Allocation v) {
        this.monoTempA = v;
    }

    public void setMonoTempB(Allocation v) {
    }

    public void setMonoPaletteA(Allocation v) {
        this.monoPaletteA = v;
    }

    public void setMonoPaletteB(Allocation v) {
        this.monoPaletteB = v;
    }

    public void setMonoFilterWindow(int xStart, int xStop, int yStart, int yStop, int kernelX, int kernelY) {
        // render reads this array by position: x range, then y range, then the kernel half-widths.
        // All four bounds are inclusive output pixel coordinates.
        this.monoWindow = new int[] {xStart, xStop, yStart, yStop, kernelX, kernelY};
    }

    public void forEachMonoClear(Allocation ain, Allocation aout) {
        // Zero bytes, one per pixel, give the empty value that render skips.
        aout.copyFrom(new byte[aout.getType().getCount()]);
    }

    public void forEachMonoSample(Allocation ain, Allocation aout) {
        sample(ain, aout, monoInput);
    }

    /** Negative velocities take palette A, positive ones palette B, zero stays transparent. */
    public void forEachMonoRender(Allocation ain, Allocation aout) {
        // Render reads monoTempA, not ain, so the sample kernel must have written into that
        // allocation first.
        render(aout, monoTempA, monoWindow, true, monoPaletteA, monoPaletteB);
    }

    public void setColorInput(Allocation v) {
        this.colorInput = v;
    }

    public void setColorTempA(Allocation v) {
        this.colorTempA = v;
    }

    public void setColorTempB(Allocation v) {
    }

    public void setColorPalette(Allocation v) {
        this.colorPalette = v;
    }

    public void setColorFilterWindow(int xStart, int xStop, int yStart, int yStop, int kernelX, int kernelY) {
        this.colorWindow = new int[] {xStart, xStop, yStart, yStop, kernelX, kernelY};
    }

    public void forEachColorClear(Allocation ain, Allocation aout) {
        aout.copyFrom(new byte[aout.getType().getCount()]);
    }

    public void forEachColorSample(Allocation ain, Allocation aout) {
        sample(ain, aout, colorInput);
    }

    public void forEachColorRender(Allocation ain, Allocation aout) {
        // Power values are unsigned, so one palette serves both sides.
        render(aout, colorTempA, colorWindow, false, colorPalette, colorPalette);
    }

    /** Nearest overlay value at each lookup inside the window, 0 elsewhere. */
    private void sample(Allocation lookupAlloc, Allocation aout, Allocation data) {
        int n = aout.getType().getCount();
        float[] lookup = new float[n * 2];
        byte[] values = new byte[data.getType().getCount()];
        byte[] image = new byte[n];
        lookupAlloc.copyTo(lookup);
        data.copyTo(values);
        for (int i = 0; i < n; i++) {
            // A lookup is rounded to the nearest cell. When colStart is 0 or more, the (-1, -1)
            // markers fail the window test and stay 0.
            int beam = Math.round(lookup[i * 2]), range = Math.round(lookup[i * 2 + 1]);
            if (beam >= colStart && beam <= colEnd && range >= rowStart && range <= rowEnd)
                image[i] = values[(beam - colStart) * lineLength + range];
        }
        aout.copyFrom(image);
    }

    /**
     * Box average over +-kernelX, +-kernelY inside the window; the palettes hold RGB triples and
     * value v takes entry |v|/2. Outside the window and where the average is 0 stays transparent.
     */
    private void render(Allocation aout, Allocation temp, int[] window, boolean signed, Allocation negative, Allocation positive) {
        int w = aout.getType().getX(), h = aout.getType().getY();
        int kx = window[4], ky = window[5];
        byte[] image = new byte[w * h];
        int[] paletteA = new int[negative.getType().getCount()];
        int[] paletteB = new int[positive.getType().getCount()];
        int[] pixels = new int[w * h];
        temp.copyTo(image);
        negative.copyTo(paletteA);
        positive.copyTo(paletteB);
        for (int y = window[2]; y <= window[3]; y++) {
            for (int x = window[0]; x <= window[1]; x++) {
                int sum = 0;
                for (int j = -ky; j <= ky; j++) {
                    for (int i = -kx; i <= kx; i++) {
                        // Neighbours beyond the image edge are clamped to the border pixel.
                        int c = image[Math.min(h - 1, Math.max(0, y + j)) * w + Math.min(w - 1, Math.max(0, x + i))];
                        // In signed mode the byte keeps its sign, so velocities toward and away
                        // cancel in the sum. Power bytes are masked to 0..255.
                        sum += signed ? c : c & 0xFF;
                    }
                }
                // Integer division truncates toward zero. With kx = ky = 1 there are 9 cells: a
                // sum of -20 gives -2, which takes entry 1 of palette A, while a sum of 5 gives 0
                // and leaves the pixel transparent.
                int v = sum / ((2 * kx + 1) * (2 * ky + 1));
                if (v == 0)
                    continue;
                int[] palette = v < 0 ? paletteA : paletteB;
                // Large magnitudes clamp to the last RGB triple. With a 384-entry palette, v = 255
                // takes triple 127, starting at index 381.
                int k = Math.min(palette.length / 3 - 1, Math.abs(v) / 2) * 3;
                pixels[y * w + x] = 0xFF000000 | palette[k] << 16 | palette[k + 1] << 8 | palette[k + 2];
            }
        }
        // Pixels outside the window keep 0, which is fully transparent ARGB.
        aout.copyFrom(pixels);
    }
}
