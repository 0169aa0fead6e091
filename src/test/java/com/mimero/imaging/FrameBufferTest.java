package com.mimero.imaging;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class FrameBufferTest {

    /** One 525-byte line packet: header, frame id, line number, 512 samples, 3 pad bytes. */
    private static byte[] packet(int frameId, int line, int sample) {
        // The 8-byte header puts frameId at byte 8 and line at byte 9. Samples fill bytes 10..521
        // and bytes 522..524 stay zero, giving 8 + 2 + 512 + 3 = 525.
        byte[] p = new byte[525];
        byte[] header = {0x5A, (byte) 0xA5, (byte) 0xFF, 0x00, 0x5A, (byte) 0xA5, (byte) 0xFF, 0x00};
        System.arraycopy(header, 0, p, 0, 8);
        p[8] = (byte) frameId;
        p[9] = (byte) line;
        for (int i = 0; i < 512; i++)
            p[10 + i] = (byte) sample;
        return p;
    }

    @Test
    public void frameIsDeliveredWhenTheNextFrameBegins() {
        FrameBuffer buffer = new FrameBuffer(3, 0);
        assertEquals(1, buffer.feed(packet(0, 0, 10)));
        assertEquals(0, buffer.feed(packet(0, 1, 20)));
        assertEquals(0, buffer.feed(packet(0, 2, 30)));
        // The first packet of frame 1 completes frame 0.
        assertEquals(2, buffer.feed(packet(1, 0, 40)));

        byte[] image = buffer.getImageData();
        // Each line's samples all hold its own value, so the checks at offsets 0, 511, 512, 1024
        // and 1535 show that each line landed at line times 512.
        assertEquals(3 * 512, image.length);
        assertEquals(10, image[0]);
        assertEquals(10, image[511]);
        assertEquals(20, image[512]);
        assertEquals(30, image[2 * 512]);
        assertEquals(30, image[3 * 512 - 1]);
        assertEquals(0, buffer.getFrameId());
    }

    /**
     * Joins the feed results into one digit per packet, so a whole sequence is checked in one
     * assert.
     */
    private static String feedAll(FrameBuffer buffer, byte[]... packets) {
        StringBuilder results = new StringBuilder();
        for (byte[] p : packets)
            results.append(buffer.feed(p));
        return results.toString();
    }

    @Test
    public void brokenLineSequenceDropsTheFrame() {
        FrameBuffer buffer = new FrameBuffer(3, 0);
        // line 1 repeated: frame 0 ends short and is not delivered; its later lines and a frame 1
        // that starts at line 1 are dropped
        assertEquals("100000", feedAll(buffer, packet(0, 0, 1), packet(0, 1, 2), packet(0, 1, 3),
                packet(0, 2, 4), packet(1, 1, 5), packet(1, 2, 6)));
        assertEquals("1002", feedAll(buffer, packet(1, 0, 7), packet(1, 1, 8), packet(1, 2, 9), packet(0, 0, 10)));
        byte[] image = buffer.getImageData();
        assertEquals(7, image[0]);
        assertEquals(8, image[512]);
        assertEquals(9, image[1024]);
        assertEquals(1, buffer.getFrameId());
    }

    @Test
    public void extraLinesGiveResultThree() {
        FrameBuffer buffer = new FrameBuffer(2, 1);
        assertEquals("1003", feedAll(buffer, packet(0, 0, 1), packet(0, 1, 2), packet(0, 2, 3), packet(1, 0, 4)));
        byte[] image = buffer.getImageData();
        assertEquals(2 * 512, image.length);
        assertEquals(2, image[512]);
        byte[] extra = buffer.getExtraData();
        assertEquals(512, extra.length);
        assertEquals(3, extra[511]);
        // without its extra line the next frame is a plain one
        assertEquals("12", feedAll(buffer, packet(1, 1, 5), packet(0, 0, 6)));
        assertEquals(5, buffer.getImageData()[512]);
    }

    @Test
    public void streamSplitAnywhereAfterJunk() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Seven junk bytes, including a header prefix that breaks off, come before the first full
        // packet, so the buffer must find the complete header.
        stream.write(new byte[] {1, 0x5A, (byte) 0xA5, (byte) 0xFF, 0, 0x5A, 9}, 0, 7);
        for (int f = 0; f < 2; f++)
            for (int line = 0; line < 3; line++)
                stream.write(packet(f, line, 10 * f + 10 + line), 0, 525);
        // A frame is handed over only when the next one begins, so this last packet delivers frame
        // 1.
        stream.write(packet(0, 0, 99), 0, 525);
        byte[] bytes = stream.toByteArray();
        FrameBuffer buffer = new FrameBuffer(3, 0);
        StringBuilder delivered = new StringBuilder();
        // 100-byte chunks don't line up with 525-byte packets, so headers and lines are split
        // across feed calls. The stream has 7 + 7 × 525 = 3682 bytes in 37 chunks.
        for (int off = 0; off < bytes.length; off += 100) {
            byte[] chunk = new byte[Math.min(100, bytes.length - off)];
            System.arraycopy(bytes, off, chunk, 0, chunk.length);
            if (buffer.feed(chunk) == 2) {
                byte[] image = buffer.getImageData();
                delivered.append(image[0]).append(',').append(image[1535]).append(' ');
            }
        }
        // Frame f, line l holds 10f + 10 + l, so frame 0 shows 10 and 12, and frame 1 shows 20 and
        // 22.
        assertEquals("10,12 20,22 ", delivered.toString());
    }
}
