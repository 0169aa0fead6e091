/*
 * Converts beam-by-sample echo frames into Cartesian bitmaps with RenderScript kernels, and maps
 * single points between the polar grid and the pixel grid. bind supplies the RenderScript context
 * and kernel set. configure then derives the geometry (range step, pixel spacing, origin), sizes
 * the buffers and runs a one-time scan-convert pass into sourceBuffer, and initFilters runs the
 * same kind of pass for four steered buffers. drawFrame, renderMonoFrame and renderColorFrame each
 * copy a frame into an input allocation, start an AsyncTask on the thread pool and block on get(),
 * then return a bitmap that is reused across calls. The render tasks read the window and steering
 * fields set just before they start, and use toCartesianRotated to bound the pixels they filter.
 */
package com.mimero.imaging;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.Type;

public class ScanConverter2 {
    /**
     * Radius of the curved array. It is in the same length unit as rangeStep, since toCartesian
     * adds the two together.
     */
    protected double probeRadius;
    /**
     * Full fan angle in radians, as it goes straight into Math.sin and Math.cos. It is spread
     * evenly over lineCount beams, so lineCount must be above 1 to avoid dividing by zero.
     */
    protected double sectorAngle;
    protected double timeScale;
    /**
     * Number of beams and samples per beam; a full input frame is lineCount * sampleCount bytes.
     */
    protected int lineCount;
    protected int sampleCount;
    protected int imageWidth;
    protected int imageHeight;
    /**
     * Number of range samples that the image height must cover, through the pixelSpacing formula
     * in configure.
     */
    protected int depthOffset;
    protected int renderStage;
    protected int[] lineBuffer;
    /**
     * Pixel position of the arc centre. Its x is the middle column and its y is negative, so the
     * centre lies above row 0.
     */
    protected Point origin;
    /**
     * Length covered by one pixel, used for both axes.
     */
    protected double pixelSpacing;
    /**
     * Length covered by one range sample.
     */
    protected double rangeStep;

    /**
     * Holds the unsteered scan-convert result from configure; the render tasks sample it when
     * steerIndex is 0.
     */
    protected CommandSender sourceBuffer;
    protected CommandSender filterBufferB;  // steered -7 degree
    protected CommandSender filterBufferC;  // steered 7 degree
    protected CommandSender filterBufferD;  // steered -12 degree
    protected CommandSender filterBufferE;  // steered 12 degree

    /**
     * outputBitmap and outputAlloc are created as a pair from each other; drawFrame fills the
     * allocation and then copies it into the bitmap.
     */
    protected Bitmap outputBitmap;
    protected Allocation outputAlloc;

    // RenderScript
    private RenderScript renderScript;
    private ScriptKernels kernels;
    /**
     * U8 buffer of lineCount * sampleCount entries that holds the frame for drawFrame; configure
     * makes it again each time.
     */
    protected Allocation inputAlloc;
    /**
     * Holds 256 U32 entries copied from the grayLut passed to configure.
     */
    protected Allocation lutAlloc;

    /**
     * I8 buffer for the mono path. Null means it and its palettes and temp buffers must be rebuilt
     * on the next mono render.
     */
    protected Allocation monoInput;
    protected Allocation monoTempA;
    protected Allocation monoTempB;
    protected Allocation monoPaletteA;
    protected Allocation monoPaletteB;

    /**
     * U8 buffer for the colour path, with the same null-means-rebuild rule as monoInput.
     */
    protected Allocation colorInput;
    protected Allocation colorTempA;
    protected Allocation colorTempB;
    protected Allocation colorPalette;

    /**
     * Shared target for both mono and colour renders: each call overwrites the same bitmap and
     * returns that same instance.
     */
    protected Bitmap resultBitmap;
    protected Allocation resultAlloc;

    private InitKernelsTask initTask = null;
    private CopyToBitmapTask copyTask = null;

    /**
     * Angle last seen by toPolarRotated. The cached cos and tan start at their values for angle 0,
     * so a first call with angle 0 needs no recompute.
     */
    private int lastAngleIndex = 0;
    private double cosCache = Math.cos(0.0);
    private double tanCache = Math.tan(0.0);

    /**
     * Each row is three ints, copied in row order into a flat palette of 64 * 3 entries. The row
     * count must match the 64 used in renderMonoFrame's loops and allocation sizes.
     */
    public static int[][] grayTableA = {
            {0, 2, 159},
            {0, 8, 160},
            {0, 14, 160},
            {0, 20, 161},
            {0, 27, 162},
            {0, 33, 163},
            {0, 40, 164},
            {0, 47, 165},
            {0, 54, 166},
            {0, 61, 167},
            {0, 67, 168},
            {0, 72, 168},
            {0, 77, 169},
            {0, 82, 170},
            {0, 87, 171},
            {0, 92, 172},
            {0, 97, 173},
            {0, 102, 173},
            {0, 107, 173},
            {0, 112, 173},
            {0, 117, 173},
            {0, 121, 173},
            {0, 126, 173},
            {0, 131, 173},
            {0, 136, 173},
            {0, 141, 173},
            {0, 145, 173},
            {0, 150, 173},
            {0, 155, 173},
            {0, 160, 173},
            {0, 165, 173},
            {0, 169, 173},
            {0, 172, 171},
            {0, 173, 167},
            {0, 173, 162},
            {0, 173, 157},
            {0, 173, 152},
            {0, 173, 148},
            {0, 173, 143},
            {0, 173, 138},
            {0, 173, 133},
            {0, 173, 128},
            {0, 173, 124},
            {0, 173, 119},
            {0, 173, 114},
            {0, 173, 109},
            {0, 173, 104},
            {0, 173, 100},
            {0, 173, 95},
            {0, 173, 90},
            {0, 173, 85},
            {0, 173, 80},
            {0, 173, 76},
            {0, 173, 71},
            {0, 173, 66},
            {0, 173, 61},
            {0, 173, 56},
            {0, 173, 52},
            {0, 173, 47},
            {0, 173, 43},
            {1, 173, 39},
            {3, 173, 35},
            {5, 173, 32},
            {6, 173, 31}
    };

