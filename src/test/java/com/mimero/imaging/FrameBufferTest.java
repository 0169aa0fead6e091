package com.mimero.imaging;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FrameBufferTest {

    /** One 525-byte line packet: header, frame id, line number, 512 samples, 3 pad bytes. */
    private static byte[] packet(int frameId, int line, int sample) {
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
        assertEquals(3 * 512, image.length);
        assertEquals(10, image[0]);
        assertEquals(10, image[511]);
        assertEquals(20, image[512]);
        assertEquals(30, image[2 * 512]);
        assertEquals(30, image[3 * 512 - 1]);
        assertEquals(0, buffer.getFrameId());
    }
}
