/*
 * Runs a fixed chain of RenderScript passes over a single-channel 8-bit image to enhance it. A
 * level from 0 to 4 and a mode from 0 to 2 set the strength. The mode fills four level parameter
 * sets, and enhance copies the chosen set into working fields. A background task then uploads the
 * Gabor bank, sizes its buffers to the image, refreshes the threshold tables, and runs passes A to
 * F before reading the result back. init must supply the RenderScript context and script before
 * any enhance call above level 0.
 */
package com.mimero.imaging;

import android.os.AsyncTask;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.support.v8.renderscript.Type;
import android.util.Log;

public class ImageEnhancer
{
    private static ImageEnhancer instance = null;
    private android.support.v8.renderscript.RenderScript renderScript = null;
    private EnhanceScript kernels;

    // Image size.
    private int rows;
    private int cols;

    // Filter bank data.
    private int lutSize;
    private Allocation lutAllocation;

    // Level Params
    private int enhanceLevel;
    private int enhanceMode;
    private class LevelParams
    {
        int radius;
        float lowThreshold;
        float highThreshold;
        int curveMode;
        float strength;
        float maxGain;
        float detailGain;
        float detailBias;
    }

    /**
     * Index 0 holds level 1; level 0 uses no entry because enhance returns early.
     */
    private LevelParams[] levels = new LevelParams[4];
    
    /**
     * Working copies of the active level, filled by loadLevel and read by the passes.
     */
    private int radius;
    private float lowThreshold;
    private float highThreshold;
    private int curveMode;
    private float strength;
    private float maxGain;
    private double detailGain;
    private double detailBias;

    public void setEnhanceLevel(int level)
    {
        enhanceLevel = level;
        // Out-of-range levels are clamped, so -3 becomes 0 (no enhancement) and 9 becomes 4.
        if (enhanceLevel < 0)
            enhanceLevel = 0;
        else if (enhanceLevel > 4)
            enhanceLevel = 4;
    }

    public void setEnhanceMode(int mode)
    {
        // Any mode outside 0..2 falls back to 0, and asking for the current mode rebuilds nothing.
        if (mode < 0 || mode > 2)
            mode = 0;
        if (mode == enhanceMode)
            return;
        applyModeParams(mode);
    }

    private void applyModeParams(int mode)
    {
        enhanceMode = mode;
        Log.d("EEE", "xxxxxxxxxxxxxxx enhance mode: --- " + enhanceMode + " --- ");

        LevelParams lp;
        
        // Modes 1 and 2 share radius 5 and thresholds 0.1 and 3.5, and differ in curveMode and in
        // strength (1.0 to 1.3 versus 1.2 to 1.8). Mode 0 uses radius 15 and thresholds 0.2 and
        // 1.5. In every mode detailGain falls from 1.8 at level 1 to 1.15 at level 4.
        if(mode == 1)
        {
            lp = new LevelParams();
            lp.radius = 5;
            lp.lowThreshold = 0.1f;
            lp.highThreshold = 3.5f;
            lp.curveMode = 1;
            lp.strength = 1.0f;
            lp.maxGain = 5.0f;
            lp.detailGain = 1.8f;
            lp.detailBias = 1.0f;
            storeLevel(0, lp);
            
            lp.strength = 1.1f;
            lp.detailGain = 1.6f;
            storeLevel(1, lp);
            
            lp.strength = 1.2f;
            lp.detailGain = 1.3f;
            storeLevel(2, lp);
            
            lp.strength = 1.3f;
            lp.detailGain = 1.15f;
            storeLevel(3, lp);
        }
        else if(mode == 2)
        {
            lp = new LevelParams();
            lp.radius = 5;
            lp.lowThreshold = 0.1f;
            lp.highThreshold = 3.5f;
            lp.curveMode = 2;
            lp.strength = 1.2f;
            lp.maxGain = 5.0f;
            lp.detailGain = 1.8f;
            lp.detailBias = 1.0f;
            storeLevel(0, lp);
            
            lp.strength = 1.4f;
            lp.detailGain = 1.6f;
            storeLevel(1, lp);
            
            lp.strength = 1.6f;
            lp.detailGain = 1.3f;
            storeLevel(2, lp);
            
            lp.strength = 1.8f;
            lp.detailGain = 1.15f;
            storeLevel(3, lp);
        }
        else
        {
            lp = new LevelParams();
            lp.radius = 15;
            lp.lowThreshold = 0.2f;
            lp.highThreshold = 1.5f;
            lp.curveMode = 0;
            lp.strength = 1.0f;
            lp.maxGain = 5.0f;
            lp.detailGain = 1.8f;
            lp.detailBias = 1.0f;
            storeLevel(0, lp);
            
            lp.strength = 1.1f;
            lp.detailGain = 1.6f;
            storeLevel(1, lp);
            
            lp.strength = 1.2f;
            lp.detailGain = 1.3f;
            storeLevel(2, lp);
            
            lp.strength = 1.3f;
            lp.detailGain = 1.15f;
            storeLevel(3, lp);
        }
    }
    
