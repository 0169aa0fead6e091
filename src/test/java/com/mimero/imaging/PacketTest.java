package com.mimero.imaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** App-to-probe packets: layout and checksums, per controller family. */
@RunWith(RobolectricTestRunner.class)
public class PacketTest {

    @Before
    public void setUp() {
        Preferences.instance = null;
        Preferences.getInstance(RuntimeEnvironment.getApplication()).putString("DEVICE_HOST", "127.0.0.1");
    }

    static String hex(byte[] bytes) {
        if (bytes == null)
            return null;
        StringBuilder s = new StringBuilder();
        for (byte b : bytes)
            s.append(String.format(" %02X", b & 0xFF));
        return s.substring(1);
    }

    /** One poll's bytes cut into packets by their header byte; colourLength is 16 or 32 (58 85). */
    static List<String> poll(ScanFrame frame, int counter, int colourLength) {
        byte[] all = frame.getLineData(counter);
        List<String> packets = new ArrayList<>();
        for (int off = 0; all != null && off < all.length; ) {
            int b = all[off] & 0xFF;
            int length = b == 0x5A || b == 0x5C ? 4 : b == 0x58 ? colourLength : 16;
            byte[] p = new byte[length];
            System.arraycopy(all, off, p, 0, length);
            packets.add(hex(p));
            off += length;
        }
        return packets;
    }

    @Test
    public void settingsAndCurvePackets() {
        ImageSettings is = (ImageSettings) new WspPreset("SS-1S AA0001").createFrame();
        is.setGain(105);
        is.setDepth(2);
        is.setHarmonic(true);
        is.setDynamicRange(70);
        is.setFocusPosition(3);
        is.setAdaptive(true);
        is.applySteering(true, 5f, -60);
        for (int i = 0; i < 9; i++)
            is.setCurveValue(30 * i + 10, i);
        String status = "5A A5 22 7F";
        // 5F F5 every 4th poll while changed: [5] steering 0x80|delta+90, [6] DR, [8] adaptive,
        // [10] harmonic, [11] focus, [15] checksum
        assertEquals(List.of(status, "5F F5 00 00 00 9E 46 00 01 00 01 03 00 00 00 C3"), poll(is, 4, 16));
        assertEquals(List.of(status), poll(is, 8, 16));
        // 5E E5 TGC every 10th poll while changed: 8 curve bytes, no checksum; index 8 is ignored
        assertEquals(List.of(status, "5E E5 00 00 0A 28 46 64 82 A0 BE DC 00 00 00 00"), poll(is, 10, 16));
        assertEquals(List.of(status), poll(is, 20, 16));
    }

    @Test
    public void statusHoldAndRunBit() {
        ImageSettings is = (ImageSettings) new WspPreset("SS-1S AA0001").createFrame();
        is.setGain(67);
        is.setDepth(1);
        is.reset(); // freeze button while frozen: transmit for 8 polls
        for (int i = 0; i < 8; i++)
            assertEquals("5A A5 81 3F", hex(is.buildStatusCommand(i)));
        // hold over: bit 5 set, run bit follows the probe (not live)
        assertEquals("5A A5 21 3F", hex(is.buildStatusCommand(8)));
        is.setGain(30);
        assertEquals("5A A5 21 00", hex(is.buildStatusCommand(9)));
        // reverse flag (bit 4) on the SV-1A only
        ScanFrame reversed = new MModeImaging("SV-1A AA0001").createFrame();
        ScanFrame plain = new WmpExamination("SV-1 AA0001").createFrame();
        for (ScanFrame f : new ScanFrame[] {reversed, plain}) {
            f.setGain(105);
            f.setDepth(3);
        }
        assertEquals("5A A5 33 7F", hex(((GainChannel) reversed).buildStatusCommand(0)));
        assertEquals("5A A5 23 7F", hex(((GainChannel) plain).buildStatusCommand(0)));
    }

