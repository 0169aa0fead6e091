package com.mimero.wirelessusgkit.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaFormat;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.mimero.imaging.ConnectionManager;
import com.mimero.imaging.ImageRenderer;
import com.mimero.wirelessusgkit.R;
import com.mimero.wirelessusgkit.externalinterface.WirelessUSGSetting;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowToast;

import standin.StandInProbe;

/** One test a job, from the measures to the close, through the fragment against the stand-in probe (JobHarness). */
@RunWith(RobolectricTestRunner.class)
public class JobsBTest {
    /**
     * The current test's harness. tap, pickExam, frozen, measure and call all read it, so each
     * test assigns it before using them.
     */
    JobHarness h;

    /**
     * Runs after every test, passed or failed, so each test gets a fresh harness and probe.
     */
    @After
    public void close() throws Exception {
        JobHarness.end();
    }

    /** What a view draws: its texts, lines and circles. */
    static class Drawn extends Canvas {
        /**
         * Every string drawn, in drawing order, whichever of the two drawText overloads was used.
         */
        final List<String> texts = new ArrayList<>();
        /**
         * Each line is stored as {x0, y0, x1, y1} and each circle as {x, y, r}, in the view's own
         * pixel coordinates.
         */
        final List<float[]> lines = new ArrayList<>(), circles = new ArrayList<>();

        Drawn(View v) {
            // Bitmap.createBitmap throws on a zero width or height, so a view that has not been
            // laid out still gets a 1x1 backing bitmap.
            super(Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888));
            // The field initialisers have already run once super returns, so the overrides below
            // can add to the lists while the view draws. Drawing happens only here, so a new Drawn
            // is needed to see anything drawn later.
            v.draw(this);
        }