    private void storeLevel(int level, LevelParams params)
    {
        if(level < 0 || level >= 4)
            return;
        // Copying keeps each stored level independent of the single object applyModeParams keeps
        // editing.
        LevelParams lp = new LevelParams();
        lp.radius = params.radius;
        lp.lowThreshold = params.lowThreshold;
        lp.highThreshold = params.highThreshold;
        lp.curveMode = params.curveMode;
        lp.strength = params.strength;
        lp.maxGain = params.maxGain;
        lp.detailGain = params.detailGain;
        lp.detailBias = params.detailBias;
        levels[level] = lp;
    }

    public static synchronized ImageEnhancer getInstance()
    {
        if (instance == null)
        {
            instance = new ImageEnhancer();
            instance.setEnhanceLevel(0);
            // applyModeParams is called directly because enhanceMode already starts at 0, so
            // setEnhanceMode(0) would return early and leave the levels table empty.
            instance.applyModeParams(0);
        }

        assert (instance != null);
        return instance;
    }

    public void init(android.support.v8.renderscript.RenderScript renderScript, EnhanceScript kernels)
    {
        this.renderScript = renderScript;
        this.kernels = kernels;
    }

    private ScriptIntrinsicBlur blurScript;
    private Allocation inputImage;
    private Allocation outputImage;
    private Allocation blurredImage;
    private Allocation buf0;
    private Allocation buf1;
    private Allocation buf2;
    private Allocation buf3;
    private Allocation buf4;
    private Allocation halfBuf0;
    private Allocation halfBuf1;
    private Allocation quarterBuf0;
    private Allocation quarterBuf1;
    private Allocation quarterBuf2;
    private Allocation quarterBuf3;
    private Allocation quarterBuf4;
    private Allocation quarterBuf5;
    private Allocation buf5;
    private Allocation buf6;
    private Allocation buf7;
    private Allocation halfBuf2;
    private Allocation halfBuf3;
    private Allocation halfBuf4;
    private Allocation lutCoarse;
    private Allocation lutFine;
    private Allocation buf8;
    private Allocation halfBuf5;
    private Allocation halfBuf6;
    private Allocation halfBuf7;
    private Allocation buf9;
    private Allocation buf10;
    private Allocation buf11;
    private Allocation halfBuf8;
    private Allocation fullBufA;
    private Allocation fullBufB;
    private Allocation buf12;
    private Allocation buf13;
    private Allocation buf14;

