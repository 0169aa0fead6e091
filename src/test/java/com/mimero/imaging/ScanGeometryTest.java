package com.mimero.imaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.support.v8.renderscript.RenderScript;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Scan conversion (ImageRenderer, ScanConverter2, ScriptKernels): where a line sample lands on screen. */
@RunWith(RobolectricTestRunner.class)
public class ScanGeometryTest {

    @Test
    public void convexAndLinearProbes() {
        Preferences.instance = null;
        Preferences.getInstance(RuntimeEnvironment.getApplication());
        RenderScript rs = RenderScript.create(RuntimeEnvironment.getApplication());
        ImageRenderer.init(rs, new ScriptKernels(rs));
        check(new Sx2caConfig("SX-2CA AA0001"));
        check(new WlpLinearPresetA("SL-1 AA0001"));
    }

    private void check(Examination probe) {
        Examination.Imaging im = probe.imaging;
        // grey background (60) with a reflector across every line at half the depth-0 range
        byte[] samples = new byte[im.lineCount * im.sampleCount];
        int reflector = im.lineStarts[0] / 2;
        for (int line = 0; line < im.lineCount; line++) {
            for (int s = 0; s < im.sampleCount; s++)
                samples[line * im.sampleCount + s] = (byte) (Math.abs(s - reflector) <= 1 ? 255 : 60);
        }
        Frame frame = new Frame();
        frame.settings = probe;
        frame.rows = 0;
        frame.data = samples;
        ImageRenderer renderer = ImageRenderer.forKey("GEOMETRY_" + probe.getKey());
        renderer.setSize(960, 720); // rendered at 640 x 480, view coordinates scaled by 1.5
        Bitmap image = renderer.render(frame);
        String name = probe.getKey();
        assertEquals(name, 640, image.getWidth());
        float scale = renderer.getScale();
        assertEquals(name, 1.5f, scale, 1e-6);

        // the probe face on the centre line, and the depth the view shows below it: depths[0] mm
        float centre = (im.lineCount - 1) / 2f;
        ImageRenderer.Point face = renderer.toPixel(new ImageRenderer.Point(centre, 0));
        assertEquals(name, 319.5f * scale, face.x, 0.01f);
        float mmPerViewPixel = renderer.getDepthScale();
        assertEquals(name, im.depths[0], (720 - face.y) * mmPerViewPixel, im.depths[0] * 0.01f);

        // the reflector half way down shows as the brightest row of the centre column
        float expectedRow = (face.y + im.depths[0] / 2f / mmPerViewPixel) / scale;
        int brightest = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            if ((image.getPixel(320, y) & 0xFF) > (image.getPixel(320, brightest) & 0xFF))
                brightest = y;
        }
        assertEquals(name, expectedRow, brightest, 2f);
        // and where toPixel puts it near the first line
        ImageRenderer.Point edge = renderer.toPixel(new ImageRenderer.Point(1, reflector));
        assertTrue(name, (image.getPixel((int) (edge.x / scale + 0.5f), (int) (edge.y / scale + 0.5f)) & 0xFF) > 200);

        // inside the scan grey, outside (top corner, beyond the first line) black
        assertEquals(name, 0xFF000000, image.getPixel(0, 0));
        ImageRenderer.Point outside = renderer.toPixel(new ImageRenderer.Point(-8, im.sampleCount / 2f));
        assertEquals(name, 0xFF000000, image.getPixel((int) (outside.x / scale), (int) (outside.y / scale)));
        int grey = image.getPixel(320, (int) (expectedRow / 2)) & 0xFF;
        assertTrue(name, grey > 0 && grey < 255);

        // toCoordinate inverts toPixel, unsteered and steered
        float[][] points = {{0, 0}, {im.lineCount - 1, im.sampleCount - 1}, {im.lineCount / 3f, 100.5f}};
        for (int steer : new int[] {0, 7, -12}) {
            for (float[] p : points) {
                ImageRenderer.Point q = new ImageRenderer.Point(p[0], p[1]);
                ImageRenderer.Point back = steer == 0 ? renderer.toCoordinate(renderer.toPixel(q))
                        : renderer.toCoordinate(renderer.toPixel(q, steer), steer);
                assertEquals(name + " steer " + steer, p[0], back.x, 0.01f);
                assertEquals(name + " steer " + steer, p[1], back.y, 0.05f);
            }
        }
    }
}
