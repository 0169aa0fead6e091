package com.mimero.imaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.support.v8.renderscript.RenderScript;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Colour and PDI line data before display (ImageProcessor, FrameRenderer), the overlay render of
 * ScanConverter2 and the steered mask of ScanConverter.
 */
@RunWith(RobolectricTestRunner.class)
public class LineDataTest {

    @Before
    public void setUp() {
        Preferences.instance = null;
        Preferences.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Colour data of lines 40..80, samples 100..200, as ImagingController.makeBModeFrame passes it. */
    @Test
    public void strongNegativeFlowKeepsItsSign() {
        ImageProcessor processor = new Sx2caConfig("SX-2CA AA0001").createFrameSource();
        byte[] data = new byte[16384];
        Arrays.fill(data, (byte) -127);
        byte[] out = processor.processSigned(data, 40, 80, 100, 200);
        assertEquals(-127, out[10 * 512 + 150]);
    }

    /** PDI data, as ImagingController.makeColorFrame passes it: bright power stays after the warm-up. */
    @Test
    public void brightPowerSurvivesTheStrongMask() {
        ImageProcessor processor = new Sx2caConfig("SX-2CA AA0001").createFrameSource();
        byte[] out = null;
        for (int frame = 0; frame < 5; frame++) {
            byte[] data = new byte[16384];
            Arrays.fill(data, (byte) 200);
            out = processor.processUnsigned(data, 40, 80, 100, 200);
        }
        assertEquals(200, out[10 * 512 + 150] & 0xFF);
    }

    /** SS-3HS PDI block: the median and the 3-of-5 vote take samples as 0..255. */
    @Test
    public void pdiFilterReadsSamplesUnsigned() {
        FrameRenderer renderer = (FrameRenderer) new WapScanMode("SS-3HS AA0001").createFrame();
        byte[] block = new byte[16384];
        Arrays.fill(block, (byte) 255);
        // row 0, column 60: itself 50, below it 100, the next row's neighbours 200
        block[60] = 50;
        block[512 + 60] = 100;
        block[512 + 58] = (byte) 200;
        block[512 + 62] = (byte) 200;
        byte[] out = null;
        for (int frame = 0; frame < 3; frame++)
            out = renderer.medianFilterUnsigned(block, 16, 40, 80);
        assertEquals(255, out[40] & 0xFF);
        assertEquals(200, out[60] & 0xFF);
    }

    /** A converter configured again at another image size still draws the colour and PDI overlays. */
    @Test
    public void overlaysAfterConfiguringAnotherSize() {
        RenderScript rs = RenderScript.create(RuntimeEnvironment.getApplication());
        Examination.Imaging im = new Sx2caConfig("SX-2CA AA0001").imaging;
        ScanConverter2 converter = new ScanConverter2();
        converter.bind(rs, new ScriptKernels(rs));
        byte[] flow = new byte[41 * im.sampleCount];
        Arrays.fill(flow, (byte) 60);
        for (int[] size : new int[][] {{320, 240}, {640, 480}}) {
            converter.configure(im.depth, im.sectorAngle, im.getRatio(0), im.lineCount, im.sampleCount,
                    size[0], size[1], im.lineStarts[0], im.lookupTable, 0);
            // value 60 takes entry 30 of the velocity palette, and of the power palette
            assertTrue(shown(converter.renderMono(flow, 100, 300, 60, 100, 0), ScanConverter2.grayTableB[30]) > 0);
            assertTrue(shown(converter.renderColor(flow, 100, 300, 60, 100, 0), ScanConverter2.colorTable[30]) > 0);
        }
    }

    private static int shown(Bitmap b, int[] rgb) {
        int n = 0;
        for (int y = 0; y < b.getHeight(); y++)
            for (int x = 0; x < b.getWidth(); x++)
                if (b.getPixel(x, y) == (0xFF000000 | rgb[0] << 16 | rgb[1] << 8 | rgb[2]))
                    n++;
        return n;
    }

    /** Linear head, 0.3 mm lines, steered -60 degrees at offset 5 as ImageSettings.applySteering passes it. */
    @Test
    public void steeredMaskAboveTheImage() {
        ScanConverter converter = new ScanConverter(128, 512, 0.3f, 0f, 0.078f);
        converter.setSteer(5f, -60);
        // the steered line starts above the first column and crosses the last one inside the image
        boolean band = false;
        for (int s = 0; s < 512; s++)
            band |= converter.mask[127 * 512 + s] == 16;
        assertTrue(band);
    }
}
