/*
 * Feeds raw status bytes to the ScanFrame controllers of several models and checks the state they
 * decode (live flag, depth count, gain, harmonic, dynamic range) and the events they send to their
 * listener. Events is a ConnectionManager with a null context that records three notify calls as
 * text. listen() attaches the shared Events to a frame and casts the frame to the controller type
 * the test expects. take() returns and clears the log, so each assertion sees only the events
 * reported since the previous take.
 */
package com.mimero.imaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Probe-to-app status parsing of each controller family (the 5A A5 and AB BA status blocks). */
@RunWith(RobolectricTestRunner.class)
public class StatusTest {

    /** The events a controller reports to the manager, in order. */
    static class Events extends ConnectionManager {
        /**
         * Entries are "name=value " with a trailing space, in call order.
         */
        StringBuilder log = new StringBuilder();

        Events() {
            super(null);
        }

        @Override
        public void notifyPaused(boolean live) {
            log.append("live=").append(live).append(' ');
        }

        @Override
        public void notifyChannel(int channel) {
            log.append("head=").append(channel).append(' ');
        }

        @Override
        public void notifyStep(int step) {
            log.append("step=").append(step).append(' ');
        }

        /**
         * trim drops the last trailing space, and an empty log gives "".
         */
        String take() {
            String s = log.toString().trim();
            log.setLength(0);
            return s;
        }
    }

    Events events = new Events();

    @Before
    public void setUp() {
        Preferences.instance = null;
        Preferences.getInstance(RuntimeEnvironment.getApplication()).putString("DEVICE_HOST", "127.0.0.1");
    }

    /**
     * A four-byte 5A A5 block: b2 carries the flags (bit 7 live, bit 6 head, bits 0-1 depth) and
     * b3 the gain code.
     */
    static byte[] status(int b2, int b3) {
        return new byte[] {0x5A, (byte) 0xA5, (byte) b2, (byte) b3};
    }

    <T extends ScanFrame> T listen(ScanFrame frame) {
        // Must be set before any handleFrame call, or events are not logged.
        frame.listener = events;
        // Unchecked: a frame of the wrong type fails with ClassCastException at the caller's
        // assignment.
        @SuppressWarnings("unchecked")
        T t = (T) frame;
        return t;
    }

    @Test
    public void status5AA5Families() {
        // GainChannel family: bit 7 live, bits 0-1 depth, 7-bit gain code to 30..105
        ImageSettings is = listen(new WspPreset("SS-1S AA0001").createFrame());
        // 0x82 sets bit 7 (live) and depth bits 2, and gain code 127 maps to the top of the
        // 30..105 range.
        is.handleFrame(status(0x82, 127));
        assertEquals("live=true", events.take());
        assertTrue(is.isEnabled());
        assertEquals(2, is.getDepthCount());
        assertEquals(105, is.getGain());
        // 0x81 leaves live unchanged, so no event is logged; the 5B header and the two-byte block
        // that follow are both ignored.
        is.handleFrame(status(0x81, 0));
        is.handleFrame(new byte[] {0x5B, (byte) 0xA5, 0, 0});
        is.handleFrame(new byte[] {0x5A, (byte) 0xA5});
        assertEquals("", events.take());
        assertEquals(1, is.getDepthCount());
        assertEquals(30, is.getGain());
        // Code 63 gives 67: the asserted values 0→30, 63→67 and 127→105 fit a step of 75/127 above
        // 30, truncated.
        is.handleFrame(status(0x00, 63));
        assertEquals("live=false", events.take());
        assertEquals(67, is.getGain());

        // ImagingController keeps the raw gain 30..105
        ImagingController ic = listen(new Sx2caConfig("SX-2CA AA0001").createFrame());
        ic.handleFrame(status(0x83, 80));
        assertEquals("live=true", events.take());
        assertEquals(80, ic.getGain());
        assertEquals(3, ic.getDepthCount());

        ProbeControl control = listen(new WlpLinearPresetA("SL-1 AA0001").createFrame());
        // The controller is released first and still decodes status afterwards.
        control.release();
        control.handleFrame(status(0x83, 63));
        assertEquals("live=true", events.take());
        assertTrue(control.isEnabled());
        assertEquals(3, control.getDepthCount());
        assertEquals(67, control.getGain());
    }

