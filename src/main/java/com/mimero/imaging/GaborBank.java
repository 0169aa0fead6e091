/*
 * Builds, once and on first request, a table of 768 integer 7×7 kernels: three channels, each with
 * 16 scales and 16 orientations. Each kernel is a rotated elliptical Gaussian whose widths come
 * from a logistic curve. It is scaled so its peak is 127 and stored flattened in filters, with a
 * rounded reciprocal of its sum in norms. initParams must run before each channel's kernels,
 * because it rewrites the shared sigma arrays for that channel.
 */
package com.mimero.imaging;

public class GaborBank
{
    private static GaborBank instance = null;

    private final int kernelSize = 7;
    private final int numScales = 16;
    private final int numAngles = 16;

    private double[] sigmaX = new double[numScales];
    private double[] sigmaY = new double[numScales];
    private double[] angles = new double[numAngles];

    private int maxVal;
    private int normScale;

    private int[] filters;
    private int[] norms;

    public static synchronized GaborBank getInstance()
    {
        if (instance == null)
        {
            instance = new GaborBank();
            instance.buildFilters();
        }

        assert (instance != null);
        return instance;
    }

    public int[] getFilters()
    {
        return filters;
    }

    private void buildFilters()
    {
        if (filters != null)
            return;

        // Preallocate space for the flattened filter bank.
        filters = new int[kernelSize * kernelSize * numScales * numAngles * 3];
        norms = new int[numAngles * numScales * 3];

        initParams(0);

        for (int s = 0; s < numScales; ++s)
        {
            for (int a = 0; a < numAngles; ++a)
            {
                buildKernel(s, a, 0);
            }
        }

        initParams(1);

        for (int s = 0; s < numScales; ++s)
        {
            for (int a = 0; a < numAngles; ++a)
            {
                buildKernel(s, a, 1);
            }
        }

        initParams(2);

        for (int s = 0; s < numScales; ++s)
        {
            for (int a = 0; a < numAngles; ++a)
            {
                buildKernel(s, a, 2);
            }
        }

    }

    private void buildCurve(double[] curve, int count, double min, double max, double shift, double stretch)
    {
        // Fills count points evenly from min to max and maps them through a logistic step centered
        // on shift, with slope set by stretch. It then rescales so the first and last points land
        // exactly on min and max.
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

    private void initParams(int channel)
    {
        // With range 0..1, shift 1 and stretch 0.5 the raw curve runs from about 0.12 up to 0.5,
        // the lower half of the step, so after rescaling the values rise slowly and then faster.
        buildCurve(sigmaX, numScales, 0.0, 1.0, 1.0, 0.5);
        buildCurve(sigmaY, numScales, 0.0, 1.0, 1.0, 0.5);

        double minSize = 5.0f;
        if (channel == 1)
            minSize = 4.0f;
        else if (channel == 2)
            minSize = 3.0f;
        double maxSize = 3.0f * minSize;

        for (int s = 0; s < numScales; ++s)
        {
            // sigmaX grows from minSize to three times minSize while sigmaY shrinks from minSize
            // to 1: channel 0 spans 5..15 and 5..1, channel 1 spans 4..12 and 4..1, and channel 2
            // spans 3..9 and 3..1.
            this.sigmaX[s] = minSize + (sigmaX[s] * (maxSize - minSize));
            this.sigmaY[s] = minSize - (sigmaY[s] * (minSize - 1.0f));
        }

        for (int i = 0; i < numAngles; ++i)
            this.angles[i] = 180.0 * i / numAngles;

        int precision = 8;
        int multFrac = 22;

        // Largest signed value.
        this.maxVal = ((1 << (precision - 1)) - 1);
        // normScale is 2^22 = 4194304, the numerator of each kernel's norm.
        this.normScale = 1 << multFrac;
    }

    private void buildKernel(int scaleIndex, int angleIndex, int channelIndex)
    {
        // Kernels are laid out by channel, then scale, then angle: channel 1, scale 2, angle 3
        // gives index 256 + 32 + 3 = 291, which starts at element 291 × 49 = 14259.
        int filterIndex = scaleIndex * numAngles + angleIndex;
        if (channelIndex == 1)
            filterIndex += numScales * numAngles;
        else if (channelIndex == 2)
            filterIndex += 2 * numScales * numAngles;

        int fillOffset = filterIndex * kernelSize * kernelSize;
        double sx2 = this.sigmaX[scaleIndex] * this.sigmaX[scaleIndex];
        double sy2 = this.sigmaY[scaleIndex] * this.sigmaY[scaleIndex];
        double theta = -Math.PI * this.angles[angleIndex] / 180;
        double[] unitFilter = new double[kernelSize * kernelSize];
        int filterPos = 0;

        int halfSize = kernelSize / 2;
        for (int x = 0; x < kernelSize; ++x)
        {
            for (int y = 0; y < kernelSize; ++y)
            {
                double arg1 = Math.cos(theta) * (x - halfSize) + Math.sin(theta) * (y - halfSize);
                double arg2 = -Math.sin(theta) * (x - halfSize) + Math.cos(theta) * (y - halfSize);
                double filterVal = Math.exp(-Math.PI * (arg1 * arg1 / sx2 + arg2 * arg2 / sy2));

                unitFilter[filterPos++] = filterVal;
            }
        }

        // The center point evaluates to exp(0) = 1 and every other point is smaller but positive,
        // so max ends at 1 and the scaling puts 127 at the center.
        double min = unitFilter[0];
        double max = unitFilter[0];

        for (int i = 1; i < kernelSize * kernelSize; ++i)
        {
            if (unitFilter[i] < min)
                min = unitFilter[i];
            else if (unitFilter[i] > max)
                max = unitFilter[i];
        }

        if (min < 0 && -min > max)
            max = -min;

        for (int i = 0; i < kernelSize * kernelSize; ++i)
        {
            unitFilter[i] /= max;
            unitFilter[i] *= this.maxVal;
        }

        for (int i = 0; i < kernelSize * kernelSize; ++i)
        {
            this.filters[fillOffset + i] = (int)unitFilter[i];
        }

        double sum = 0;
        for (int i = 0; i < kernelSize * kernelSize; ++i)
            sum += unitFilter[i];

        // The sum uses the scaled values before truncation; a sum of 1000 gives round(4194304 /
        // 1000) = 4194.
        int intNorm = (int)(this.normScale / sum + 0.5);
        this.norms[filterIndex] = intNorm;
    }
}