    private void allocate(int rows, int cols)
    {
        // Buffers are reused when the size matches; a new size replaces every allocation, the
        // threshold tables included.
        if (inputImage != null && this.rows == rows && this.cols == cols)
            return;
        if (blurScript == null)
        {
            blurScript = ScriptIntrinsicBlur.create(renderScript, Element.U8(renderScript));
        }
        this.rows = rows;
        this.cols = cols;

        kernels.setFrameWidth(this.rows);
        kernels.setFrameHeight(this.cols);

        // Allocations are cols wide and rows tall. For a 640-column, 480-row image, full buffers
        // are 640×480, half buffers 320×240 and quarter buffers 160×240; integer division
        // truncates odd sizes.
        Type byteType = Type.createXY(renderScript, Element.U8(renderScript), this.cols, this.rows);
        this.inputImage = Allocation.createTyped(renderScript, byteType);
        this.blurredImage = Allocation.createTyped(renderScript, byteType);

        Type gridType = Type.createXY(renderScript, Element.I32(renderScript), this.cols, this.rows);
        Type hvqType = Type.createXY(renderScript, Element.I32(renderScript), this.cols / 4, this.rows / 2);
        Type hvhType = Type.createXY(renderScript, Element.I32(renderScript), this.cols / 2, this.rows / 2);
        this.buf0 = Allocation.createTyped(renderScript, gridType);
        this.buf1 = Allocation.createTyped(renderScript, gridType);
        this.buf2 = Allocation.createTyped(renderScript, gridType);
        this.buf3 = Allocation.createTyped(renderScript, gridType);
        this.buf4 = Allocation.createTyped(renderScript, gridType);
        this.halfBuf0 = Allocation.createTyped(renderScript, hvhType);
        this.halfBuf1 = Allocation.createTyped(renderScript, hvhType);
        this.quarterBuf0 = Allocation.createTyped(renderScript, hvqType);
        this.quarterBuf1 = Allocation.createTyped(renderScript, hvqType);
        this.quarterBuf2 = Allocation.createTyped(renderScript, hvqType);
        this.quarterBuf3 = Allocation.createTyped(renderScript, hvqType);
        this.quarterBuf4 = Allocation.createTyped(renderScript, hvqType);
        this.quarterBuf5 = Allocation.createTyped(renderScript, hvqType);

        this.buf5 = Allocation.createTyped(renderScript, gridType);
        this.buf6 = Allocation.createTyped(renderScript, gridType);
        this.buf7 = Allocation.createTyped(renderScript, gridType);

        this.halfBuf2 = Allocation.createTyped(renderScript, hvhType);
        this.halfBuf3 = Allocation.createTyped(renderScript, hvhType);
        this.halfBuf4 = Allocation.createTyped(renderScript, hvhType);

        this.lutCoarse = Allocation.createTyped(renderScript, gridType);
        this.lutFine = Allocation.createTyped(renderScript, gridType);
        // the new tables are empty, so the next updateLut fills them whatever the thresholds
        cachedLowThreshold = -1.0f;
        this.buf8 = Allocation.createTyped(renderScript, gridType);

        this.buf9 = Allocation.createTyped(renderScript, gridType);
        this.buf10 = Allocation.createTyped(renderScript, gridType);

        this.halfBuf5 = Allocation.createTyped(renderScript, hvhType);
        this.halfBuf6 = Allocation.createTyped(renderScript, hvhType);
        this.halfBuf7 = Allocation.createTyped(renderScript, hvhType);

        this.buf11 = Allocation.createTyped(renderScript, gridType);
        this.halfBuf8 = Allocation.createTyped(renderScript, hvhType);

        this.fullBufA = Allocation.createTyped(renderScript, byteType);
        this.fullBufB = Allocation.createTyped(renderScript, byteType);
        this.buf12 = Allocation.createTyped(renderScript, gridType);
        this.buf13 = Allocation.createTyped(renderScript, gridType);
        this.buf14 = Allocation.createTyped(renderScript, gridType);

        this.outputImage = Allocation.createTyped(renderScript, gridType);

    }

    private float cachedLowThreshold = -1.0f;
    private float cachedHighThreshold = -1.0f;

    private void updateLut()
    {
        // Exact float equality is enough here, because the thresholds only ever come from the
        // fixed level values copied by loadLevel.
        if (lowThreshold == cachedLowThreshold && highThreshold == cachedHighThreshold)
            return;

        cachedLowThreshold = lowThreshold;
        cachedHighThreshold = highThreshold;

        double[] e = new double[136];
        // lowThreshold becomes the curve's center and highThreshold its slope. For mode 0 (0.2,
        // 1.5), the point at 27/135 = 0.2 maps to about 0.353 after rescaling. The coarse table
        // then holds round(15 × 0.353) = 5 and the fine table round(256 × 0.353) = 90.
        buildCurve(e, 136, 0, 1, lowThreshold, highThreshold);
        int[] ei = new int[136];
        int[] ei32 = new int[136];
        for (int i = 0; i < 136; ++i)
        {
            ei[i] = (int) (15 * e[i] + 0.5);
            ei32[i] = (int) (256 * e[i] + 0.5);
        }
        // Only the first 136 entries of the full-size tables are written.
        lutCoarse.copy1DRangeFrom(0, 136, ei);
        lutFine.copy1DRangeFrom(0, 136, ei32);
    }

    private void buildCurve(double[] curve, int count, double min, double max, double shift, double stretch)
    {
        // Same steps as the Gabor bank's curve: even samples from min to max, a logistic step at
        // shift with slope stretch, then a rescale so the ends hit min and max exactly.
        double xStep = (max - min) / (count - 1);

        curve[0] = min;
        curve[count - 1] = max;

        for (int i = 1; i < count - 1; ++i)
            curve[i] = min + i * xStep;

        for (int i = 0; i < count; ++i)
            curve[i] = min + (max - min) / (1 + Math.exp(-stretch * 4 * (curve[i] - shift)));

        if (count > 0)
        {
            double cMin = curve[0];
            double cMax = curve[count - 1];

            for (int i = 0; i < count; ++i)
                curve[i] = min + (max - min) * (curve[i] - cMin) / (cMax - cMin);
        }
    }