    @Test
    public void headBitSwitchesTheSx1Mode() {
        // bit 6: the one-head SX-1 switches between its linear and convex mode
        CombinedImaging sx1 = new CombinedImaging("SX-1 AA0001");
        FlagFrame flag = listen(sx1.createFrame());
        // Bit 6 set makes the SX-1 non-compound with key suffix _1; the frame changes the
        // Examination itself, so sx1's key follows it.
        flag.handleFrame(status(0x40, 0));
        assertFalse(sx1.isCompound());
        assertEquals("SX-1_1", sx1.getKey());
        flag.handleFrame(status(0x00, 0));
        assertTrue(sx1.isCompound());
        assertEquals("SX-1_0", sx1.getKey());
    }

    /** A status block after 3 junk bytes, followed by an AB BA too close to the end to be read. */
    static byte[] abba(int... block) {
        // 20 bytes: 3 junk bytes, a 12-byte status slot at 3..14 and a second AB BA header at 15
        // with 5 bytes left.
        byte[] data = new byte[3 + 12 + 5];
        for (int i = 0; i < block.length; i++)
            data[3 + i] = (byte) block[i];
        data[15] = (byte) 0xAB;
        data[16] = (byte) 0xBA;
        data[17] = (byte) 0x80;
        data[18] = 9;
        return data;
    }

    @Test
    public void statusABBAFamilies() {
        // HarmonicSettings: [2] live, [3] step, [4] 6-bit gain, [5] depth, [6] harmonic, [7] DR
        HarmonicSettings hs = listen(new KcaExamination("KC-1 AA0001").createFrame());
        // 0xFF masked to 6 bits is 63, giving gain 105; depth 0xFE has bits 0-1 equal to 2; DR
        // code 123 reads back as 120.
        hs.handleFrame(abba(0xAB, 0xBA, 0x80, 5, 0xFF, 0xFE, 1, 123));
        assertEquals("live=true step=5", events.take());
        assertEquals(105, hs.getGain());
        assertEquals(2, hs.getDepthCount());
        assertTrue(hs.isHarmonic());
        assertEquals(120, hs.getDynamicRange());
        // Live and step are unchanged, so no events are logged; gain code 0 gives 30.
        hs.handleFrame(abba(0xAB, 0xBA, 0x80, 5, 0, 0, 0, 0));
        assertEquals("", events.take());
        assertEquals(30, hs.getGain());
        hs.handleFrame(abba(0xAB, 0xBA, 0x00, 6, 0, 0, 0, 0));
        assertEquals("live=false step=6", events.take());

        // ProbeController: [4] 7-bit gain over 126, [5] depth, [6] gate
        ProbeController pc = listen(new WhpAdvancedPreset("SL-2H AA0001").createFrame());
        // 0xFE masked to 7 bits is 126, the top of the scale, giving 105; depth 0xFF gives 3; gate
        // 1 turns harmonic on.
        pc.handleFrame(abba(0xAB, 0xBA, 0x80, 0, 0xFE, 0xFF, 1, 0, 0));
        assertEquals("live=true", events.take());
        assertTrue(pc.isEnabled());
        assertEquals(105, pc.getGain());
        assertEquals(3, pc.getDepthCount());
        assertTrue(pc.isHarmonic());
        // 63 of 126 gives 30 + 37.5, truncated to 67.
        pc.handleFrame(abba(0xAB, 0xBA, 0x80, 0, 63, 0, 0, 0, 0));
        assertEquals(67, pc.getGain());
        // Eleven zero bytes contain no header, so nothing changes.
        pc.handleFrame(new byte[11]);
        assertEquals("", events.take());
        assertTrue(pc.isEnabled());
    }
}