    @Test
    public void statusOfTheOtherFamilies() {
        // ScanController: mode bits 2-3 (2 colour/PDI, 3 PW)
        ScanController sc = (ScanController) new WapScanMode("SS-3HS AA0001").createFrame();
        sc.setState(6);
        assertEquals("5A A5 28", hex(sc.buildStatusCommand(0)).substring(0, 8));
        sc.setState(7);
        assertEquals("5A A5 2C", hex(sc.buildStatusCommand(0)).substring(0, 8));

        // ImagingController: raw gain, bit 7 of [3] and bit 4 of [2] while the 8-poll holds run,
        // then it follows the probe's reported gain and depth
        ImagingController ic = (ImagingController) new Sx2caConfig("SX-2CA AA0001").createFrame();
        ic.handleFrame(new byte[] {0x5A, (byte) 0xA5, (byte) 0x82, 80});
        ic.setState(7);
        ic.setGain(90);
        ic.setDepth(1);
        for (int i = 0; i < 8; i++)
            assertEquals("5A A5 BD DA", hex(ic.buildStatusCommand(i)));
        assertEquals("5A A5 AD 5A", hex(ic.buildStatusCommand(8)));
        assertEquals("5A A5 AE 50", hex(ic.buildStatusCommand(9)));

        // ProbeController: one step code per queued gain step, 90 up, 85 down
        ProbeController pc = (ProbeController) new WhpAdvancedPreset("SL-2H AA0001").createFrame();
        pc.increaseGain();
        assertEquals("5A A5 20 5A", hex(pc.buildStatusCommand(0)));
        assertEquals("5A A5 20 00", hex(pc.buildStatusCommand(1)));
        pc.decreaseGain();
        assertEquals("5A A5 20 55", hex(pc.buildStatusCommand(2)));

        // HarmonicSettings: nothing until a change, then one packet
        HarmonicSettings hs = (HarmonicSettings) new KcaExamination("KC-1 AA0001").createFrame();
        assertNull(hs.buildStatusCommand(0));
        hs.increaseGain();
        assertEquals("5A A5 00 5A", hex(hs.buildStatusCommand(1)));
        assertNull(hs.buildStatusCommand(2));
        hs.increaseDepth();
        assertEquals("5A A5 01 00", hex(hs.buildStatusCommand(3)));

        // ProbeControl sends on each change, on the command socket; channel 1..13 only
        ProbeControl control = (ProbeControl) new WlpLinearPresetA("SL-1 AA0001").createFrame();
        control.release();
        final List<String> sent = new ArrayList<>();
        control.link = new SocketLink(control) {
            @Override
            public void sendBytes(byte[] data) {
                sent.add(hex(data));
            }
        };
        control.setGain(105);
        control.setDepth(2);
        control.reset();
        control.setChannel(6);
        control.setChannel(14);
        assertEquals(List.of("5A A5 00 7F", "5A A5 02 7F", "5A A5 82 7F", "5C C5 06 06"), sent);
    }

    @Test
    public void channelCommandAndHarmonicRule() {
        ImageSettings is = (ImageSettings) new WspPreset("SS-1S AA0001").createFrame();
        is.setGain(30);
        is.setChannel(6);
        assertEquals(List.of("5C C5 06 06", "5A A5 20 00"), poll(is, 1, 16));
        assertEquals(List.of("5A A5 20 00"), poll(is, 2, 16));
        is.setChannel(40); // 5 GHz channels only on 5 GHz probes
        is.setChannel(0);
        assertEquals(List.of("5A A5 20 00"), poll(is, 3, 16));
        // a harmonic probe takes only the listed 5 GHz channels
        ImagingController ic = (ImagingController) new Sx2caConfig("SX-2CA AA0001").createFrame();
        ic.setChannel(36);
        assertEquals("5A", poll(ic, 1, 16).get(0).substring(0, 2));
    }

    @Test
    public void mirroredColourBoxAndGatePackets() {
        // ScanController (mirrored lines): 32-byte 58 85, checksum over 0..15, then 16 line
        // positions; 59 95 gate packet; every 10th poll
        ScanController sc = (ScanController) new WapScanMode("SS-3HS AA0001").createFrame();
        sc.setState(6);
        sc.setLine(100, 40);
        sc.setSpacing(2);
        sc.setSteering(5);
        sc.setZoom(150);
        sc.setDepthRange(50, 100);
        sc.setFocusDepth(64);
        sc.setFocusSteering(3);
        sc.setFocusRange(100, 40);
        sc.setFocusGain(30);
        sc.setFocusLineIndex(1);
        sc.setFocusZoom(70);
        assertEquals(1, poll(sc, 5, 32).size());
        List<String> packets = poll(sc, 10, 32);
        assertEquals("58 85 00 00 30 18 02 02 01 96 00 00 00 00 00 40 "
                + "3A 3D 41 44 47 4B 4E 51 55 58 5B 5F 62 65 69 6C", packets.get(1));
        assertEquals("59 95 00 00 5F 02 32 28 1E 01 46 00 00 00 00 F2", packets.get(2));
    }
}