    private void buildLut(int size)
    {
        // The upload happens once per size, so later calls with 7 return at once.
        if (size == this.lutSize && this.lutAllocation != null)
        {
            return;
        }

        this.lutSize = size;
        kernels.setOffset(this.lutSize);

        // With lutSize 7 the allocation holds 256 × 49 × 3 = 37632 ints. The copy count below
        // equals the Gabor bank's full length (16 × 16 × 3 kernels of 49 values) only when size
        // matches the bank's kernel size of 7.
        Type lookupType = Type.createX(renderScript, Element.I32(renderScript), 256 * lutSize * lutSize * 3);
        lutAllocation = Allocation.createTyped(renderScript, lookupType);

        GaborBank gaborBank = GaborBank.getInstance();
        int[] gaborFilters;
        gaborFilters = gaborBank.getFilters();

        lutAllocation.copy1DRangeFrom(0, lutSize * lutSize * 16 * 16 * 3, gaborFilters);
        kernels.setInputAllocation(lutAllocation);
    }

    /**
     * Wraps the script's byte-to-int conversion; applyKernel below does the reverse.
     */
    private void copyStage(Allocation input, Allocation output)
    {
        kernels.forEachByteToInt(input, output);
    }

    private void applyKernel(Allocation input, Allocation output)
    {
        kernels.forEachIntToByte(input, output);
    }

    private void blur(Allocation input, Allocation output, float radius)
    {
        // ScriptIntrinsicBlur accepts radii only in (0, 25], so values are held to 1..25; the
        // level's maxGain of 5 passes through unchanged.
        if (radius < 1.0f)
            radius = 1.0f;
        else if (radius > 25.0f)
            radius = 25.0f;
        blurScript.setRadius(radius);
        blurScript.setInput(input);
        blurScript.forEach(output);
    }

    private void runPassA()
    {
        // blurredImage is reused for all three blurs, so each result is converted into its own int
        // buffer before the next blur overwrites it. The radii grow from about 4.5 to 20.7.
        copyStage(inputImage, buf1);

        blur(inputImage, blurredImage, 4.515f);
        copyStage(blurredImage, buf2);

        blur(inputImage, blurredImage, 12.495f);
        copyStage(blurredImage, buf3);

        blur(inputImage, blurredImage, 20.66f);
        copyStage(blurredImage, buf4);

        kernels.setLowPass(buf1);
        kernels.setNoiseMap(buf2);
        kernels.setHistogram(buf3);
        kernels.setLookupTable(buf4);
    }

    private void runPassB()
    {
        kernels.setTempA(quarterBuf0);
        kernels.setTempB(quarterBuf1);
        kernels.setTempC(quarterBuf2);
        kernels.setTempD(quarterBuf3);
        kernels.setTempE(quarterBuf4);
        kernels.setTempF(quarterBuf5);
        kernels.setTempG(halfBuf2);
        kernels.setTempH(halfBuf3);
        kernels.setTempI(halfBuf4);

        kernels.setEdgeMap(halfBuf0);
        kernels.setSmoothed(halfBuf1);

        kernels.setLevelCount(2);
        kernels.runReset();

        kernels.forEachIntPass3(halfBuf0, halfBuf0);
        kernels.forEachIntPass4(halfBuf1, halfBuf1);
        kernels.forEachIntPass5(quarterBuf0, quarterBuf0);
        kernels.forEachIntPass6(quarterBuf3, quarterBuf3);

        // Pass 8 runs three times, once after each of runHistogram, runFilter and runNormalize,
        // each time in place on a different quarter-size buffer.
        kernels.runHistogram();

        kernels.forEachIntPass8(quarterBuf3, quarterBuf3);

        kernels.runFilter();

        kernels.forEachIntPass8(quarterBuf4, quarterBuf4);

        kernels.runNormalize();

        kernels.forEachIntPass8(quarterBuf5, quarterBuf5);
    }