        /**
         * The overrides record their arguments and do not call super. Other calls, such as
         * drawRect or drawPath, still reach the real Canvas.
         */
        @Override public void drawText(String t, float x, float y, Paint p) { texts.add(t); }
        /**
         * Records only the characters from s up to e, which is the part this overload draws.
         */
        @Override public void drawText(CharSequence t, int s, int e, float x, float y, Paint p) { texts.add(t.subSequence(s, e).toString()); }
        @Override public void drawLine(float x0, float y0, float x1, float y1, Paint p) { lines.add(new float[] {x0, y0, x1, y1}); }
        @Override public void drawCircle(float x, float y, float r, Paint p) { circles.add(new float[] {x, y, r}); }
    }

    /**
     * The down time and the event time are the same instant and the meta state is 0. The event
     * goes straight to v, so x and y are in v's own coordinates. It is recycled once dispatch has
     * returned.
     */
    static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    void tap(View v, float x, float y) {
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        touch(v, MotionEvent.ACTION_UP, x, y);
        // Idles so the main looper can run whatever the view posted in response to the tap before
        // the caller reads any state.
        h.idleFor(20);
    }

    /** The numbers in the texts that start with the label, in drawing order. */
    static List<Float> values(List<String> texts, String label) {
        // For label "Dist" and text "Dist: 12.5mm", the part after "Dist: " is "12.5mm", and the
        // regex cuts from the first character that is not a minus, digit or dot, leaving 12.5.
        // "Angle: 90.0°" gives 90.0. Text with no number after the label makes Float.parseFloat
        // throw.
        List<Float> out = new ArrayList<>();
        for (String t : texts)
            if (t.startsWith(label + ": "))
                out.add(Float.parseFloat(t.substring(label.length() + 2).replaceAll("[^-0-9.].*", "")));
        return out;
    }

    /** Taps the row of the exam list popup that shows the label. */
    void pickExam(String label) {
        h.click(R.id.btn_examinations);
        ListView list = (ListView) h.find(R.id.examinations_lv);
        // The label is compared with equals against each adapter item, so it must match an item
        // exactly.
        int i = items(list).indexOf(label);
        // Builds the row view from the adapter and passes it with position and id both set to i,
        // so the list's item-click listener runs as it would for a real tap on that row.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        h.idleFor(50);
    }

    /**
     * The SX-2C probe connected. The socket thread finishes the connection (GainChannel.setActive
     * resets the run bit) just after the Wi-Fi label shows, so a press within those milliseconds
     * can be lost: wait as a user would.
     */
    static JobHarness open() throws Exception {
        JobHarness h = JobHarness.open("SX-2C");
        h.idleFor(300);
        return h;
    }

    /** Live frames, then freeze: the frozen cine loop a user measures and saves. */
    ScanPanel frozen() {
        h.live();
        h.click(R.id.button_frezz);
        // The save button becoming enabled is the sign that the freeze has taken effect. The test
        // waits for it for up to 5 s.
        assertTrue("not frozen", h.idleUntil(() -> h.find(R.id.button_save_image).isEnabled(), 5000));
        return h.viewer();
    }

    /**
     * Opens the measure menu and picks the item. The taps that follow on the mark view place that
     * measure's points.
     */
    void measure(int item) {
        h.click(R.id.button_measure);
        h.click(item);
    }

    @Test
    public void generalMeasuresShowTheirValues() throws Exception {
        h = open();
        View marks = ((GeneralViewer) frozen()).markView;
        // mm converts screen pixels to the length the labels show. Every expected value below is a
        // pixel distance multiplied by mm.
        float mm = ImageRenderer.forKey("GENERAL_VIEW_DSCOR").getDepthScale();
        measure(R.id.measure_length);
        // A length from (100,100) to (100,200) spans 100 px, so Dist is 100*mm.
        tap(marks, 100, 100);
        tap(marks, 100, 200);
        measure(R.id.measure_area);
        // Three taps for an area: a 100 px wide axis from x=60 to x=160 and a third point 40 px
        // below it. The expected ellipse area is π·50·40·mm²/100.
        tap(marks, 60, 60);
        tap(marks, 160, 60);
        tap(marks, 110, 100);
        measure(R.id.measure_trace);
        // The trace goes round a 100 by 70 px rectangle. The test expects its area to be
        // 100·70·mm²/100 and its circumference (100+70)·2·mm; it reads the second Circ value, so
        // the ellipse comes first in drawing order.
        touch(marks, MotionEvent.ACTION_DOWN, 50, 150);
        touch(marks, MotionEvent.ACTION_MOVE, 150, 150);
        touch(marks, MotionEvent.ACTION_MOVE, 150, 220);
        touch(marks, MotionEvent.ACTION_UP, 50, 220);
        measure(R.id.measure_angle);
        // With the first tap as the vertex, the arms run (100,0) and (0,100), which gives the
        // expected 90.0°.
        tap(marks, 100, 100);
        tap(marks, 200, 100);
        tap(marks, 100, 200);
        List<String> texts = new Drawn(marks).texts;
        assertEquals(100 * mm, values(texts, "Dist").get(0), 0.01);
        List<Float> areas = values(texts, "Area");
        assertEquals(Math.PI * 50 * 40 * mm * mm / 100, areas.get(0), 0.01);
        assertEquals(100 * 70 * mm * mm / 100, areas.get(1), 0.01);
        assertEquals((100 + 70) * 2 * mm, values(texts, "Circ").get(1), 0.02);
        assertTrue(texts.toString(), texts.contains("Angle: 90.0°"));
    }

    @Test
    public void obstetricMeasuresGiveAgeDueDateAndWeight() throws Exception {
        h = open();
        pickExam("Obstetric");
        View marks = ((GeneralViewer) frozen()).markView;
        measure(R.id.measure_ga_crl);
        // The CRL spans 50 px, the BPD 100 px, and the AC three taps forming an ellipse.
        tap(marks, 100, 60);
        tap(marks, 100, 110);
        measure(R.id.measure_bpd_efw);
        tap(marks, 150, 60);
        tap(marks, 150, 160);
        measure(R.id.measure_ga_ac);
        tap(marks, 100, 60);
        tap(marks, 196, 60);
        tap(marks, 148, 97);
        List<String> texts = new Drawn(marks).texts;
        assertEquals(texts.toString(), 1, values(texts, "CRL").size());
        assertEquals(texts.toString(), 1, values(texts, "AC").size());
        List<String> due = new ArrayList<>();
        for (String t : texts)
            if (t.startsWith("EDD: "))
                due.add(t.substring(5));
        // Each "GA: Nw+Dd" text is paired with the EDD text at the same position among the EDD
        // texts. The due date is today plus 280 − (7N + D) days; for example, 12w+3d gives 280 −
        // 87 = 193 days from today.
        int n = 0;
        for (String t : texts) {
            Matcher ga = Pattern.compile("GA: (\\d+)w\\+(\\d+)d").matcher(t);
            if (ga.matches())
                assertEquals(LocalDate.now().plusDays(280 - 7 * Integer.parseInt(ga.group(1)) - Integer.parseInt(ga.group(2))).toString(), due.get(n++));
        }
        // Exactly two gestational ages must appear among the drawn texts, each with a matching due
        // date.
        assertEquals(texts.toString(), 2, n);
        float bpd = values(texts, "BPD").get(0);
        // EFW is expected to be 900·BPD/10 − 5200 within 5; for example, a BPD of 90 gives 8100 −
        // 5200 = 2900.
        assertEquals(900 * bpd / 10 - 5200, values(texts, "EFW").get(0), 5);
    }

    @Test
    public void dopplerAndMModeMeasures() throws Exception {
        h = open();
        h.live();
        h.click(R.id.button_b_mode);
        h.click(R.id.button_b_m);
        // The test waits until the M trace has a width, because the drags below are placed as
        // fractions of that width.
        assertTrue(h.idleUntil(() -> h.viewer() instanceof BModeView && ((BModeView) h.viewer()).motionView.getWidth() > 0, 10000));
        // Thirty frames fill the trace, so the span between the cursors covers recorded data.
        h.frames(30);
        h.click(R.id.button_frezz);
        assertTrue(h.idleUntil(() -> h.find(R.id.button_play).isEnabled(), 5000));
        BModeView bm = (BModeView) h.viewer();
        View trace = bm.motionView;
        // Dragging the second cursor from 80% to 98% of the width opens a span, and the label must
        // show a positive whole rate.
        h.drag(trace, trace.getWidth() * 0.8f, 20, trace.getWidth() * 0.98f, 20);
        assertTrue(bm.heartLabel.getText().toString(), bm.heartLabel.getText().toString().matches("Heart rate: [1-9]\\d*bpm"));
        // the second cursor dragged back onto the first: no span, no rate
        h.drag(trace, trace.getWidth() * 0.98f, 20, trace.getWidth() * 0.8f, 20);
        assertEquals("Heart rate: - bpm", bm.heartLabel.getText().toString());

        // Leaves the frozen state so the mode can be changed to PW.
        h.live();
        h.click(R.id.button_b_mode);
        h.click(R.id.button_pw);
        assertTrue(h.idleUntil(() -> h.viewer() instanceof PwExView, 10000));
        h.frames(5);
        h.click(R.id.button_frezz);
        // The measure button becoming enabled is taken as the sign that the PW freeze has
        // finished.
        assertTrue(h.idleUntil(() -> h.find(R.id.button_measure).isEnabled(), 5000));
        PwExView pw = (PwExView) h.viewer();
        View marks = pw.markView;
        // the spectrum as the user sees it, in the mark view's coordinates; the baseline is its middle
        int[] m = new int[2], s = new int[2];
        marks.getLocationInWindow(m);
        pw.motionView2.getLocationInWindow(s);
        // top is the spectrum's top edge in mark-view coordinates and base is its vertical middle.
        // finger is added to each tap's y so the placed point lands at the intended height.
        float top = s[1] - m[1], base = top + pw.motionView2.getHeight() / 2f, finger = 0.7f * GeneralViewer.dipScale;
        measure(R.id.measure_pw_heart);
        // The two heart-rate calipers sit 100 px apart, 10 px above the baseline.
        tap(marks, 100, base - 10 + finger);
        tap(marks, 200, base - 10 + finger);
        List<String> texts = new Drawn(marks).texts;
        assertTrue("heart rate calipers placed on the spectrum: " + texts, values(texts, "HR").get(0) > 0);
        measure(R.id.measure_pw_sd);
        // PS is placed 30% of the way from the top to the baseline and ED 80%, so PS is further
        // from the baseline and must read higher than ED.
        tap(marks, 100, top + (base - top) * 0.3f + finger);
        tap(marks, 200, top + (base - top) * 0.8f + finger);
        texts = new Drawn(marks).texts;
        float ps = values(texts, "PS").get(0), ed = values(texts, "ED").get(0);
        assertTrue(texts.toString(), ps > ed && ed > 0);
        // S/D is PS/ED and RI is (PS − ED)/PS; for example, PS 60 and ED 20 give S/D 3 and RI
        // 0.667.
        assertEquals(ps / ed, values(texts, "S/D").get(0), 0.01);
        assertEquals((ps - ed) / ps, values(texts, "RI").get(0), 0.01);
        measure(R.id.measure_pw_speed);
        // The velocity point is placed at the same height as the PS caliper, so it must read the
        // same value.
        tap(marks, 150, top + (base - top) * 0.3f + finger);
        assertEquals(ps, values(new Drawn(marks).texts, "Vel").get(0), 0.01);
        // a quick tap selects the point and leaves it in place; a tap on the result box then
        // selects no point, and an arrow of the pad still shown moves nothing
        tap(marks, 150 - finger, top + (base - top) * 0.3f);
        // Gives any delayed handling of the tap time to run before the value is read again.
        h.idleFor(400);
        assertEquals(ps, values(new Drawn(marks).texts, "Vel").get(0), 0.01);
        // The tap lands 5 px inside the top-left corner of the active marker's bounds, which is
        // the result box.
        tap(marks, pw.markView.activeMarker.getBounds().x + 5, pw.markView.activeMarker.getBounds().y + 5);
        h.click(R.id.pw_ex_btn_up);
        assertEquals(ps, values(new Drawn(marks).texts, "Vel").get(0), 0.01);
    }

    @Test
    public void annotationPadDeleteAndClear() throws Exception {
        h = open();
        GeneralViewer g = (GeneralViewer) frozen();
        View marks = g.markView;
        // d plays the same role as finger in the PW test: the offset between a touch and the point
        // it places or selects.
        float mm = ImageRenderer.forKey("GENERAL_VIEW_DSCOR").getDepthScale(), d = 0.7f * GeneralViewer.dipScale;
        h.click(R.id.button_annote);
        // A tap in annotation mode opens the text field at that point.
        tap(marks, 100, 100);
        assertTrue(g.annotateEdit.isShown());
        g.annotateEdit.setText("liver");
        // A tap elsewhere ends the edit; "liver" must then appear among the drawn texts.
        tap(marks, 250, 200);
        measure(R.id.measure_length);
        // The first length spans 60 px and the second 100 px. Two 2 px moves of the second one's
        // end point make it 104 px.
        tap(marks, 100, 60);
        tap(marks, 160, 60);
        measure(R.id.measure_length);
        tap(marks, 100, 100);
        tap(marks, 100, 200);
        // the second measure's end point, then the pad: down twice (2 px each)
        tap(marks, 100 - d, 200 - d);
        assertTrue(h.find(R.id.enhance_fivebuttons_layout).isShown());
        h.click(R.id.enhance_btn_down);
        h.click(R.id.enhance_btn_down);
        List<String> texts = new Drawn(marks).texts;
        assertTrue(texts.toString(), texts.contains("liver"));
        List<Float> dist = values(texts, "Dist");
        assertEquals(texts.toString(), 2, dist.size());
        assertEquals(60 * mm, dist.get(0), 0.01);
        assertEquals(104 * mm, dist.get(1), 0.01);
        // the second measure's label box (4.5 boxes of 70 dp above the bottom, 180 dp wide), then delete
        float dp = marks.getResources().getDisplayMetrics().density;
        // x = width − 90 dp is the middle of a 180 dp box at the right edge. y = height − 315 dp +
        // 70 dp + 35 dp = height − 210 dp, the middle of the second 70 dp box counted from the top
        // of the stack.
        tap(marks, marks.getWidth() - 90 * dp, marks.getHeight() - 4.5f * 70 * dp + 70 * dp + 35 * dp);
        // Deletes the selected (second) measure, leaving only the 60 px one.
        h.click(R.id.enhance_clean);
        dist = values(new Drawn(marks).texts, "Dist");
        assertEquals(1, dist.size());
        assertEquals(60 * mm, dist.get(0), 0.01);
        // Clear removes every drawn text, the annotation included.
        h.click(R.id.button_clear);
        assertEquals(new ArrayList<String>(), new Drawn(marks).texts);
    }

    @Test
    public void biopsyGuideDrawnAndMoved() throws Exception {
        h = open();
        h.live();
        h.click(R.id.button_biopsy);
        // The guide's adjust controls stay disabled until a guide type is chosen.
        assertFalse(h.find(R.id.biopsy_enhance).isEnabled());
        h.click(R.id.biopsy_inplane);
        GeneralViewer g = (GeneralViewer) h.viewer();
        ImageRenderer renderer = ImageRenderer.forKey("GENERAL_VIEW_DSCOR");
        // x0 is the x of the image origin, where the guide's position is measured.
        float mm = renderer.getDepthScale(), x0 = renderer.getOrigin().x;
        // The starting values are read before the pad moves, so the expected labels can be given
        // relative to them.
        float position = USBiopsyView.linearGuide.position;
        int angle = USBiopsyView.linearGuide.angle;
        // Down moves the in-plane guide 0.5 mm and right turns it by 1°, as the two label
        // assertions below expect.
        h.click(R.id.enhance_btn_down);
        h.click(R.id.enhance_btn_right);
        assertEquals(String.format("Position: %.1fmm", position + 0.5f), h.text(R.id.enhance_biopsy_position_label).getText());
        assertEquals("Angle: " + (angle + 1) + "°", h.text(R.id.enhance_biopsy_angel_label).getText());
        float[] line = new Drawn(g.biopsyView).lines.get(0);
        float slope = (line[3] - line[1]) / (line[2] - line[0]);
        // The slope of the drawn line must equal tan of the new angle.
        assertEquals(Math.tan(Math.toRadians(angle + 1)), slope, 1e-3);
        // Extending the line to x0 gives its y there, which must equal the new position converted
        // to pixels (position + 0.5)/mm, within half a pixel.
        assertEquals((position + 0.5f) / mm, line[1] + slope * (x0 - line[0]), 0.5);

        h.click(R.id.button_biopsy);
        h.click(R.id.biopsy_outplane);
        float x = USBiopsyView.convexGuide.positionX;
        // Out of plane, right moves the circle 0.5 mm along x. The Y position shares the position
        // label view, which now starts "PositionY: ".
        h.click(R.id.enhance_btn_right);
        assertEquals(String.format("PositionX: %.1fmm", x + 0.5f), h.text(R.id.enhance_biopsy_position_x_label).getText());
        assertTrue(h.text(R.id.enhance_biopsy_position_label).getText().toString().startsWith("PositionY: "));
        float[] circle = new Drawn(g.biopsyView).circles.get(0);
        // The circle's centre sits at x0 plus the new x position in pixels, and its radius is the
        // guide's radius in pixels.
        assertEquals(x0 + (x + 0.5f) / mm, circle[0], 0.5);
        assertEquals(USBiopsyView.convexGuide.radius / mm, circle[2], 0.5);

        // left-right and up-down flips of the guide (and image); then back
        for (int flip : new int[] {R.id.biopsy_r, R.id.biopsy_l}) {
            h.click(R.id.button_biopsy);
            h.click(flip);
        }
        h.frames(2);
        // After one right-left flip and one up-down flip, both image flips are on and the guide is
        // still drawn as one circle.
        assertTrue(g.imageView.flipHorizontal && g.imageView.flipVertical);
        assertEquals(1, new Drawn(g.biopsyView).circles.size());
        // Choosing the same two flips again turns both flips off.
        for (int flip : new int[] {R.id.biopsy_r, R.id.biopsy_l}) {
            h.click(R.id.button_biopsy);
            h.click(flip);
        }
        h.frames(2);
        assertFalse(g.imageView.flipHorizontal || g.imageView.flipVertical);
        h.click(R.id.button_biopsy);
        // Clearing removes every line and circle and hides the position label.
        h.click(R.id.biopsy_clear);
        Drawn cleared = new Drawn(g.biopsyView);
        assertEquals(0, cleared.lines.size() + cleared.circles.size());
        assertFalse(h.find(R.id.enhance_biopsy_position_label).isShown());
    }

    @Test
    public void saveImageWritesJpegAndDicom() throws Exception {
        // Robolectric denies permissions that are not granted, and saving needs external storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        WirelessUSGSetting.setDefaultPath("USG/saved");
        WirelessUSGSetting.enableImageList(true);
        // The patient JSON uses single quotes and a name containing an apostrophe, which checks
        // how the name is quoted in the saved files and the callbacks.
        WirelessUSGSetting.setPatientInfo("{'Patient_ID':'P-9','Patient_Name':\"Ann O'Lee\",'Patient_Gender':0,'Patient_Birth':'1990-05-17'}");
        try {
            h = open();
            frozen();
            h.click(R.id.button_save_image);
            // call waits for each callback and returns its path and patient JSON.
            String[] image = call("onSaveImage"), dicom = call("onSaveDcm");
            assertTrue(image[0], image[0].endsWith(".jpg") && image[0].contains("/USG/saved/"));
            BitmapFactory.Options size = new BitmapFactory.Options();
            assertNotNull(BitmapFactory.decodeFile(image[0], size));
            // The JPEG has the width of the image area on screen.
            assertEquals(h.find(R.id.image_area).getWidth(), size.outWidth);
            byte[] dcm = Files.readAllBytes(new File(dicom[0]).toPath());
            // A DICOM Part 10 file has a 128-byte preamble followed by the "DICM" marker.
            assertEquals("DICM", new String(dcm, 128, 4, StandardCharsets.US_ASCII));
            // ISO-8859-1 maps every byte to one char, so text stored in the binary file can be
            // searched as a String.
            assertTrue(new String(dcm, StandardCharsets.ISO_8859_1).contains("Ann O'Lee"));
            // The callbacks carry the patient with single quotes, an escaped apostrophe and this
            // key order; JSONObject still reads the name back from it.
            String patient = "{'Patient_Name':'Ann O\\'Lee','Patient_ID':'P-9','Patient_Gender':0,'Patient_Birth':'1990-05-17'}";
            assertEquals(patient, image[1]);
            assertEquals(patient, dicom[1]);
            assertEquals("Ann O'Lee", new JSONObject(image[1]).getString("Patient_Name"));
            // With the image list enabled, the save adds one entry to the report image adapter.
            assertEquals(1, ReportImageAdapter.getInstance(null).getCount());
            // a file where the folder should be (a save 2 s after the last): nothing is saved or reported
            assertTrue(new File(Environment.getExternalStorageDirectory(), "USG-file").createNewFile());
            WirelessUSGSetting.setDefaultPath("USG-file/saved");
            // Clears the recorded calls so only callbacks from the saves below are counted.
            h.calls.clear();
            h.idleFor(2100);
            h.click(R.id.button_save_image);
            h.idleFor(300);
            assertEquals(0, h.calls.stream().filter(c -> c.startsWith("onSaveImage ")).count());
            assertEquals(0, h.calls.stream().filter(c -> c.startsWith("onSaveDcm ")).count());
            // no default path: the WirelessUSG folder
            WirelessUSGSetting.setDefaultPath(null);
            h.idleFor(2100);
            // The test waits past 2 s again so this save is not held back by the previous one.
            h.click(R.id.button_save_image);
            assertTrue(call("onSaveDcm")[0].contains("/WirelessUSG/"));
        } finally {
            // Puts back the settings changed at the top of the test.
            WirelessUSGSetting.setDefaultPath("WirelessUSG");
            WirelessUSGSetting.enableImageList(false);
            clearPatient();
        }
    }

    /** Path and patient of the first callback of this name, waited for. */
    String[] call(String name) {
        // Waits up to 30 s for the first recorded call that starts with the name and a space.
        assertTrue(name, h.idleUntil(() -> h.calls.stream().anyMatch(c -> c.startsWith(name + " ")), 30000));
        String c = h.calls.stream().filter(x -> x.startsWith(name + " ")).findFirst().get();
        // A call is recorded as "name path {json}", so the path runs from after the name to " {"
        // and the patient JSON starts at the brace. For example, "onSaveImage /x/a.jpg {…}" gives
        // {"/x/a.jpg", "{…}"}. Only the first match is returned, so callers clear h.calls between
        // saves.
        int brace = c.indexOf(" {");
        return new String[] {c.substring(name.length() + 1, brace), c.substring(brace + 1)};
    }

    @Test
    public void saveVideoEncodesTheCineLoop() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // an H.264 encoder for the codec list; each frame it is given becomes one 8-byte sample
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 320, 240))
                        .setColorFormats(new int[] {CodecCapabilities.COLOR_FormatYUV420SemiPlanar}).build()).build());
        ShadowMediaCodec.addEncoder("test.avc.encoder", new ShadowMediaCodec.CodecConfig(8 << 20, 64, (in, out) -> {
            // Any non-empty input buffer gives 8 zero bytes of output, and the whole input is
            // marked consumed so the codec takes the next frame.
            if (in.remaining() > 0)
                out.put(new byte[8]);
            in.position(in.limit());
        }));
        h = open();
        ScanPanel viewer = frozen();
        // frameText reads "k/n", and n is the number of frames in the cine loop.
        String loop = viewer.frameText.getText().toString();
        int frames = Integer.parseInt(loop.substring(loop.indexOf('/') + 1));
        h.click(R.id.button_save_video);
        String[] video = call("onSaveVideo");
        assertTrue(video[0], video[0].endsWith(".mp4"));
        // At 8 bytes per encoded frame, a file of exactly 8·n bytes shows that each cine frame
        // became one sample.
        assertEquals(8L * frames, new File(video[0]).length());
        // When saving ends, the frame counter is hidden and the save button is enabled again.
        assertFalse(h.find(R.id.save_video_count).isShown());
        assertTrue(h.find(R.id.button_save_video).isEnabled());
        // no H.264 encoder (and no default path): no video is reported saved, and the buttons come back
        WirelessUSGSetting.setDefaultPath(null);
        // Removes the test encoder, so no H.264 encoder is listed any more.
        ShadowMediaCodecList.reset();
        // Resets the toast record so the count below covers only this second save.
        ShadowToast.reset();
        h.calls.clear();
        try {
            h.click(R.id.button_save_video);
            // The save button coming back is the sign that the failed save has ended.
            h.await("save ended", () -> h.find(R.id.button_save_video).isEnabled());
            h.idleFor(300);
        } finally {
            WirelessUSGSetting.setDefaultPath("WirelessUSG");
        }
        assertEquals(0, h.calls.stream().filter(c -> c.startsWith("onSaveVideo ")).count());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void reportPageTakesImageAndSaves() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        h = open();
        frozen();
        h.click(R.id.button_patient);
        // The intent the patient button started is used to build the ReportActivity the host would
        // have shown.
        Intent started = shadowOf(h.activity).getNextStartedActivity();
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class, started).setup().get();
        WebView page = findWebView(report.getWindow().getDecorView());
        String url = shadowOf(page).getLastLoadedUrl();
        assertEquals("file:///android_asset/report/report_0.html", url);
        // Opening the asset shows the page the WebView loaded exists in the app's assets.
        report.getAssets().open("report/report_0.html").close();
        // The bridge object's class is not named here, so postMessage is reached by reflection,
        // the way the page would call it through the "JsBridge" name.
        Object js = shadowOf(page).getJavascriptInterface("JsBridge");
        // the page's "Add current image" button
        js.getClass().getMethod("postMessage", String.class).invoke(js, "{\"Function\":\"loadImage\",\"Param\":[]}");
        h.idleFor(100);
        // The app answers by loading a javascript: URL that hands the current image to the page as
        // loadRawImage.
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("javascript:loadMTForJSWithJson('{\"Function\":\"loadRawImage\",\"Param1\":\"/9j/"));
        // the page's "Save report": its canvas as a JPEG data URL
        Bitmap sheet = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        js.getClass().getMethod("postMessage", String.class).invoke(js, "{\"Function\":\"saveReport\",\"Param\":[\"data:image/jpeg;base64," + ReportBridge.encodeBitmap(sheet) + "\"]}");
        String[] saved = call("onSaveReport");
        BitmapFactory.Options size = new BitmapFactory.Options();
        assertNotNull(BitmapFactory.decodeFile(saved[0], size));
        // The saved report keeps the 80 px height of the sheet the page sent.
        assertEquals(80, size.outHeight);
        // Saving the report closes the report page.
        assertTrue(report.isFinishing());
    }

    /**
     * A depth-first search that returns the first WebView found, or null. A view that is not a
     * ViewGroup fails the loop condition at once.
     */
    static WebView findWebView(View v) {
        if (v instanceof WebView)
            return (WebView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            WebView w = findWebView(((ViewGroup) v).getChildAt(i));
            if (w != null)
                return w;
        }
        return null;
    }

    @Test
    public void examPresetIsSentToTheProbe() throws Exception {
        h = open();
        // Only commands sent after the exam is picked are searched, by skipping this many.
        int before = h.probe.commands().size();
        pickExam("Cardiac");
        assertEquals("Cardiac", h.text(R.id.btn_examinations).getText());
        // the cardiac preset turns harmonic imaging on; the default (abdomen) has it off
        assertTrue(h.idleUntil(() -> h.probe.commands().stream().skip(before)
                .anyMatch(c -> c.contains(" settings ") && c.contains("harmonic=1") && c.contains("focus=2")), 5000));
    }

    @Test
    public void probeSettingsChannelAndInformation() throws Exception {
        h = open();
        // The time label comes from the frozen viewer; its colour is checked once the information
        // option has been switched.
        TextView time = ((GeneralViewer) frozen()).timeLabel;
        h.click(R.id.button_preset);
        Intent request = shadowOf(h.activity).getNextStartedActivity();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, request).setup().get();
        // The form is the first child of the content view. The test uses child 1 as the channel
        // wheel, 2 as the information checkbox and 3 as the OK button.
        ViewGroup form = (ViewGroup) ((ViewGroup) settings.findViewById(android.R.id.content)).getChildAt(0);
        LoopView wheel = (LoopView) form.getChildAt(1);
        // SX-2C is a 5 GHz probe: the wheel lists 40, 44, 48, ...; tap the row two below the centre
        float row = wheel.lineSpacingMultiplier * wheel.itemTextHeight;
        tap(wheel, wheel.getWidth() / 2f, wheel.getHeight() / 2f + 2 * row);
        h.idleFor(500);
        ((CheckBox) form.getChildAt(2)).performClick();
        try {
            h.idleFor(1300);
            // >>> 24 keeps the alpha byte of the ARGB colour; 0 means the time label is drawn
            // fully transparent once information is switched off.
            assertEquals(0, time.getCurrentTextColor() >>> 24);
            form.getChildAt(3).performClick();
            ShadowActivity result = shadowOf(settings);
            assertEquals(Activity.RESULT_OK, result.getResultCode());
            // Hands the settings page's result to the host activity as onActivityResult would.
            shadowOf(h.activity).receiveResult(request, result.getResultCode(), result.getResultIntent());
            h.await("channel command", () -> h.last("5C C5").equals("5C C5 30 00 channel 48"));
            // the phone leaves the probe's network while the page is open: OK says "not connected"
            h.click(R.id.button_preset);
            request = shadowOf(h.activity).getNextStartedActivity();
            settings = Robolectric.buildActivity(SettingActivity.class, request).setup().get();
            JobHarness.joinWifi(null);
            h.await("Wi-Fi label cleared", () -> h.text(R.id.wifilabel).length() == 0);
            // The command count is taken before OK, so the check below proves nothing was sent
            // while disconnected.
            int sent = h.probe.commands().size();
            form = (ViewGroup) ((ViewGroup) settings.findViewById(android.R.id.content)).getChildAt(0);
            form.getChildAt(3).performClick();
            shadowOf(h.activity).receiveResult(request, Activity.RESULT_OK, shadowOf(settings).getResultIntent());
            // The toast is checked straight after the result, before any idling.
            assertEquals(h.activity.getString(R.string.not_connected), ShadowToast.getTextOfLatestToast());
            h.idleFor(300);
            assertEquals(sent, h.probe.commands().size());
        } finally {
            // Switches image information back on, since the checkbox above turned it off.
            WirelessUSGFragment.setImageShowInformation(true);
        }
    }

    @Test
    public void wifiListConnectAndReconnect() throws Exception {
        h = JobHarness.embed();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // the last probe network joined, as onRunChanged saves it: joined again on resume (after 2.5 s)
        PrefsHelper.getPrefs(h.activity).edit().putString("lastConnectWifi", "SX-3C AB0007").commit();
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // WifiConfiguration keeps an SSID in double quotes, so the saved network name is compared
        // with quotes added.
        assertTrue(h.idleUntil(() -> "\"SX-3C AB0007\"".equals(joined(wifi)), 5000));
        // one location permission missing: only that one is asked for
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        h.click(R.id.button_wifi);
        // Only the denied FINE permission is in the request; COARSE is still granted.
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION), Arrays.asList(shadowOf(h.activity).getLastRequestedPermission().requestedPermissions));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        scan(wifi, "SX-2C AA0001", "HomeNet", "SX-2CX AA0002");
        // With Wi-Fi connection disabled, the button only reports onWifiConnecting once.
        WirelessUSGSetting.disableWifiConnection(true);
        try {
            h.click(R.id.button_wifi);
            assertEquals(1, h.count("onWifiConnecting"));
        } finally {
            WirelessUSGSetting.disableWifiConnection(false);
        }
        h.click(R.id.button_wifi);
        ListView list = (ListView) h.find(h.activity.getResources().getIdentifier("wifi_list", "id", h.activity.getPackageName()));
        // Of the three scanned networks, the list shows only "SX-2C AA0001".
        assertEquals(Arrays.asList("SX-2C AA0001"), items(list));
        scan(wifi, "SS-1 BB0002", "SX-2C AA0001");
        h.click(h.activity.getResources().getIdentifier("wifi_refresh", "id", h.activity.getPackageName()));
        // The refresh rescans; the test waits up to 3 s for both probe networks to be listed, SS-1
        // first.
        assertTrue(h.idleUntil(() -> items(list).size() == 2, 3000));
        assertEquals(Arrays.asList("SS-1 BB0002", "SX-2C AA0001"), items(list));
        // Clicking a row joins that network.
        list.getAdapter().getView(0, null, list).performClick();
        assertTrue(h.idleUntil(() -> "\"SS-1 BB0002\"".equals(joined(wifi)), 3000));
        // a touch on the popup closes it
        touch(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), MotionEvent.ACTION_DOWN, 1, 1);
        // The popup's touch handler closes it, so the list is no longer shown.
        assertFalse(list.isShown());
    }

    static void scan(WifiManager wifi, String... ssids) {
        List<ScanResult> results = new ArrayList<>();
        for (String ssid : ssids) {
            // Only SSID is set on each result; the other fields keep their defaults.
            ScanResult r = new ScanResult();
            r.SSID = ssid;
            results.add(r);
        }
        shadowOf(wifi).setScanResults(results);
    }

    static List<Object> items(ListView list) {
        List<Object> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            out.add(list.getAdapter().getItem(i));
        return out;
    }

    /**
     * Looks up the configuration of the last enabled network id and returns its quoted SSID, or
     * null if no network has been enabled.
     */
    static String joined(WifiManager wifi) {
        android.util.Pair<Integer, Boolean> last = shadowOf(wifi).getLastEnabledNetwork();
        return last == null ? null : shadowOf(wifi).getWifiConfiguration(last.first).SSID;
    }

    @Test
    public void patientLabels() throws Exception {
        // A birth date 30 years and 10 days ago makes the age exactly 30. Gender 1 is shown as
        // Female.
        LocalDate birth = LocalDate.now().minusYears(30).minusDays(10);
        WirelessUSGSetting.setPatientInfo("{'Patient_ID':'P-17','Patient_Name':'Jane Roe','Patient_Gender':1,'Patient_Birth':'" + birth + "'}");
        try {
            h = JobHarness.embed();
            assertEquals("Name: Jane Roe", h.text(R.id.patient_name_label).getText());
            assertEquals("ID: P-17", h.text(R.id.patient_id_label).getText());
            assertEquals("Sex: Female", h.text(R.id.patient_sex_label).getText());
            assertEquals("Age: 30", h.text(R.id.patient_age_label).getText());
        } finally {
            clearPatient();
        }
    }

    static void clearPatient() {
        // Empty ID and name with today's birth date, the values later tests expect to find.
        WirelessUSGSetting.setPatientInfo("{'Patient_ID':'','Patient_Name':'','Patient_Gender':0,'Patient_Birth':'" + LocalDate.now() + "'}");
    }

    static long timerThreads() {
        // java.util.Timer names its thread "Timer-" followed by a serial number, so this counts
        // the live timer threads.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    @Test
    public void closeStopsAndReleasesTheProbe() throws Exception {
        h = open();
        h.live();
        StandInProbe probe = h.probe;
        // The probe is kept in a local so the test can still read its commands after the close and
        // stop it itself in finally.
        h.probe = null;
        try {
            JobHarness.end();
            assertEquals(1, h.count("onFinish"));
            // After end, the manager no longer holds a controller.
            assertEquals(null, ConnectionManager.getInstance(null).getController());
            // the app polls the probe every 100 ms while connected: after the close it sends nothing
            int heard = probe.commands().size();
            // 500 ms covers five 100 ms polls, so any command still sent would show.
            Thread.sleep(500);
            assertEquals(heard, probe.commands().size());
            // the timers the fragment's view starts end with it, however often it is made again
            h.idleFor(200);
            long timers = timerThreads();
            // A second embed and end must not leave extra timer threads; the test waits up to 3 s
            // for the count to return to its earlier value.
            JobHarness.embed();
            JobHarness.end();
            for (long end = System.currentTimeMillis() + 3000; timerThreads() > timers && System.currentTimeMillis() < end; )
                Thread.sleep(10);
            assertEquals(timers, timerThreads());
        } finally {
            probe.stop();
        }
    }
}