    /**
     * Second 64-row mono palette, flattened the same way as grayTableA into monoPaletteB.
     */
    public static int[][] grayTableB = {
            {132, 2, 0},
            {134, 4, 0},
            {139, 8, 0},
            {144, 12, 0},
            {148, 17, 0},
            {150, 22, 0},
            {151, 27, 0},
            {152, 32, 0},
            {153, 37, 0},
            {154, 42, 0},
            {155, 46, 0},
            {156, 49, 0},
            {157, 51, 0},
            {158, 53, 0},
            {159, 55, 0},
            {160, 57, 0},
            {161, 59, 0},
            {162, 62, 0},
            {163, 64, 0},
            {164, 66, 0},
            {165, 68, 0},
            {166, 70, 0},
            {167, 72, 0},
            {168, 74, 0},
            {169, 76, 0},
            {170, 79, 0},
            {171, 81, 0},
            {172, 84, 1},
            {172, 87, 3},
            {173, 90, 4},
            {174, 92, 5},
            {175, 95, 6},
            {176, 98, 8},
            {177, 101, 9},
            {178, 103, 10},
            {179, 106, 12},
            {180, 109, 13},
            {181, 112, 14},
            {182, 114, 16},
            {183, 117, 17},
            {184, 120, 18},
            {185, 123, 20},
            {186, 125, 21},
            {187, 128, 22},
            {188, 131, 24},
            {189, 133, 25},
            {190, 136, 27},
            {191, 139, 28},
            {192, 141, 30},
            {193, 144, 31},
            {194, 146, 33},
            {195, 149, 34},
            {196, 151, 36},
            {197, 154, 37},
            {198, 157, 39},
            {199, 159, 40},
            {200, 162, 42},
            {201, 164, 43},
            {202, 167, 45},
            {203, 169, 46},
            {204, 171, 48},
            {205, 174, 50},
            {206, 176, 51},
            {207, 179, 53}
    };

    private MonoRenderTask monoTask = null;
    /**
     * The render window and steering index are set by renderMonoFrame or renderColorFrame just
     * before their task starts, and the task reads them on its worker thread.
     */
    private int rowStart;
    private int rowEnd;
    private int colStart;
    private int colEnd;
    private int steerIndex;

    /**
     * 128 rows of three ints, flattened into colorPalette. Its length must match the 128 used in
     * renderColorFrame.
     */
    public static int[][] colorTable = {
            {145, 13, 0},
            {146, 13, 0},
            {147, 14, 0},
            {149, 14, 0},
            {151, 15, 0},
            {152, 16, 0},
            {154, 16, 0},
            {155, 17, 0},
            {157, 17, 0},
            {159, 18, 0},
            {160, 19, 0},
            {162, 19, 0},
            {164, 21, 0},
            {166, 22, 0},
            {168, 22, 0},
            {169, 24, 0},
            {171, 25, 0},
            {172, 26, 0},
            {174, 26, 0},
            {176, 28, 0},
            {178, 29, 0},
            {180, 30, 0},
            {181, 32, 0},
            {183, 32, 0},
            {185, 34, 0},
            {187, 34, 0},
            {189, 36, 0},
            {191, 38, 0},
            {193, 39, 0},
            {195, 40, 0},
            {197, 41, 0},
            {198, 43, 0},
            {199, 44, 0},
            {200, 46, 0},
            {201, 47, 0},
            {202, 48, 0},
            {203, 50, 0},
            {204, 52, 0},
            {205, 54, 0},
            {206, 56, 0},
            {207, 58, 0},
            {207, 60, 0},
            {208, 62, 0},
            {209, 64, 0},
            {209, 66, 0},
            {210, 68, 0},
            {211, 70, 0},
            {211, 72, 0},
            {212, 74, 0},
            {212, 76, 0},
            {213, 78, 0},
            {214, 80, 0},
            {214, 82, 0},
            {215, 84, 0},
            {216, 86, 0},
            {216, 88, 0},
            {217, 90, 0},
            {217, 92, 0},
            {217, 94, 0},
            {218, 96, 0},
            {219, 98, 0},
            {220, 100, 0},
            {220, 102, 0},
            {221, 104, 0},
            {221, 106, 0},
            {222, 108, 0},
            {222, 110, 0},
            {223, 112, 0},
            {224, 114, 0},
            {225, 116, 0},
            {225, 118, 0},
            {225, 120, 0},
            {226, 122, 0},
            {227, 124, 0},
            {227, 126, 0},
            {228, 128, 0},
            {228, 130, 0},
            {229, 132, 0},
            {229, 134, 0},
            {229, 136, 0},
            {230, 138, 0},
            {230, 140, 0},
            {231, 142, 0},
            {231, 144, 0},
            {231, 146, 0},
            {232, 148, 0},
            {232, 150, 0},
            {233, 152, 0},
            {233, 154, 0},
            {233, 156, 0},
            {233, 159, 0},
            {234, 163, 0},
            {235, 167, 0},
            {235, 170, 0},
            {236, 174, 0},
            {237, 178, 0},
            {237, 182, 0},
            {238, 186, 0},
            {239, 191, 0},
            {239, 195, 0},
            {240, 199, 0},
            {241, 203, 0},
            {241, 207, 0},
            {241, 211, 0},
            {241, 216, 0},
            {241, 220, 0},
            {241, 224, 0},
            {241, 228, 0},
            {241, 233, 0},
            {241, 233, 0},
            {242, 235, 0},
            {242, 237, 0},
            {243, 241, 0},
            {243, 243, 0},
            {243, 243, 0},
            {244, 244, 0},
            {244, 244, 0},
            {245, 245, 0},
            {245, 245, 0},
            {246, 246, 0},
            {246, 246, 5},
            {247, 247, 10},
            {247, 247, 16},
            {247, 247, 22},
            {248, 248, 30},
            {249, 249, 36},
            {250, 250, 42},
            {251, 251, 48},
    };