    private void runPassC()
    {
        // The level's radius is passed to the script as its mode value.
        kernels.setMode(radius);

        kernels.setTempJ(lutCoarse);
        kernels.setTempK(lutFine);
        kernels.setTempL(buf8);

        kernels.setTempM(halfBuf5);
        kernels.setTempN(halfBuf6);
        kernels.setTempO(halfBuf7);

        kernels.forEachIntPass9(halfBuf2, halfBuf5);

        kernels.runSmooth();

        kernels.forEachIntPass11(buf8, buf8);
    }

    private void runPassD()
    {
        // curveMode (0, 1 or 2, set by the enhance mode) is passed as the script's scale.
        kernels.setScale(curveMode);

        kernels.setTempQ(halfBuf8);
        kernels.setTempP(buf11);

        kernels.forEachIntPass10(halfBuf1, halfBuf8);

        kernels.runFinalize();

        kernels.forEachIntPass11(buf11, buf11);
    }

    private void runPassE()
    {
        kernels.setAlpha(strength);

        // The result is narrowed to bytes so the blur intrinsic, built for U8 elements, can smooth
        // it with maxGain as the radius; it is then widened back to int.
        kernels.forEachIntToByte(buf11, fullBufA);

        blur(fullBufA, blurredImage, maxGain);

        kernels.forEachByteToInt(blurredImage, buf13);

        kernels.setTempR(buf13);
        kernels.setTempS(buf14);

        kernels.forEachIntPass12(buf11, buf14);
    }

    private void runPassF()
    {
        // detailGain and detailBias are passed as the decay rate and the floor level.
        kernels.setDecayRate(detailGain);
        kernels.setFloorLevel(detailBias);

        kernels.runFlush();

        this.kernels.setOutputMap(outputImage);

        // outputImage is bound as the output map and also receives pass 13's result from buf14.
        kernels.forEachIntPass13(buf14, outputImage);
    }

    private void loadLevel()
    {
        // enhanceLevel is 1..4 here, because enhance returns before this call at level 0 and
        // setEnhanceLevel clamps at 4, so the index stays within 0..3.
        LevelParams lp = levels[enhanceLevel - 1];
        radius = lp.radius;
        lowThreshold = lp.lowThreshold;
        highThreshold = lp.highThreshold;
        curveMode = lp.curveMode;
        strength = lp.strength;
        maxGain = lp.maxGain;
        detailGain = lp.detailGain;
        detailBias = lp.detailBias;

    }

    /**
     * Blocks until the background task finishes. If the task throws or is interrupted, the caller
     * gets the input back unenhanced, as at level 0.
     */
    public byte[] enhance(final byte[] input, int rows, int cols)
    {
        if (this.enhanceLevel == 0)
        {
            Log.d("ENH", "No Image Enhance");
            return input;
        }
        Log.d("ENH", "Image Enhance Start...");
        // loadLevel runs on the calling thread before the task starts, and get() blocks until the
        // task ends, so the task reads the fields this call has just set.
        loadLevel();

        EnhanceTask task = new EnhanceTask();
        task.setInput(input, rows, cols);
        try
        {
            task.execute(0);
            task.get();
            Log.d("ENH", "Image Enhance Yet.");
        }
        catch (Exception e)
        {
            Log.d("ENH", "Image Enhance Exception." );
            return input;
        }

        return task.getOutput();
    }

    private class EnhanceTask extends AsyncTask<Integer, Integer, Integer>
    {
        private int rows;
        private int cols;
        private byte[] input;
        private byte[] output;

        public void setInput(final byte[] input, int rows, int cols)
        {
            this.input = input;
            this.rows = rows;
            this.cols = cols;
            // input is read as rows × cols bytes, and output is sized to match.
            this.output = new byte[this.rows * this.cols];
        }

        public byte[] getOutput()
        {
            return this.output;
        }

        protected Integer processImage(Integer... ps)
        {
            // The filter upload comes first. allocate must come before updateLut, because it
            // creates the table allocations and resets the threshold cache that updateLut checks.
            buildLut(7);
            allocate(this.rows, this.cols);
            updateLut();

            inputImage.copy2DRangeFrom(0, 0, this.cols, this.rows, input);
            runPassA();
            runPassB();
            runPassC();
            runPassD();
            runPassE();
            runPassF();

            // blurredImage is free by now and serves as the byte buffer for the final int-to-byte
            // conversion before readout.
            applyKernel(outputImage, blurredImage);
            blurredImage.copy2DRangeTo(0, 0, this.cols, this.rows, output);

            return 0;
        }

        protected Integer doInBackground(Integer... ps)
        {
            // doInBackground runs processImage on the task's worker thread.
            return processImage(ps);
        }
    }
}
