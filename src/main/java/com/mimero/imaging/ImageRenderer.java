/*
 * Turns scan frames into Bitmaps through cached ScanConverter2 instances and converts between
 * beam/range coordinates and screen pixels. Call init once with the RenderScript context and
 * kernels before rendering, and call setSize once to fix the output size. forKey hands out one
 * shared ImageRenderer per key. Each render overload first calls prepare, which picks or builds a
 * converter for the frame's exam settings and row count and stores it as currentRenderer. The
 * depth, origin and coordinate methods then read that converter, so they need a render or prepare
 * to have run first.
 */
package com.mimero.imaging;

import android.graphics.Bitmap;
import android.support.v8.renderscript.RenderScript;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ImageRenderer {
    /**
     * Static and shared by every instance; set only through init, and handed to each new converter
     * in getRenderer.
     */
    protected static RenderScript renderScript;
    protected static ScriptKernels settings;
    /**
     * Built lazily on first request and then shared by all instances.
     */
    protected static Bitmap colorMap;
    protected static Bitmap colorMapAlt;


    /**
     * Null until the first prepare and again after reset.
     */
    protected ScanConverter2 currentRenderer;
    /**
     * Keyed by exam key plus "_" plus row count, e.g. "abc_2".
     */
    protected Map<String, ScanConverter2> renderers;
    /**
     * One renderer per forKey key; entries are never removed, and resetAll only clears their
     * converters.
     */
    private static Map<String, ImageRenderer> cache;
    protected Map<String, Bitmap> probeBitmaps;
    /**
     * scaledWidth and scaledHeight are the size the converters draw at; scale is height /
     * scaledHeight, the factor from drawn pixels back to full-size pixels.
     */
    protected int width, height, scaledWidth, scaledHeight, offset;
    protected float scale;

    static {
        renderScript = null;
        settings = null;
        colorMap = null;
        colorMapAlt = null;

        cache = new HashMap<String, ImageRenderer>();
    }

    public ImageRenderer() {
        renderers = new HashMap<String, ScanConverter2>();
        probeBitmaps = new HashMap<String, Bitmap>();
    }

    public static void init(RenderScript RS, ScriptKernels SK) {
        renderScript = RS;
        settings = SK;
    }

    /**
     * A null key gives null; any other key gets the same instance on every call, created on first
     * use.
     */
    public static ImageRenderer forKey(String key) {

        if ( key == null)
            return null;

        ImageRenderer renderer = cache.get(key);
        if (renderer == null) {
            renderer = new ImageRenderer();
            cache.put(key, renderer);
        }

        return renderer;
    }

    /**
     * Clears the converters of every cached renderer, so the next prepare on each builds fresh
     * ones.
     */
    public static void resetAll()
    {
        if (cache.size() > 0)
        {
            for (Map.Entry<String, ImageRenderer> entry : cache.entrySet()) {
                String key = entry.getKey();
                ImageRenderer renderer = cache.get(key);

                renderer.reset();
            }
        }
    }

    public boolean setSize(int w, int h) {
        return setSize(w, h, 0);
    }

    /**
     * The first call with positive sizes wins: once width and height are set, later calls return
     * true and change nothing. Non-positive sizes return false while still unset. Example: 1280 x
     * 960 is 1,228,800 > 307,200, so factor = sqrt(4) = 2, scaled size is 640 x 480 and scale =
     * 960 / 480 = 2.
     */
    public boolean setSize(int w, int h, int off) {
        if (width > 0 && height > 0)
            return true;

        if (w > 0 && h > 0) {
            width = w;
            height = h;

            float maxArea = 640 * 480;
            if (width * height <= maxArea) {
                scaledWidth = width;
                scaledHeight = height;
            } else {
                float factor = (float) Math.sqrt((float) width * height / maxArea);
                scaledHeight = (int) (height / factor + 0.5);
                scaledWidth = (int) (width / factor + 0.5);
            }

            scale = (float) height / scaledHeight;
            // Rounds the drawn width up to an even number, e.g. 641 becomes 642; scale uses only
            // the height, so it is unaffected.
            scaledWidth = (scaledWidth + 1) / 2 * 2;
            offset = off;
            return true;
        }

        return false;
    }

    public int getHeight() {
        return height;
    }

    public float getScale() {
        return scale;
    }

    /**
     * Converters are configured with the scaled size when they are created and kept afterwards, so
     * setSize should come before the first render.
     */
    protected ScanConverter2 getRenderer(Examination source, int lines) {
        String key = source.getKey() + "_" + lines;

        ScanConverter2 renderer = renderers.get(key);
        if (renderer == null) {
            renderer = new ScanConverter2();
            renderer.bind(renderScript, settings);
            renderer.configure(source.imaging.depth, source.imaging.sectorAngle, source.imaging.getRatio(lines),
                    source.imaging.lineCount, source.imaging.sampleCount, scaledWidth, scaledHeight, source.imaging.lineStarts[lines],
                    source.imaging.lookupTable, offset);
            // Color-flow filters are set up only for sources that support color flow.
            if (source.supportsColorFlow())
                renderer.initFilters();

            renderers.put(key, renderer);

            String prefix = source.getKey() + "_";

            // keep the cache small: drop renderers that belong to other presets
            if (renderers.size() > 4) {
                Iterator<Map.Entry<String, ScanConverter2>> iterator = renderers.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, ScanConverter2> entry = iterator.next();
                    String sKey = entry.getKey();
                    ScanConverter2 sValue = entry.getValue();
                    // The check runs after the insert, and only keys of the current source
                    // survive. Example: with prefix "A_" and keys A_0, A_1, B_0, B_1, C_0, only
                    // A_0 and A_1 stay, however many A_ keys there are.
                    if (!sKey.startsWith(prefix))
                        iterator.remove();
                }
            }
        }

        return renderer;
    }

    public void reset() {
        currentRenderer = null;
        renderers.clear();
    }

    /**
     * Builds a 1 x 256 grayscale strip per preset name and caches it. Rows are reversed: gray
     * level i lands at row 255 - i, so row 0 is the brightest. Without a probe the ramp is linear
     * under the "UNKOWN_PROBE" key. With a probe each level is its lookup table entry divided by
     * 256, e.g. 51200 gives 200.
     */
    public Bitmap getPalette(Examination probe) {
        String probeName = "UNKOWN_PROBE";
        if (probe != null)
            probeName = probe.presetName;
        Bitmap map = probeBitmaps.get(probeName);
        if (map == null) {
            int[] colors = new int[256];
            if (probe == null) {
                for(int i=0 ; i<256; i++)
                    colors[255-i] = 0xFF000000 + (i << 16)+ (i << 8) + i;
            } else {
                for(int i=0 ; i<256; i++) {
                    int c = (probe.imaging.lookupTable[i] / 256);
                    colors[255-i] = 0xFF000000 + (c << 16)+ (c << 8) + c;
                }
            }
            map = Bitmap.createBitmap(colors, 1, 256, Bitmap.Config.ARGB_8888 );
            probeBitmaps.put(probeName, map);
        }
        return map;
    }

    /**
     * Every render overload calls prepare first, so currentRenderer matches this frame's settings
     * and row count before drawing.
     */
    public Bitmap render(Frame frame) {
        prepare(frame);

        byte[] data = frame.data;
        return currentRenderer.drawFrame(data);
    }

    /**
     * Hands the frame's parameter fields to the converter in this order; the local names give the
     * role each position has in renderMonoDetail.
     */
    public Bitmap render(BFrame frame) {
        prepare(frame);

        byte[] data = frame.params.samples;
        int lineCount = frame.params.columns;
        int sampleCount = frame.params.rows;
        int startSample = frame.params.firstLinePos;
        int depth = frame.params.lastLinePos;
        int depthRange = frame.params.steering;

        return currentRenderer.renderMonoDetail(data, lineCount, sampleCount, startSample, depth, depthRange);
    }

    public Bitmap render(ArrayFrame frame) {
        prepare(frame);

        byte[] data = frame.params.pixels;
        int lineStart = frame.params.yStart;
        int lineCount = frame.params.yEnd;
        int depthRange = frame.params.xStart;
        int sampleCount = frame.params.xEnd;
        int depthOffset = frame.params.steerIndex;

        return currentRenderer.renderMono(data, lineStart, lineCount, depthRange, sampleCount, depthOffset);
    }

    public Bitmap render(CurveTrace frame) {
        prepare(frame);
        byte[] buffer = frame.params.payload;
        int depth = frame.params.width;
        int count = frame.params.height;
        int offset = frame.params.flags;
        int startIndex = frame.params.channel;
        int endIndex = frame.params.depth;

        return currentRenderer.renderColorDetail(buffer, depth,  count, offset, startIndex, endIndex);
    }

    public Bitmap render(ColorFrame frame) {
        prepare(frame);

        byte[] data = frame.params.pixels;
        int lineStart = frame.params.yStart;
        int lineCount = frame.params.yEnd;
        int depthRange = frame.params.xStart;
        int sampleCount = frame.params.xEnd;
        int depthOffset = frame.params.steerIndex;

        return currentRenderer.renderColor(data, lineStart, lineCount, depthRange, sampleCount, depthOffset);
    }

    /**
     * A 1 x 128 strip: rows 0..63 hold grayTableB in reverse order, and rows 64..127 hold
     * grayTableA in forward order.
     */
    public Bitmap getColorMap(ColorSource type) {
        if (colorMap == null)
        {
            int[][] greenColor = ScanConverter2.grayTableB;
            int[][] redColor = ScanConverter2.grayTableA;
            int[] gray = new int[128];
            for (int i = 0; i < 64; i++)
                gray[i] = 0xFF000000 | greenColor[63 - i][0] << 16 | greenColor[63 - i][1] << 8 | greenColor[63 - i][2];
            for (int i = 0; i < 64; i++)
                gray[i + 64] = 0xFF000000 | redColor[i][0] << 16 | redColor[i][1] << 8 | redColor[i][2];

            colorMap = Bitmap.createBitmap(gray, 1, 128, Bitmap.Config.ARGB_8888);
        }
        return colorMap;
    }

    /**
     * A 1 x 128 strip holding colorTable reversed, so row 0 is colorTable[127].
     */
    public Bitmap getColorMapAlt(ColorSource type) {
        if (colorMapAlt == null)
        {
            int[][] colorTable = ScanConverter2.colorTable;
            int[] map = new int[128];
            for (int i = 0; i < 128; i++)
                map[i] = 0xFF000000 | colorTable[127 - i][0] << 16 | colorTable[127 - i][1] << 8 | colorTable[127 - i][2];

            colorMapAlt = Bitmap.createBitmap(map, 1, 128, Bitmap.Config.ARGB_8888);
        }
        return colorMapAlt;
    }

    public void prepare(Frame source) {
        currentRenderer = getRenderer(source.settings, source.rows);
    }

    /**
     * Spacing per drawn pixel divided by scale gives spacing per full-size pixel. Before any
     * prepare it returns a fixed 0.2.
     */
    public float getDepthScale() {
        if (currentRenderer != null)
            return (float)currentRenderer.pixelSpacing / scale;

        return 0.2f;
    }


    /**
     * Needs a prior render or prepare; currentRenderer is read without a null check.
     */
    public float getDepth() {
        return (float)currentRenderer.rangeStep;
    }

    public static class Point {
        public float x;
        public float y;

        public Point() {
            x = 0;
            y = 0;
        }

        public Point(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }

    public Point getOrigin() {
        ScanConverter2.Point p = currentRenderer.getOrigin();
        Point point = new Point();
        point.x = (float) (p.posX * scale);
        point.y = (float) (p.posY * scale);
        return point;
    }

    /**
     * x is taken as the beam index and y as the range. The converter's Cartesian result is in
     * drawn pixels, so it is multiplied by scale to get full-size pixels.
     */
    public Point toPixel(Point coord) {
        ScanConverter2.PolarPoint polar = new ScanConverter2.PolarPoint();
        polar.beamIndex = coord.x;
        polar.range = coord.y;
        ScanConverter2.Point p = currentRenderer.toCartesian(polar);

        Point point = new Point();
        point.x = (float)(p.posX * scale);
        point.y = (float)(p.posY * scale);

        return point;
    }

    /**
     * Same as toPixel, but uses the converter's rotated conversion, with opt passed through
     * unchanged.
     */
    public Point toPixel(Point coord, int opt) {
        ScanConverter2.PolarPoint polar = new ScanConverter2.PolarPoint();
        polar.beamIndex = coord.x;
        polar.range = coord.y;
        ScanConverter2.Point p = currentRenderer.toCartesianRotated(polar, opt);

        Point point = new Point();
        point.x = (float)(p.posX * scale);
        point.y = (float)(p.posY * scale);

        return point;
    }

    /**
     * The inverse of toPixel: dividing by scale first maps full-size pixels back to drawn pixels.
     * Example: with scale 2, (400, 300) becomes (200, 150) before the polar conversion.
     */
    public Point toCoordinate(Point pixel) {
        ScanConverter2.Point point = new ScanConverter2.Point();
        point.posX = pixel.x / scale;
        point.posY = pixel.y / scale;
        ScanConverter2.PolarPoint p = currentRenderer.toPolar(point);

        Point value = new Point();
        value.x = (float) p.beamIndex;
        value.y = (float) p.range;

        return value;
    }

    public Point toCoordinate(Point pixel, int opt) {
        ScanConverter2.Point point = new ScanConverter2.Point();
        point.posX = pixel.x / scale;
        point.posY = pixel.y / scale;
        ScanConverter2.PolarPoint p = currentRenderer.toPolarRotated(point, opt);

        Point value = new Point();
        value.x = (float) p.beamIndex;
        value.y = (float) p.range;

        return value;
    }
}
