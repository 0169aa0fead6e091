/*
 * Writes a 5 x 3 bitmap, a patient record and a frame timestamp through DicomWriter.write, then
 * reads the file back byte by byte. It checks the 128-byte zero preamble and "DICM", then parses
 * each element (group, element, two-letter VR, length, value) into a map keyed by group << 16 |
 * element. While parsing, it asserts ascending tags and even lengths, and that the 0002,0000 value
 * equals the bytes of the meta elements that follow it. The values are then checked one by one
 * against the inputs.
 */
package com.mimero.wirelessusgkit.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.mimero.imaging.Frame;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The DICOM file of a saved image: Part 10 header, explicit VR little endian elements, patient and pixels. */
@RunWith(RobolectricTestRunner.class)
public class DicomWriterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void headerPatientAndPixels() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(5, 3, Bitmap.Config.ARGB_8888);
        // Distinct corner colours: pixel (0,0) lands at bytes 0..2 and pixel (4,2) at (2 × 5 + 4)
        // × 3 = 42.
        bitmap.setPixel(0, 0, 0xFF102030);
        bitmap.setPixel(4, 2, 0xFFA0B0C0);
        RecordItem patient = new RecordItem();
        patient.setName("Ann Lee");
        patient.setPatientId("P-7");
        // Gender 1 is written as "F ".
        patient.setGender(1);
        patient.setDate(new SimpleDateFormat("yyyy-MM-dd").parse("1998-03-04"));
        Frame frame = new Frame();
        frame.timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-02-29 13:05:09");
        File file = folder.newFile("image.dcm");
        assertTrue(new DicomWriter().write(file, bitmap, patient, frame));

        ByteBuffer in = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 128; i++)
            assertEquals(0, in.get());
        byte[] magic = new byte[4];
        in.get(magic);
        assertEquals("DICM", new String(magic, StandardCharsets.US_ASCII));
        // elements in ascending tag order, even lengths; OB with 2 reserved bytes and a 4-byte length
        Map<Integer, byte[]> elements = new HashMap<>();
        int last = -1, metaEnd = -1;
        while (in.hasRemaining()) {
            int start = in.position();
            // For example, group 0x0002 and element 0x0010 give 0x00020010.
            int tag = (in.getShort() & 0xFFFF) << 16 | (in.getShort() & 0xFFFF);
            assertTrue(Integer.toHexString(tag), tag > last);
            last = tag;
            String vr = "" + (char) in.get() + (char) in.get();
            // Only OB is read in the long form, with 2 reserved bytes and a 4-byte length, so
            // pixel data must be written as OB.
            if (vr.equals("OB"))
                in.getShort();
            int length = vr.equals("OB") ? in.getInt() : in.getShort() & 0xFFFF;
            assertEquals(Integer.toHexString(tag), 0, length % 2);
            byte[] value = new byte[length];
            in.get(value);
            elements.put(tag, value);
            if (tag == 0x00020000)
                metaEnd = in.position() + ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).getInt();
            else if (tag >>> 16 != 2 && metaEnd > 0) {
                // the group 0002 length counts exactly the meta elements after it
                assertEquals(metaEnd, start);
                // 0 marks that the group length was checked at the first element past group 0002.
                metaEnd = 0;
            }
        }
        // Still -1 means no group length was found; still positive means no element followed the
        // meta group.
        assertEquals(0, metaEnd);
        // The 19-character UID is padded with a NUL to an even 20.
        assertEquals("1.2.840.10008.1.2.1\0", text(elements, 0x00020010));
        assertArrayEquals(elements.get(0x00020002), elements.get(0x00080016));
        assertArrayEquals(elements.get(0x00020003), elements.get(0x00080018));
        assertEquals("US", text(elements, 0x00080060));
        assertEquals("20240229", text(elements, 0x00080020));
        assertEquals("130509", text(elements, 0x00080030));
        // Text values are padded with a space to even length: 7 characters become 8, and "P-7" and
        // "RGB" become 4.
        assertEquals("Ann Lee ", text(elements, 0x00100010));
        assertEquals("P-7 ", text(elements, 0x00100020));
        assertEquals("19980304", text(elements, 0x00100030));
        assertEquals("F ", text(elements, 0x00100040));
        assertEquals("RGB ", text(elements, 0x00280004));
        // The low byte of a little-endian value: 3 rows and 5 columns.
        assertEquals(3, elements.get(0x00280010)[0]);
        assertEquals(5, elements.get(0x00280011)[0]);
        byte[] pixels = elements.get(0x7FE00010);
        // 5 × 3 pixels × 3 bytes is 45, plus one pad byte gives an even 46.
        assertEquals(5 * 3 * 3 + 1, pixels.length);
        assertArrayEquals(new byte[] {0x10, 0x20, 0x30}, new byte[] {pixels[0], pixels[1], pixels[2]});
        assertArrayEquals(new byte[] {(byte) 0xA0, (byte) 0xB0, (byte) 0xC0}, new byte[] {pixels[42], pixels[43], pixels[44]});
    }

    static String text(Map<Integer, byte[]> elements, int tag) {
        return new String(elements.get(tag), StandardCharsets.UTF_8);
    }
}
