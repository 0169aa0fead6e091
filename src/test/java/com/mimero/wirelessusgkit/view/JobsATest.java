package com.mimero.wirelessusgkit.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.AudioTrack;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.mimero.imaging.ConnectionManager;
import com.mimero.imaging.EventHandler;
import com.mimero.imaging.Examination;
import com.mimero.imaging.ProbeControl;
import com.mimero.imaging.ProbeFrame;
import com.mimero.imaging.Sx2cDualConfig;
import com.mimero.wirelessusgkit.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLegacyCanvas;

/** One test a job, from embedding to the cine loop and the dual-head probe, through the fragment against the stand-in probe. */
@RunWith(RobolectricTestRunner.class)
public class JobsATest {

    private JobHarness h;

    @After
    public void close() throws Exception {
        // Without this, the next test would meet this test's activity, probe and callback.
        JobHarness.end();
    }

    private String text(View v) {
        return ((android.widget.TextView) v).getText().toString();
    }

    /** The host adds the fragment on a tablet; joining a probe's network is noticed. */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void embed() throws Exception {
        h = JobHarness.embed();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, h.activity.getRequestedOrientation());
        assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) h.fragment().getView()).getOrientation());
        assertEquals("1.10.29", text(h.find(R.id.version_name)));
        h.idleFor(100);
        // Without a probe the freeze button stays disabled.
        assertFalse(h.find(R.id.button_frezz).isEnabled());
        JobHarness.joinWifi("SX-2C AA0001");
        // Joining the network named "SX-2C AA0001" alone, with no probe running, selects the
        // dual-head device.
        h.await("Wi-Fi monitoring", () -> ConnectionManager.getInstance(null).getDevice() instanceof Sx2cDualConfig);
        // the panel on screen moves to another container
        LinearLayout other = new LinearLayout(h.activity);
        ScanPanel.attachTo(other, h.viewer(), WirelessUSGFragment.patientView);
        // attachTo moves the panel: its root view's parent becomes the new container.
        assertEquals(other, h.viewer().getRootView().getParent());
    }

    /** An SX-2C network: its Examination and controller, sockets up and running, label, exam list. */
    @Test
    public void probeConnected() throws Exception {
        h = JobHarness.open("SX-2C");
        assertTrue(ConnectionManager.getInstance(null).getController() instanceof ProbeFrame);
        h.await("status commands", () -> !h.last("5A A5").isEmpty());
        assertEquals("SX-2C AA0001", text(h.find(R.id.wifilabel)));
        assertTrue(h.find(R.id.button_frezz).isEnabled());
        assertTrue(h.find(R.id.btn_examinations).isShown());
        assertEquals(h.activity.getString(R.string.abdomen), text(h.find(R.id.btn_examinations)));
    }

    /** The phone leaves the probe's network as the probe starts, before the screen hears of the start. */
    @Test
    public void networkLeftAsTheProbeStarts() throws Exception {
        h = JobHarness.open("SX-2C");
        JobHarness.joinWifi(null);
        h.await("network left", () -> text(h.find(R.id.wifilabel)).isEmpty());
        int sent = h.probe.commands().size();
        JobHarness.joinWifi("SX-2C AA0001");
        // the main looper is not run: the start is queued for it when the probe gets commands again
        for (long end = System.currentTimeMillis() + 15000; h.probe.commands().size() == sent && System.currentTimeMillis() < end; )
            Thread.sleep(5);
        // The network is left again before the queued start is handled.
        JobHarness.joinWifi(null);
        for (long end = System.currentTimeMillis() + 15000; ConnectionManager.getInstance(null).getDevice() != null && System.currentTimeMillis() < end; )
            Thread.sleep(5);
        // The queued start now runs late, and it must not bring the label back.
        h.idleFor(500);
        assertEquals("", text(h.find(R.id.wifilabel)));
    }

    /** An SL-1 (ProbeControl, with its own command socket) connects on each fresh join of its network. */
    @Test
    public void commandSocketProbeConnectsOnEachJoin() throws Exception {
        h = JobHarness.open("SL-1");
        assertTrue(ConnectionManager.getInstance(null).getController() instanceof ProbeControl);
        // Four leave-and-join cycles, each of which has to reconnect.
        for (int i = 0; i < 4; i++) {
            JobHarness.joinWifi(null);
            h.await("network left", () -> text(h.find(R.id.wifilabel)).isEmpty());
            JobHarness.joinWifi("SL-1 AA0001");
            h.await("connected again", () -> text(h.find(R.id.wifilabel)).equals("SL-1 AA0001"));
        }
    }

    /** The SL-1 probe closing its connections is noticed: the Wi-Fi label clears. */
    @Test
    public void commandSocketProbeLost() throws Exception {
        h = JobHarness.open("SL-1");
        // Stopping the probe closes its sockets while the app is still connected.
        h.probe.stop();
        h.await("probe lost", () -> text(h.find(R.id.wifilabel)).isEmpty());
    }

    /** A second handler registered with the manager hears of the probe as the fragment does. */
    @Test
    public void secondHandlerHearsTheProbe() throws Exception {
        h = JobHarness.embed();
        List<String> heard = Collections.synchronizedList(new ArrayList<String>());
        EventHandler second = new EventHandler() {
            @Override
            public void onDeviceChanged(Examination device) {
                heard.add("device");
            }

            @Override
            public void onRunChanged(boolean running) {
                heard.add("running " + running);
            }
        };
        ConnectionManager.getInstance(null).addHandler(second);
        try {
            h.connect("SX-2C");
            h.await("events heard", () -> heard.contains("device") && heard.contains("running true"));
        } finally {
            // The manager is a singleton: a handler left registered would hear later tests.
            ConnectionManager.getInstance(null).removeHandler(second);
        }
    }

    /** Live frames give a grey sector image, labels, a depth scale and onRealTimeImage. */
    @Test
    public void liveImage() throws Exception {
        h = JobHarness.open("SX-2C").live();
        GeneralViewer v = (GeneralViewer) h.viewer();
        Bitmap image = v.imageView.bitmap;
        // More than a quarter of the pixels are grey and not black; the sector leaves the rest
        // dark.
        assertTrue(JobHarness.pixels(image, false) > image.getWidth() * image.getHeight() / 4);
        assertEquals(0, JobHarness.pixels(image, true));
        assertEquals("GN: 80dB", text(v.gainLabel));
        assertEquals("D: 220mm", text(v.zoomLabel));
        assertEquals(h.activity.getString(R.string.live), text(v.modeText));
        assertFalse(h.scale().isEmpty());
        // The image passed to the host is as wide as the image area.
        assertEquals(h.find(R.id.image_area).getWidth(), h.lastImage.getWidth());
    }

    /** Freeze clears the run bit the app sends; the probe stops, the UI shows frozen. */
    @Test
    public void freeze() throws Exception {
        h = JobHarness.open("SX-2C").live();
        // Bit 0x80 of status byte 2 is the run bit.
        assertTrue((h.probe.lastStatus()[2] & 0x80) != 0);
        h.click(R.id.button_frezz);
        h.await("run bit cleared", () -> (h.probe.lastStatus()[2] & 0x80) == 0);
        String freeze = h.activity.getString(R.string.freeze);
        h.await("frozen label", () -> text(h.viewer().modeText).equals(freeze));
        // Frames already in flight may still arrive; after this, 500 ms must bring no new image.
        h.idleFor(300);
        int images = h.count("onRealTimeImage");
        h.idleFor(500);
        assertEquals(images, h.count("onRealTimeImage"));
        assertFalse(h.find(R.id.button_gain_add).isEnabled());
        assertTrue(h.find(R.id.button_play).isEnabled());
    }

    /** Gain up twice and down once: the gain code in the status command, the label, the saved gain. */
    @Test
    public void gain() throws Exception {
        h = JobHarness.open("SX-2C").live();
        h.click(R.id.button_gain_add);
        h.click(R.id.button_gain_add);
        // Gain sits in the low 7 bits of status byte 3: it starts at 80 ("GN: 80dB"), and two
        // steps up give 82.
        h.await("gain 82 sent", () -> (h.probe.lastStatus()[3] & 0x7F) == 82);
        h.click(R.id.button_gain_minus);
        h.await("gain 81 sent", () -> (h.probe.lastStatus()[3] & 0x7F) == 81);
        h.await("gain label", () -> text(((GeneralViewer) h.viewer()).gainLabel).equals("GN: 81dB"));
        // Gain is saved under the model key, not the head key.
        assertEquals(81, JobHarness.prefs().getInt("SX-2C_GAIN", 0));
    }

    /** button_zoom steps the depth 2 -> 1 -> 0 -> 3 -> 2 in the status bits; label and scale follow. */
    @Test
    public void depth() throws Exception {
        h = JobHarness.open("SX-2C").live();
        // The starting depth 2 is 220 mm, so the scale's deepest label is 22 cm.
        assertEquals("22", h.scale());
        int[] depths = {1, 0, 3, 2};
        String[] labels = {"D: 160mm", "D: 90mm", "D: 305mm", "D: 220mm"}, scales = {"16", "9", "31", "22"};
        for (int i = 0; i < 4; i++) {
            int depth = depths[i];
            String label = labels[i], scale = scales[i];
            h.click(R.id.button_zoom);
            // Depth sits in the low 2 bits of status byte 2, and it wraps from 0 to 3.
            h.await("depth " + depth, () -> (h.probe.lastStatus()[2] & 3) == depth
                    && text(((GeneralViewer) h.viewer()).zoomLabel).equals(label));
            assertEquals(scale, h.scale());
        }
    }

    /** Focus, dynamic range, harmonic and enhancement: 5F F5 values sent, settings saved, labels. */
    @Test
    public void imageSettings() throws Exception {
        h = JobHarness.open("SX-2C").live();
        for (int id : new int[] {R.id.button_focuspos, R.id.button_dynamicrange, R.id.button_harmonic, R.id.button_imageenhance})
            h.click(id);
        // One click each gives dr=90, adaptive=0, harmonic=1 and focus=3.
        h.await("settings sent", () -> h.last("5F F5").endsWith("dr=90 adaptive=0 harmonic=1 focus=3"));
        SharedPreferences saved = JobHarness.prefs();
        // Focus, dynamic range and harmonic are saved under the head key "SX-2CA"; enhancement is
        // saved under the model key.
        assertEquals(3, saved.getInt("SX-2CA_FOCUS", 0));
        assertEquals(90, saved.getInt("SX-2CA_DR", 0));
        assertTrue(saved.getBoolean("SX-2CA_HARMONIC", false));
        assertEquals(3, saved.getInt("SX-2C_ENH", 0));
        EnhanceViewer v = (EnhanceViewer) h.viewer();
        h.await("labels", () -> text(v.enhLabel).equals("ENH: 3") && text(v.drLabel).equals("DR: 90")
                && text(v.frequencyLabel).equals("F: H5.0 MHz"));
    }

    /** The TGC popup's bars and reset: 5E E5 curve packets sent, curve saved. */
    @Test
    public void tgc() throws Exception {
        h = JobHarness.open("SX-2C").live();
        // pop_layout opens the TGC popup, and find also searches popups.
        h.click(R.id.pop_layout);
        ((SeekBar) h.find(R.id.pop_seek1)).setProgress(10);
        ((SeekBar) h.find(R.id.pop_seek8)).setProgress(250);
        // Bars 1 and 8 are curve values 0 and 7; the two trailing values stay 0.
        h.await("curve sent", () -> h.last("5E E5").endsWith("tgc 10 0 0 0 0 0 0 250 0 0"));
        assertEquals(250, JobHarness.prefs().getInt("SX-2C_CURVE7", 0));
        h.click(R.id.pop_button_reset);
        // Reset sets all eight curve values to 127.
        h.await("reset sent", () -> h.last("5E E5").endsWith("tgc 127 127 127 127 127 127 127 127 0 0"));
        assertEquals(127, JobHarness.prefs().getInt("SX-2C_CURVE0", 0));
    }

    /** B/M, colour, PDI and PW from the mode popup: M trace, colour overlays, spectrum. */
    @Test
    public void modes() throws Exception {
        h = JobHarness.open("SX-2C").live();
        h.click(R.id.button_b_mode);
        h.click(R.id.button_b_m);
        h.await("M trace", () -> h.viewer() instanceof BModeView
                && JobHarness.pixels(((BModeView) h.viewer()).motionView.bitmap, false) > 0);
        h.click(R.id.button_b_mode);
        h.click(R.id.button_color);
        h.await("colour overlay", () -> h.viewer() instanceof ColorModeView
                && JobHarness.pixels(((ColorModeView) h.viewer()).colorView.bitmap, true) > 0);
        // Colour mode is sent as mode=2, and PW as mode=3.
        h.await("colour mode sent", () -> h.last("5A A5").endsWith("mode=2"));
        h.click(R.id.button_mode_sel);
        h.click(R.id.button_pdi);
        ColorModeView c = (ColorModeView) h.viewer();
        h.await("PDI overlay", () -> text(c.modeLabel).equals("PDI") && JobHarness.pixels(c.colorView.bitmap, true) > 0);
        h.click(R.id.button_mode_sel);
        h.click(R.id.button_pw);
        h.await("PW spectrum", () -> h.viewer() instanceof PwExView && ((PwExView) h.viewer()).motionView2.data != null
                && JobHarness.pixels(((PwExView) h.viewer()).motionView2.data.params.getSpectrumBitmap(2), false) > 0);
        h.await("PW mode sent", () -> h.last("5A A5").endsWith("mode=3"));
    }

    /** Colour and PW controls on a linear head: labels, packets, the box drag, the gate kept by steer. */
    @Test
    public void colourPwControls() throws Exception {
        // The option "head=1" makes the probe report its other head.
        h = JobHarness.open("SX-1C", "head=1").live();
        h.click(R.id.button_b_mode);
        h.click(R.id.button_color);
        h.await("colour view", () -> h.viewer() instanceof ColorModeView && ((ColorModeView) h.viewer()).gainLabel2.length() > 0);
        ColorModeView c = (ColorModeView) h.viewer();
        h.click(R.id.button_color_gaininc);
        h.click(R.id.button_wf);
        h.click(R.id.button_prf);
        h.click(R.id.button_steer);
        h.await("colour labels", () -> text(c.gainLabel2).equals("GN: 82") && text(c.wfLabel).equals("WF: 6")
                && text(c.prfLabel).equals("PRF: 2.0K"));
        // This is the box packet after one click each of colour gain, wall filter, PRF and steer.
        h.await("colour box packet", () -> h.last("58 85").startsWith("58 85 00 00 28 55 03 01 00 52 01 06 39 75"));
        View image = c.getRootView();
        h.drag(image, image.getWidth() * 0.5f, image.getHeight() * 0.4f, image.getWidth() * 0.7f, image.getHeight() * 0.4f);
        // The drag moves the box, so the packet no longer holds the bytes it had before.
        h.await("box moved", () -> !h.last("58 85").contains(" 39 75 "));
        h.click(R.id.button_move_size);
        // A single click of move/size expands the box, and the button then reads "size".
        assertTrue(c.isExpanded());
        assertEquals(h.activity.getString(R.string.size_button), text(h.find(R.id.button_move_size)));

        h.click(R.id.button_mode_sel);
        h.click(R.id.button_pw);
        h.await("PW view", () -> h.viewer() instanceof PwExView && ((PwExView) h.viewer()).steerLabel.length() > 0);
        PwExView p = (PwExView) h.viewer();
        // Gate packets are counted before steer, because steer must send the gate again.
        long gates = h.probe.commands().stream().filter(l -> l.startsWith("59 95")).count();
        h.click(R.id.button_steer);
        h.await("gate resent", () -> h.probe.commands().stream().filter(l -> l.startsWith("59 95")).count() > gates);
        assertTrue(h.last("59 95"), h.last("59 95").startsWith("59 95 00 00 50"));
        h.click(R.id.button_volume);
        h.click(R.id.button_angle);
        h.click(R.id.button_prf);
        h.click(R.id.button_base_line);
        h.await("PW labels", () -> text(p.volumeLabel).equals("Volume: 2mm") && text(p.angleLabel).equals("Angle: 5")
                && text(p.prfLabel).equals("PRF: 2.0K"));
        // One click moves the base line to 3.
        assertEquals(3, p.getBaseLine());
    }

    /** Records the 16-bit PCM the app writes to its AudioTrack (Robolectric's shadow reports byte writes only). */
    @Implements(AudioTrack.class)
    public static class PcmTrack extends ShadowAudioTrack {
        public static final List<short[]> written = Collections.synchronizedList(new ArrayList<short[]>());

        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            // A copy is kept in case the app reuses its buffer.
            written.add(Arrays.copyOfRange(data, offset, offset + size));
            return size;
        }
    }

    /** In PW mode the probe's Doppler audio reaches the AudioTrack as PCM. */
    @Test
    @Config(shadows = PcmTrack.class)
    public void pwAudio() throws Exception {
        // The list is static and outlives each test.
        PcmTrack.written.clear();
        h = JobHarness.open("SX-2C").live();
        h.click(R.id.button_b_mode);
        h.click(R.id.button_pw);
        h.await("Doppler audio written", () -> {
            // Iterating a synchronized list needs its lock.
            synchronized (PcmTrack.written) {
                for (short[] chunk : PcmTrack.written)
                    for (short sample : chunk)
                        if (Math.abs(sample) > 1000)
                            return true;
            }
            return false;
        });
    }

    /** Frozen, the cine loop replays from frame 1 to the end, and flings step back and forth. */
    @Test
    public void cineLoop() throws Exception {
        h = JobHarness.open("SX-2C").live();
        // Five more frames give the cine loop several frames to replay.
        h.frames(5);
        h.click(R.id.button_frezz);
        String freeze = h.activity.getString(R.string.freeze);
        h.await("frozen", () -> text(h.viewer().modeText).equals(freeze));
        // This lets the frame counter settle before it is read.
        h.idleFor(300);
        // frameText reads "current/total".
        String n = text(h.viewer().frameText).split("/")[1];
        h.click(R.id.button_play);
        h.await("replay from frame 1", () -> text(h.viewer().frameText).equals("1/" + n));
        // Replay stops at the last frame and ends cine mode.
        h.await("replay to the end", () -> text(h.viewer().frameText).equals(n + "/" + n) && !h.fragment().isCineLoop);
        View root = h.viewer().getRootView();
        float y = root.getHeight() / 2f;
        // A right-to-left fling steps back one frame; left-to-right steps forward.
        h.drag(root, root.getWidth() * 0.8f, y, root.getWidth() * 0.2f, y);
        h.await("fling back", () -> text(h.viewer().frameText).equals((Integer.parseInt(n) - 1) + "/" + n));
        h.drag(root, root.getWidth() * 0.2f, y, root.getWidth() * 0.8f, y);
        h.await("fling forward", () -> text(h.viewer().frameText).equals(n + "/" + n));
    }

    /** The probe reports its other head: the app switches head, image and exam list. */
    @Test
    public void dualHead() throws Exception {
        h = JobHarness.embed();
        // an exam chosen on head B in an earlier session
        JobHarness.prefs().edit().putString("SX-2CB_EXAM", "cardiac").commit();
        h.connect("SX-2C").live();
        // On connecting, head A shows its own exam, not the one saved for head B.
        assertEquals(h.activity.getString(R.string.abdomen), text(h.find(R.id.btn_examinations)));
        // Head A images use 160 lines and head B 128.
        assertEquals(160, h.fragment().currentImage.data.settings.imaging.lineCount);
        h.probe.setHead(1);
        h.await("exam list of head B", () -> text(h.find(R.id.btn_examinations)).equals(h.activity.getString(R.string.cardiac)));
        h.await("image of head B", () -> h.fragment().currentImage.data.settings.imaging.lineCount == 128);
        assertEquals("SX-2CB", ConnectionManager.getInstance(null).getDevice().getKey());
        // harmonic on head B: the depth scale marks both harmonic focal depths
        h.click(R.id.button_harmonic);
        h.await("harmonic sent", () -> h.last("5F F5").contains("harmonic=1"));
        h.frames(3);
        // Harmonic on head B gives two focal depths, hence two marks.
        assertEquals(2, focusMarks());
    }

    /** White marks (paths) the viewer's depth scale draws, one per focal depth. */
    private int focusMarks() {
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        h.viewer().scaleView.draw(canvas);
        ShadowLegacyCanvas shadow = Shadow.extract(canvas);
        int n = 0;
        for (int i = 0; i < shadow.getPathPaintHistoryCount(); i++)
            if (shadow.getDrawnPathPaint(i).getColor() == Color.WHITE)
                n++;
        return n;
    }
}