    private ColorRenderTask colorTask = null;

    /**
     * Leaves the RenderScript context and kernels unset, so bind and then configure must run
     * before any drawing or rendering.
     */
    public ScanConverter2() {
        this.probeRadius = 0;
        this.sectorAngle = 0;
        this.timeScale = 0;
        this.lineCount = 0;
        this.sampleCount = 0;
        this.imageWidth = 0;
        this.imageHeight = 0;
        this.depthOffset = 0;
        this.renderStage = 0;
        this.lineBuffer = null;
        this.origin = new Point();
    }

    /**
     * Must precede configure, which calls into kernels and allocates with renderScript.
     */
    public void bind(RenderScript rs, ScriptKernels kernels) {
        this.renderScript = rs;
        this.kernels = kernels;
    }

    /**
     * Returns false if any allocation or the initial kernel pass throws. Fields assigned before
     * the failure stay assigned.
     */
    public boolean configure(double probeRadius, double sectorAngle, double timeScale, int lineCount, int sampleCount,
            int imageWidth, int imageHeight, int depthOffset, int[] grayLut, int expandMode) {
        // scan converter parameters
        this.probeRadius = probeRadius;
        this.sectorAngle = sectorAngle;
        this.timeScale = timeScale;
        this.lineCount = lineCount;
        this.sampleCount = sampleCount;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.depthOffset = depthOffset;

        // render script mapping
        this.kernels.setImageWidth(this.imageWidth);
        this.kernels.setImageHeight(this.imageHeight);

        // initial convert scene
        this.renderStage = 4;
        // rangeStep is inversely proportional to timeScale: for example, a timeScale of 40000
        // gives 19.5.
        this.rangeStep = 780000.0 / this.timeScale;
        // Chosen so that the centre beam at range depthOffset lands exactly on row imageHeight.
        // Example: probeRadius 40, sectorAngle 1.2, rangeStep 19.5, depthOffset 100 and
        // imageHeight 500 give (40 * (1 - 0.8253) + 1950) / 500 ≈ 3.914.
        this.pixelSpacing = (this.probeRadius * (1.0 - Math.cos(this.sectorAngle / 2.0)) + this.rangeStep * this.depthOffset)
                / this.imageHeight;
        // In mode 1, if the chord across the fan is wider than the image at the current spacing,
        // the spacing grows so the whole width fits, and the fan then fills less of the height.
        if (expandMode == 1) {
            double sectorWidth = probeRadius * Math.sin(sectorAngle / 2.0) * 2.0;
            if (sectorWidth > (pixelSpacing * imageWidth)) {
                pixelSpacing = sectorWidth / imageWidth;
            }
        }
        // Middle column; for example, a width of 400 gives 199.5.
        this.origin.posX = (this.imageWidth - 1) / 2.0;
        // With the example numbers this is -40 * 0.8253 / 3.914 ≈ -8.43. The two outer beams at
        // range 0 then land on row 0, and the centre beam at range 0 lands near row 1.79.
        this.origin.posY = -this.probeRadius * Math.cos(this.sectorAngle / 2.0) / this.pixelSpacing;
        // the overlay buffers are made again, at these sizes, by the next mono or colour render
        this.monoInput = null;
        this.colorInput = null;

        // allocate memory
        try {
            // output buffer
            if (this.outputBitmap == null) {
                this.outputBitmap = Bitmap.createBitmap(this.imageWidth, this.imageHeight, Bitmap.Config.ARGB_8888);
                this.outputAlloc = Allocation.createFromBitmap(renderScript, this.outputBitmap);

                // result image
                this.resultBitmap = Bitmap.createBitmap(this.imageWidth, this.imageHeight, Bitmap.Config.ARGB_8888);
                this.resultAlloc = Allocation.createFromBitmap(renderScript, this.resultBitmap);
            } else if ((this.outputBitmap.getWidth() != this.imageWidth) ||
                (this.outputBitmap.getHeight() != this.imageHeight)) {
                this.outputBitmap = Bitmap.createBitmap(this.imageWidth, this.imageHeight, Bitmap.Config.ARGB_8888);
                this.outputAlloc = Allocation.createFromBitmap(renderScript, this.outputBitmap);

                // result image
                this.resultBitmap = Bitmap.createBitmap(this.imageWidth, this.imageHeight, Bitmap.Config.ARGB_8888);
                this.resultAlloc = Allocation.createFromBitmap(renderScript, this.resultBitmap);
            }

            // input buffer
            this.inputAlloc = Allocation.createSized(renderScript, Element.U8(renderScript), this.lineCount * this.sampleCount);
            this.kernels.setInput(this.inputAlloc);

            // lut buffer
            this.lutAlloc = Allocation.createSized(renderScript, Element.U32(renderScript), 256);
            // grayLut must hold at least 256 entries.
            this.lutAlloc.copy1DRangeFrom(0, 256, grayLut);
            this.kernels.setLut(this.lutAlloc);

            // scan convert input output buffer
            this.sourceBuffer = CommandSender.create(this.renderScript, this.imageWidth, this.imageHeight);

            // initial command parameters
            initTask = new InitKernelsTask();
            initTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Integer)0);
            initTask.get();
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    /**
     * Needs configure first for the image size and the scan parameters that InitKernelsTask handed
     * to the kernels. Failures are only printed.
     */
    public boolean initFilters() {
        try {
            filterBufferB = CommandSender.create(renderScript, imageWidth, imageHeight);
            filterBufferC = CommandSender.create(renderScript, imageWidth, imageHeight);
            filterBufferD = CommandSender.create(renderScript, imageWidth, imageHeight);
            filterBufferE = CommandSender.create(renderScript, imageWidth, imageHeight);
            FilterSetupTask filterTask = new FilterSetupTask();
            filterTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Integer)0);
            filterTask.get();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return true;
    }

    /**
     * Returns the live origin object, so changing it changes every later conversion.
     */
    public Point getOrigin() {
        return this.origin;
    }

    /**
     * Inverse of toPolar. Range becomes a distance from the arc centre in pixels, and the beam
     * index becomes an angle from the centre beam. Example with the configure numbers: range 100
     * on the centre beam gives (1950 + 40) / 3.914 ≈ 508.4 px, so y ≈ 508.4 - 8.43 ≈ 500.
     */
    public Point toCartesian(PolarPoint polarPoint) {
        assert polarPoint != null;
        double echoLength = (polarPoint.range * this.rangeStep + this.probeRadius) / this.pixelSpacing;
        // The angle step is sectorAngle / (lineCount - 1), measured from the middle index. With
        // lineCount 5 and sectorAngle 0.8, beams 0, 2 and 4 map to -0.4, 0 and 0.4 rad.
        double irregularAngle = this.sectorAngle / (this.lineCount - 1) * (polarPoint.beamIndex - (this.lineCount - 1) / 2.0);
        double deltaX = echoLength * Math.sin(irregularAngle);
        double deltaY = echoLength * Math.cos(irregularAngle);
        Point cartPoint = new Point();
        cartPoint.posX = deltaX + this.origin.posX;
        cartPoint.posY = deltaY + this.origin.posY;
        return cartPoint;
    }

    /**
     * Angle is in degrees. x is shifted by y times sin and y is scaled by cos, and toPolarRotated
     * undoes both exactly. Example at 7 degrees: (199.5, 100) becomes about (187.3, 99.25).
     */
    public Point toCartesianRotated(PolarPoint polarPoint, int angle) {
        Point cartPoint = toCartesian(polarPoint);
        double originY = cartPoint.posY;
        double radians = (double)angle / 180.0 * Math.PI;
        double deltaX = originY * Math.sin(radians);
        cartPoint.posX -= deltaX;
        cartPoint.posY = originY * Math.cos(radians);
        return cartPoint;
    }

    public PolarPoint toPolar(Point cartPoint) {
        assert cartPoint != null;
        // Pixel offsets from the origin are turned back into lengths before the distance and angle
        // are found.
        double deltaX = (cartPoint.posX - this.origin.posX) * this.pixelSpacing;
        double deltaY = (cartPoint.posY - this.origin.posY) * this.pixelSpacing;
        double echoLength = Math.sqrt(deltaX * deltaX + deltaY * deltaY);

        double irregularAngle = Math.atan(deltaX / deltaY);
        double range = (echoLength - this.probeRadius) / this.rangeStep;
        // Reverses the angle step of toCartesian. With lineCount 128 and sectorAngle 1.2, angle 0
        // gives (0.6 + 0) / (1.2 / 127) = 63.5, the middle beam.
        double beamIndex = (this.sectorAngle / 2.0 + irregularAngle) / (this.sectorAngle / (this.lineCount - 1.0));

        PolarPoint polarPoint = new PolarPoint();
        polarPoint.beamIndex = beamIndex;
        polarPoint.range = range;
        return polarPoint;
    }

    /**
     * Inverse of toCartesianRotated: y is divided by cos and x gets y times tan added back before
     * toPolar runs.
     */
    public PolarPoint toPolarRotated(Point cartPoint, int angle) {
        // cos and tan are recomputed only when the angle differs from the previous call.
        if (angle != this.lastAngleIndex) {
            this.lastAngleIndex = angle;
            double radians = (double)angle / 180.0 * Math.PI;
            this.cosCache = Math.cos(radians);
            this.tanCache = Math.tan(radians);
        }
        double y = cartPoint.posY / this.cosCache;
        double x = cartPoint.posX + cartPoint.posY * this.tanCache;
        Point convertAlignedPoint = new Point();
        convertAlignedPoint.posX = x;
        convertAlignedPoint.posY = y;
        return toPolar(convertAlignedPoint);
    }

    public Bitmap drawFrame(byte[] spectrumData) {
        try {
            // copy input buffer
            this.inputAlloc.copy1DRangeFrom(0, this.lineCount * this.sampleCount, spectrumData);
            this.kernels.setInput(this.inputAlloc);

            // execute command queue
            this.kernels.setLineCount(this.lineCount);
            this.kernels.setSampleCount(this.sampleCount);
            CopyToBitmapTask copyToBitmapTask = new CopyToBitmapTask();
            copyToBitmapTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Integer)0);
            // Blocks until the kernel output has been copied into outputBitmap. Any exception is
            // swallowed, and the bitmap then keeps whatever it held before.
            copyToBitmapTask.get();
        } catch (Exception ex) {
        }

        // The same instance is returned on every call, so the next call overwrites what a caller
        // holds.
        return this.outputBitmap;
    }

    /**
     * Filter size 1 selects a margin of 1 pixel on each axis in MonoRenderTask.
     */
    public Bitmap renderMono(byte[] spectrumData, int startSteps, int stopSteps, int startLines, int stopLines, int angleIndex) {
        return renderMonoFrame(spectrumData, startSteps, stopSteps, startLines, stopLines, angleIndex, 1);
    }

    /**
     * startSteps and stopSteps bound the range rows, startLines and stopLines the beam indices,
     * inclusive. angleIndex picks the sampled buffer, and kernelFilter picks the filter margins.
     */
    public Bitmap renderMonoFrame(byte[] spectrumData, int startSteps, int stopSteps, int startLines, int stopLines, int angleIndex, int kernelFilter) {
        this.rowStart = startSteps;
        this.rowEnd = stopSteps;
        this.colStart = startLines;
        this.colEnd = stopLines;
        this.steerIndex = angleIndex;

        // The mono buffers and palettes are created lazily on the first call and then reused. They
        // are rebuilt on the first call after a configure, which may change the size.
        if (this.monoInput == null) {
            this.monoInput = Allocation.createSized(renderScript, Element.I8(renderScript), this.lineCount * this.sampleCount);
            // Flattens 64 rows of three channels as index * 3 + channel, so row 2 fills entries 6,
            // 7 and 8.
            int[] rgbData = new int[64 * 3];
            for (int index = 0; index < 64; ++index) {
                rgbData[index * 3] = grayTableA[index][0];
                rgbData[index * 3 + 1] = grayTableA[index][1];
                rgbData[index * 3 + 2] = grayTableA[index][2];
            }
            this.monoPaletteA = Allocation.createSized(renderScript, Element.I32(renderScript), 64 * 3);
            this.monoPaletteA.copy1DRangeFrom(0, 64 * 3, rgbData);
            this.kernels.setMonoPaletteA(this.monoPaletteA);
            for (int index = 0; index < 64; ++index) {
                rgbData[index * 3] = grayTableB[index][0];
                rgbData[index * 3 + 1] = grayTableB[index][1];
                rgbData[index * 3 + 2] = grayTableB[index][2];
            }
            this.monoPaletteB = Allocation.createSized(renderScript, Element.I32(renderScript), 64 * 3);
            this.monoPaletteB.copy1DRangeFrom(0, 64 * 3, rgbData);
            this.kernels.setMonoPaletteB(this.monoPaletteB);

            // Both temp buffers share one image-sized 2D type and therefore one stride. The colour
            // path sets the stride again from its own buffer when it is set up.
            Type type = Type.createXY(renderScript, Element.I8(renderScript), this.imageWidth, this.imageHeight);
            this.monoTempA = Allocation.createTyped(renderScript, type);
            this.kernels.setStride((int) this.monoTempA.getStride());
            this.monoTempB = Allocation.createTyped(renderScript, type);
        }

        this.monoInput.copy1DRangeFrom(0, (colEnd - colStart + 1) * this.sampleCount, spectrumData);
        this.kernels.setMonoInput(this.monoInput);
        this.kernels.setMonoTempA(this.monoTempA);
        this.kernels.setMonoTempB(this.monoTempB);

        try {
            MonoRenderTask monoRenderTask = new MonoRenderTask();
            monoRenderTask.setKernelSize(kernelFilter);
            monoRenderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Integer)0);
            // Waits for the task, so resultBitmap is filled by the time it is returned. Errors are
            // only printed.
            monoRenderTask.get();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return this.resultBitmap;
    }

    /**
     * Value 4 falls into the default case of setKernelSize, giving margins of 2 and 2.
     */
    public Bitmap renderMonoDetail(byte[] spectrumData, int startSteps, int stopSteps, int startLines, int stopLines, int angleIndex) {
        return renderMonoFrame(spectrumData, startSteps, stopSteps, startLines, stopLines, angleIndex, 4);
    }

    /**
     * Same flow as renderMonoFrame, but with U8 buffers and the 128-entry colour palette.
     */
    public Bitmap renderColorFrame(byte[] spectrumData, int startSteps, int stopSteps, int startLines, int stopLines, int angleIndex, int kernelFilter) {
        this.rowStart = startSteps;
        this.rowEnd = stopSteps;
        this.colStart = startLines;
        this.colEnd = stopLines;
        this.steerIndex = angleIndex;

        // These are created lazily as in the mono path and rebuilt after a configure.
        if (this.colorInput == null) {
            this.colorInput = Allocation.createSized(renderScript, Element.U8(renderScript), this.lineCount * this.sampleCount);
            this.colorPalette = Allocation.createSized(renderScript, Element.I32(renderScript), 128 * 3);

            // Flattened as index * 3 + channel into 384 entries.
            int[] rgbData = new int[128 * 3];
            for (int index = 0; index < 128; ++index) {
                rgbData[index * 3] = colorTable[index][0];
                rgbData[index * 3 + 1] = colorTable[index][1];
                rgbData[index * 3 + 2] = colorTable[index][2];
            }
            this.colorPalette = Allocation.createSized(renderScript, Element.I32(renderScript), 128 * 3);
            this.colorPalette.copy1DRangeFrom(0, 128 * 3, rgbData);
            this.kernels.setColorPalette(this.colorPalette);

            // U8 temp buffers sized to the image. The stride set here replaces whatever the mono
            // setup set.
            Type type = Type.createXY(renderScript, Element.U8(renderScript), this.imageWidth, this.imageHeight);
            this.colorTempA = Allocation.createTyped(renderScript, type);
            this.kernels.setStride((int) this.colorTempA.getStride());
            this.colorTempB = Allocation.createTyped(renderScript, type);
        }

        // The same byte count rule as the mono path applies: (colEnd - colStart + 1) *
        // sampleCount.
        this.colorInput.copy1DRangeFrom(0, (colEnd - colStart + 1) * this.sampleCount, spectrumData);
        this.kernels.setColorInput(this.colorInput);
        this.kernels.setColorTempA(this.colorTempA);
        this.kernels.setColorTempB(this.colorTempB);

        try {
            ColorRenderTask colorRenderTask = new ColorRenderTask();
            colorRenderTask.setKernelSize(kernelFilter);
            colorRenderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Integer)0);
            // Blocks until resultBitmap is written. Errors are only printed.
            colorRenderTask.get();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return this.resultBitmap;
    }

    /**
     * Margins of 1 and 1.
     */
    public Bitmap renderColor(byte[] spectrumData, int startSteps, int stopSteps, int startLines, int stopLines, int angleIndex) {
        return renderColorFrame(spectrumData, startSteps, stopSteps, startLines, stopLines, angleIndex, 1);
    }

    /**
     * Default-case margins of 2 and 2.
     */
    public Bitmap renderColorDetail(byte[] spectrumData, int startSteps, int stopSteps, int startLines, int stopLines, int angleIndex) {
        return renderColorFrame(spectrumData, startSteps, stopSteps, startLines, stopLines, angleIndex, 4);
    }

    /**
     * Passes the geometry as floats to the kernels, then runs the scan-convert kernel in place
     * over sourceBuffer.
     */
    private class InitKernelsTask extends AsyncTask<Integer, Integer, Integer> {
        @Override
        protected Integer doInBackground(Integer... params) {
            kernels.setScanParameters(lineCount, sampleCount, (float)probeRadius, (float)sectorAngle, (float)pixelSpacing, (float)rangeStep, (float)origin.posX, (float)origin.posY);
            kernels.forEachScanConvert(sourceBuffer.getAllocation(), sourceBuffer.getAllocation());
            return 0;
        }
    }

    /**
     * Renders from sourceBuffer into outputAlloc and copies that into outputBitmap, so configure
     * must already have filled sourceBuffer.
     */
    private class CopyToBitmapTask extends AsyncTask<Integer, Integer, Integer> {
        @Override
        protected Integer doInBackground(Integer... params) {
            kernels.forEachRenderOutput(sourceBuffer.getAllocation(), outputAlloc);
            outputAlloc.copyTo(outputBitmap);
            return 0;
        }
    }

    /**
     * The steer angle is shared kernel state, so each setSteerAngle must come right before its own
     * pass. Each pass runs in place on its buffer.
     */
    private class FilterSetupTask extends AsyncTask<Integer, Integer, Integer> {

        @Override
        protected Integer doInBackground(Integer... params) {
            kernels.setSteerAngle(-7);
            kernels.forEachSteeredConvert(filterBufferB.getAllocation(), filterBufferB.getAllocation());
            kernels.setSteerAngle(7);
            kernels.forEachSteeredConvert(filterBufferC.getAllocation(), filterBufferC.getAllocation());
            kernels.setSteerAngle(-12);
            kernels.forEachSteeredConvert(filterBufferD.getAllocation(), filterBufferD.getAllocation());
            kernels.setSteerAngle(12);
            kernels.forEachSteeredConvert(filterBufferE.getAllocation(), filterBufferE.getAllocation());
            return 0;
        }
    }

    /**
     * Sets the window on the kernels and runs the mono clear, sample and render passes in that
     * order, then copies the result into resultBitmap.
     */
    private class MonoRenderTask extends AsyncTask<Integer, Integer, Integer> {
        /**
         * Half-size margins of the filter along x and y; setKernelSize must run before execute,
         * because doInBackground reads them.
         */
        private int kernelX = 2;
        private int kernelY = 2;

        /**
         * The mapping is: 0 gives (0, 1), 1 gives (1, 1), 2 gives (1, 2), 3 gives (2, 1), and any
         * other value gives (2, 2).
         */
        public void setKernelSize(int kernelFilterSize) {
            switch (kernelFilterSize) {
                case 0:
                    kernelX = 0;
                    kernelY = 1;
                    break;
                case 1:
                    kernelX = 1;
                    kernelY = 1;
                    break;
                case 2:
                    kernelX = 1;
                    kernelY = 2;
                    break;
                case 3:
                    kernelX = 2;
                    kernelY = 1;
                    break;
                default:
                    kernelX = 2;
                    kernelY = 2;
                    break;
            }
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            // p1 to p4 are the corners of the polar window: near and far range at the first and
            // last beams.
            PolarPoint p1 = new PolarPoint();
            p1.range = rowStart;
            p1.beamIndex = colEnd;

            PolarPoint p2 = new PolarPoint();
            p2.range = rowEnd;
            p2.beamIndex = colStart;

            PolarPoint p3 = new PolarPoint();
            p3.range = rowStart;
            p3.beamIndex = colStart;

            PolarPoint p4 = new PolarPoint();
            p4.range = rowEnd;
            p4.beamIndex = colEnd;

            // Centre beam at far range; lineCount / 2 is integer division, so 128 gives 64.
            PolarPoint p5 = new PolarPoint();
            p5.range = rowEnd;
            p5.beamIndex = lineCount / 2;

            Point cp1 = toCartesianRotated(p1, steerIndex);
            Point cp2 = toCartesianRotated(p2, steerIndex);
            Point cp3 = toCartesianRotated(p3, steerIndex);
            Point cp4 = toCartesianRotated(p4, steerIndex);
            Point cp5 = toCartesianRotated(p5, steerIndex);

            // The box takes its left edge from the colStart corners, its right edge from the
            // colEnd corners, its top from the near corners and its bottom from the far corners.
            double xStart = (cp3.posX < cp2.posX) ? cp3.posX : cp2.posX;
            double xStop = (cp1.posX > cp4.posX) ? cp1.posX : cp4.posX;
            double yStart = (cp3.posY < cp1.posY) ? cp3.posY : cp1.posY;
            double yStop = (cp2.posY > cp4.posY) ? cp2.posY : cp4.posY;

            // The far arc is deepest on the centre beam, so the far corners alone would cut the
            // bottom short when the window spans that beam.
            if ((colStart <= (lineCount / 2)) && (colEnd >= (lineCount / 2))) {
                yStop = (yStop > cp5.posY) ? yStop : cp5.posY;
            }

            // Adding 0.9999999 before truncating rounds the start up, while the stop is truncated.
            // For example, 12.3 to 57.8 becomes 13 to 57, so only pixels inside the box are kept.
            int xStartInt = (int) (xStart + 0.9999999);
            int xStopInt = (int) (xStop);
            int yStartInt = (int) (yStart + 0.9999999);
            int yStopInt = (int) (yStop);
            if (yStopInt > (imageHeight - 1)) { yStopInt = imageHeight - 1; }

            // The window and steer index go to the kernels before the clear and sample passes use
            // them.
            kernels.setRenderRange(rowStart, rowEnd, colStart, colEnd, steerIndex, sampleCount);
            kernels.forEachMonoClear(monoTempB, monoTempB);
            // Steer 0 uses sourceBuffer, -7 uses filterBufferB and any other negative uses
            // filterBufferD. 7 uses filterBufferC and any other positive uses filterBufferE, so
            // -12 picks D and 3 picks E.
            if (steerIndex == 0) {
                kernels.forEachMonoSample(sourceBuffer.getAllocation(), monoTempA);
            } else {
                if (steerIndex == -7) {
                    kernels.forEachMonoSample(filterBufferB.getAllocation(), monoTempA);
                } else if (steerIndex < 0) {
                    kernels.forEachMonoSample(filterBufferD.getAllocation(), monoTempA);
                } else if (steerIndex == 7) {
                    kernels.forEachMonoSample(filterBufferC.getAllocation(), monoTempA);
                } else {
                    kernels.forEachMonoSample(filterBufferE.getAllocation(), monoTempA);
                }
            }

            // The window is clamped inward by kernelX on the left and right edges and kernelY on the
            // top and bottom, so the filter never reads outside the image.
            xStartInt = (xStartInt < kernelX) ? kernelX : xStartInt;
            yStartInt = (yStartInt < kernelY) ? kernelY : yStartInt;
            xStopInt = (xStopInt > imageWidth - 1 - kernelX) ? (imageWidth - 1 - kernelX) : xStopInt;
            yStopInt = (yStopInt > imageHeight - 1 - kernelY) ? (imageHeight - 1 - kernelY) : yStopInt;

            // Window and margins must be set before the render pass, which reads monoTempB and
            // writes resultAlloc.
            kernels.setMonoFilterWindow(xStartInt, xStopInt, yStartInt, yStopInt, kernelX, kernelY);
            kernels.forEachMonoRender(monoTempB, resultAlloc);
            resultAlloc.copyTo(resultBitmap);

            return 0;
        }
    }

    /**
     * Same window and pass order as MonoRenderTask, using the colour kernels and buffers.
     */
    private class ColorRenderTask extends AsyncTask<Integer, Integer, Integer> {
        private int kernelX = 2;
        private int kernelY = 2;

        /**
         * Same size mapping as MonoRenderTask.setKernelSize.
         */
        public void setKernelSize(int kernelFilterSize) {
            switch (kernelFilterSize) {
                case 0:
                    kernelX = 0;
                    kernelY = 1;
                    break;
                case 1:
                    kernelX = 1;
                    kernelY = 1;
                    break;
                case 2:
                    kernelX = 1;
                    kernelY = 2;
                    break;
                case 3:
                    kernelX = 2;
                    kernelY = 1;
                    break;
                default:
                    kernelX = 2;
                    kernelY = 2;
                    break;
            }
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            PolarPoint p1 = new PolarPoint();
            p1.range = rowStart;
            p1.beamIndex = colEnd;

            PolarPoint p2 = new PolarPoint();
            p2.range = rowEnd;
            p2.beamIndex = colStart;

            PolarPoint p3 = new PolarPoint();
            p3.range = rowStart;
            p3.beamIndex = colStart;

            PolarPoint p4 = new PolarPoint();
            p4.range = rowEnd;
            p4.beamIndex = colEnd;

            // Centre beam at far range, used to extend the bottom edge as in the mono task.
            PolarPoint p5 = new PolarPoint();
            p5.range = rowEnd;
            p5.beamIndex = lineCount / 2;

            Point cp1 = toCartesianRotated(p1, steerIndex);
            Point cp2 = toCartesianRotated(p2, steerIndex);
            Point cp3 = toCartesianRotated(p3, steerIndex);
            Point cp4 = toCartesianRotated(p4, steerIndex);
            Point cp5 = toCartesianRotated(p5, steerIndex);

            double xStart = (cp3.posX < cp2.posX) ? cp3.posX : cp2.posX;
            double xStop = (cp1.posX > cp4.posX) ? cp1.posX : cp4.posX;
            double yStart = (cp3.posY < cp1.posY) ? cp3.posY : cp1.posY;
            double yStop = (cp2.posY > cp4.posY) ? cp2.posY : cp4.posY;

            // Extends the bottom edge to the centre beam's far point when the window spans that
            // beam.
            if ((colStart <= (lineCount / 2)) && (colEnd >= (lineCount / 2))) {
                yStop = (yStop > cp5.posY) ? yStop : cp5.posY;
            }

            // Rounds the start up and truncates the stop, as in the mono task.
            int xStartInt = (int) (xStart + 0.9999999);
            int xStopInt = (int) (xStop);
            int yStartInt = (int) (yStart + 0.9999999);
            int yStopInt = (int) (yStop);
            if (yStopInt > (imageHeight - 1)) { yStopInt = imageHeight - 1; }

            kernels.setRenderRange(rowStart, rowEnd, colStart, colEnd, steerIndex, sampleCount);
            // colorTempB is cleared before sampling, matching the mono order.
            kernels.forEachColorClear(colorTempB, colorTempB);
            if (steerIndex == 0) {
                kernels.forEachColorSample(sourceBuffer.getAllocation(), colorTempA);
            } else {
                if (steerIndex == -7) {
                    kernels.forEachColorSample(filterBufferB.getAllocation(), colorTempA);
                } else if (steerIndex < 0) {
                    kernels.forEachColorSample(filterBufferD.getAllocation(), colorTempA);
                } else if (steerIndex == 7) {
                    kernels.forEachColorSample(filterBufferC.getAllocation(), colorTempA);
                } else {
                    kernels.forEachColorSample(filterBufferE.getAllocation(), colorTempA);
                }
            }

            // Example: with kernelX 2 and width 400, x is kept between 2 and 397.
            xStartInt = (xStartInt < kernelX) ? kernelX : xStartInt;
            yStartInt = (yStartInt < kernelY) ? kernelY : yStartInt;
            xStopInt = (xStopInt > imageWidth - 1 - kernelX) ? (imageWidth - 1 - kernelX) : xStopInt;
            yStopInt = (yStopInt > imageHeight - 1 - kernelY) ? (imageHeight - 1 - kernelY) : yStopInt;

            // The window and margins must reach the kernels before the colour render writes
            // resultAlloc.
            kernels.setColorFilterWindow(xStartInt, xStopInt, yStartInt, yStopInt, kernelX, kernelY);
            kernels.forEachColorRender(colorTempB, resultAlloc);
            resultAlloc.copyTo(resultBitmap);

            return 0;
        }
    }

    /**
     * Pixel coordinates as doubles, in the grid whose origin field marks the arc centre.
     */
    public static class Point {
        double posX;
        double posY;
    }

    /**
     * range counts samples along a beam and beamIndex is a fractional beam position, with 0 and
     * lineCount - 1 at the outer edges of the fan.
     */
    public static class PolarPoint {
        double range;
        double beamIndex;
    }
}
