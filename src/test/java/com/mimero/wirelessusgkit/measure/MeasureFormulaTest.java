/*
 * Checks the label text that obstetric measurement items draw. draw() gives a PointMeasure its
 * icons, bounds and a mm-per-pixel scale, adds points, and collects every string passed to
 * drawText, joined by " | ". checkTable runs each measure's GA update on sizes at and beyond the
 * ends of its table, comparing the GA label and an EDD date counted from today. The case data
 * follow days to EDD = 280 minus the GA in days, for example 6w+2d is 44 days, which gives 236.
 * The last test sets icons after points exist and draws with a point selected, and passes if no
 * exception is thrown.
 */
package com.mimero.wirelessusgkit.measure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.mimero.imaging.ImageRenderer;
import com.mimero.wirelessusgkit.view.GeneralViewer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The obstetric measures: fetal weight and its "--" branch, the gestational age tables at their ends;
 * icons that reach points already placed.
 */
@RunWith(RobolectricTestRunner.class)
public class MeasureFormulaTest {

    /** A 1000 x 1000 canvas that keeps the text drawn on it. */
    static class TextCanvas extends Canvas {
        List<String> texts = new ArrayList<>();

        TextCanvas() {
            // The bitmap only backs the canvas, because drawText below records text without
            // drawing it.
            super(Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
        }
    }

    @Before
    public void setUp() {
        // The static context is set before any measure is constructed.
        MeasureItem.context = RuntimeEnvironment.getApplication();
    }

    /** Places the points (x, y pairs) at the given mm per pixel and returns the label lines. */
    static String draw(PointMeasure m, float scale, float... xy) {
        Bitmap icon = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        m.setBitmaps(icon, icon);
        m.setBounds(new PointMeasure.Bounds(0, 0, 200, 80));
        // With 1 mm per pixel on both axes, points 50 px apart read as 50.0mm.
        m.setScaleX(scale);
        m.setScaleY(scale);
        // Takes x, y pairs, so an odd count throws at xy[i + 1].
        for (int i = 0; i < xy.length; i += 2)
            m.addPoint(new ImageRenderer.Point(xy[i], xy[i + 1]));
        TextCanvas canvas = new TextCanvas();
        m.draw(canvas);
        return String.join(" | ", canvas.texts);
    }

    @Test
    public void estimatedFetalWeight() {
        // A BPD-based weight shows "--", and FL 29 mm also falls back to "--" while FL 50 mm gives
        // a weight.
        assertEquals("BPD: 50.0mm | --", draw(new BpdEfwMeasure(), 1, 0, 0, 50, 0));
        assertEquals("FL: 50.0mm | EFW: 1504.5g", draw(new FlEfwMeasure(), 1, 0, 0, 50, 0));
        assertEquals("FL: 29.0mm | --", draw(new FlEfwMeasure(), 1, 0, 0, 29, 0));
    }

    /** cases: "size=GA/days to EDD" at the table ends, or "size" alone where there is no GA. */
    static void checkTable(Function<Float, String[]> measure, String cases) {
        for (String c : cases.split(" ")) {
            // "5.5=6w+2d/236" splits into size, GA and days, while "80" stays one part and means
            // no GA.
            String[] parts = c.split("[=/]");
            // Taken before the measure reads the clock: if the day rolls over in between, the EDD
            // is compared against the earlier day instead.
            long before = System.currentTimeMillis();
            String[] labels = measure.apply(Float.parseFloat(parts[0]));
            if (parts.length == 1) {
                assertEquals(c, "GA: - EDD: -", labels[0] + " " + labels[1]);
                continue;
            }
            assertEquals(c, "GA: " + parts[1], labels[0]);
            // parseLong makes the product long: 236 days is 20,390,400,000 ms, past the int range.
            // A negative value such as -7 dates back a week.
            long days = Long.parseLong(parts[2]) * 24 * 3600 * 1000;
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            String edd = labels[1].substring("EDD: ".length());
            if (!edd.equals(format.format(new Date(System.currentTimeMillis() + days))))
                assertEquals(c, format.format(new Date(before + days)), edd);
        }
    }

    @Test
    public void gestationalAgeTables() {
        CrlMeasure crl = new CrlMeasure();
        checkTable(v -> { crl.updateGa(v); return new String[] {crl.gaText, crl.eddText}; },
                "5.5=6w+2d/236 78=14w+0d/182 80 4");
        BpdMeasure bpd = new BpdMeasure();
        checkTable(v -> { bpd.updateGa(v); return new String[] {bpd.gaText, bpd.eddText}; },
                "26=13w+0d/189 92=40w+0d/0 93 20");
        GsMeasure gs = new GsMeasure();
        checkTable(v -> { gs.updateGa(v); return new String[] {gs.gaText, gs.eddText}; },
                "4=4w+1d/251 47=10w+2d/208 48 2");
        FlMeasure fl = new FlMeasure();
        checkTable(v -> { fl.updateGa(v); return new String[] {fl.gaText, fl.eddText}; },
                "12=13w+0d/189 74=40w+0d/0 75 10");
        HcMeasure hc = new HcMeasure();
        // HC and AC expose the same update under other names: updateLabels, and updateDates with
        // gaLabel and eddLabel.
        checkTable(v -> { hc.updateLabels(v); return new String[] {hc.gaText, hc.eddText}; },
                "80=13w+0d/189 356=41w+0d/-7 366 60");
        AcMeasure ac = new AcMeasure();
        checkTable(v -> { ac.updateDates(v); return new String[] {ac.gaLabel, ac.eddLabel}; },
                "96=15w+0d/175 358=40w+0d/0 368 80");
    }

    /** Icons set once the points stand reach them: the selected point draws with the new highlight. */
    @Test
    public void iconsSetAfterThePointsReachThem() {
        // Set before the measurement is constructed.
        GeneralViewer.dipScale = 10;
        SpectralDopplerMeasurement sd = new SpectralDopplerMeasurement();
        sd.addPoint(new ImageRenderer.Point(100, 100));
        sd.addPoint(new ImageRenderer.Point(150, 300));
        // draw() sets the icons after both points are placed and adds no new points.
        draw(sd, 1);
        // Hitting the second point exactly selects it.
        sd.hitTest(new ImageRenderer.Point(150, 300));
        assertNotNull(sd.getSelectedPoint());
        sd.draw(new TextCanvas());
    }
}
