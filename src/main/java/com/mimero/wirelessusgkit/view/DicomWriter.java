package com.mimero.wirelessusgkit.view;

import android.graphics.Bitmap;

import com.mimero.imaging.Frame;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

/**
 * Writes a captured image as a DICOM Part 10 file: 128-byte preamble, "DICM", the group 0002 file
 * meta information, then the data set in explicit VR little endian, as a secondary capture of an
 * ultrasound image with 8-bit RGB pixels.
 */
public class DicomWriter {
	/**
	 * The standard UID for Secondary Capture Image Storage.
	 */
	private static final String SECONDARY_CAPTURE = "1.2.840.10008.5.1.4.1.1.7";
	private static final String EXPLICIT_VR_LE = "1.2.840.10008.1.2.1";
	private static final Charset UTF8 = Charset.forName("UTF-8");

	/**
	 * Patient name, ID, birth date and sex (count 0 = M, else F) come from the record, study date
	 * and time from the frame. Returns false when the file cannot be written.
	 */
	public boolean write(File file, Bitmap bitmap, RecordItem item, Frame frame) {
		// The same instance UID has to go into both the meta header and the data set, so it is
		// created once.
		String instanceUid = newUid();
		Date studyTime = frame.timestamp;
		try {
			// The meta group is built in memory first, because its byte count has to be written
			// before it.
			ByteArrayOutputStream meta = new ByteArrayOutputStream();
			// File meta information version, the two bytes 00 01.
			element(meta, 0x0002, 0x0001, "OB", new byte[]{0, 1});
			element(meta, 0x0002, 0x0002, "UI", uid(SECONDARY_CAPTURE));
			element(meta, 0x0002, 0x0003, "UI", uid(instanceUid));
			element(meta, 0x0002, 0x0010, "UI", uid(EXPLICIT_VR_LE));
			// Implementation class UID.
			element(meta, 0x0002, 0x0012, "UI", uid("2.25.329800735698586629295641978511506172918"));

			OutputStream os = new BufferedOutputStream(new FileOutputStream(file));
			try {
				os.write(new byte[128]);
				os.write("DICM".getBytes(UTF8));
				// The group length counts only the meta elements after this one, not this element
				// itself.
				element(os, 0x0002, 0x0000, "UL", le(meta.size(), 4));
				meta.writeTo(os);

				// Data elements must be written in ascending tag order, so a new element goes in
				// its tag's place. ISO_IR 192 declares UTF-8, which matches what text() encodes.
				element(os, 0x0008, 0x0005, "CS", text("ISO_IR 192"));
				element(os, 0x0008, 0x0008, "CS", text("DERIVED\\SECONDARY"));
				element(os, 0x0008, 0x0016, "UI", uid(SECONDARY_CAPTURE));
				element(os, 0x0008, 0x0018, "UI", uid(instanceUid));
				element(os, 0x0008, 0x0020, "DA", text(new SimpleDateFormat("yyyyMMdd").format(studyTime)));
				element(os, 0x0008, 0x0030, "TM", text(new SimpleDateFormat("HHmmss").format(studyTime)));
				element(os, 0x0008, 0x0050, "SH", text(""));
				element(os, 0x0008, 0x0060, "CS", text("US"));
				element(os, 0x0008, 0x0064, "CS", text("WSD"));
				element(os, 0x0008, 0x0090, "PN", text(""));
				element(os, 0x0010, 0x0010, "PN", text(item.getName()));
				element(os, 0x0010, 0x0020, "LO", text(item.getPatientId()));
				element(os, 0x0010, 0x0030, "DA", text(new SimpleDateFormat("yyyyMMdd").format(item.getDate())));
				// 0 gives M; every other value gives F.
				element(os, 0x0010, 0x0040, "CS", text(item.getGender() == 0 ? "M" : "F"));
				// Every file gets a new study UID and a new series UID.
				element(os, 0x0020, 0x000D, "UI", uid(newUid()));
				element(os, 0x0020, 0x000E, "UI", uid(newUid()));
				element(os, 0x0020, 0x0010, "SH", text("1"));
				element(os, 0x0020, 0x0011, "IS", text("1"));
				element(os, 0x0020, 0x0013, "IS", text("1"));
				element(os, 0x0020, 0x0020, "CS", text(""));

				int rows = bitmap.getHeight();
				int columns = bitmap.getWidth();
				// Three samples per pixel. Planar configuration 0 means the R, G and B of each
				// pixel are interleaved.
				element(os, 0x0028, 0x0002, "US", le(3, 2));
				element(os, 0x0028, 0x0004, "CS", text("RGB"));
				element(os, 0x0028, 0x0006, "US", le(0, 2));
				// Rows and columns must fit in 16 bits, because le keeps only the two low bytes.
				element(os, 0x0028, 0x0010, "US", le(rows, 2));
				element(os, 0x0028, 0x0011, "US", le(columns, 2));
				// 8 bits allocated and stored, high bit 7, unsigned.
				element(os, 0x0028, 0x0100, "US", le(8, 2));
				element(os, 0x0028, 0x0101, "US", le(8, 2));
				element(os, 0x0028, 0x0102, "US", le(7, 2));
				element(os, 0x0028, 0x0103, "US", le(0, 2));

				int[] argb = new int[rows * columns];
				bitmap.getPixels(argb, 0, columns, 0, 0, columns, rows);
				// R, G, B per pixel, padded to an even length
				byte[] rgb = new byte[(argb.length * 3 + 1) & ~1];
				for (int i = 0; i < argb.length; i++) {
					// Alpha is dropped, and each cast keeps only the low byte of the shifted
					// value.
					rgb[i * 3] = (byte) (argb[i] >> 16);
					rgb[i * 3 + 1] = (byte) (argb[i] >> 8);
					rgb[i * 3 + 2] = (byte) argb[i];
				}
				element(os, 0x7FE0, 0x0010, "OB", rgb);
			} finally {
				os.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	// "2.25." followed by a random UUID read as an unsigned decimal number
	private static String newUid() {
		UUID uuid = UUID.randomUUID();
		// Masking with 64 one-bits reads the signed long as unsigned, so -1 becomes 2^64 - 1.
		BigInteger high = BigInteger.valueOf(uuid.getMostSignificantBits()).and(new BigInteger("ffffffffffffffff", 16));
		BigInteger low = BigInteger.valueOf(uuid.getLeastSignificantBits()).and(new BigInteger("ffffffffffffffff", 16));
		// The high half is shifted up 64 bits and the low half added, giving one 128-bit number.
		return "2.25." + high.shiftLeft(64).or(low).toString();
	}

	// UIDs are padded with a NUL, text with a space, to an even length
	private static byte[] uid(String value) {
		return pad(value.getBytes(UTF8), (byte) 0);
	}

	private static byte[] text(String value) {
		return pad(value.getBytes(UTF8), (byte) ' ');
	}

	private static byte[] pad(byte[] value, byte filler) {
		// An even-length array is returned as the same array.
		if (value.length % 2 == 0) {
			return value;
		}
		byte[] padded = new byte[value.length + 1];
		System.arraycopy(value, 0, padded, 0, value.length);
		padded[value.length] = filler;
		return padded;
	}

	/**
	 * Least significant byte first, so 0x0102 in two bytes is 02 01.
	 */
	private static byte[] le(long value, int size) {
		byte[] bytes = new byte[size];
		for (int i = 0; i < size; i++) {
			bytes[i] = (byte) (value >> (8 * i));
		}
		return bytes;
	}

	// Explicit VR little endian: tag, VR, then a 2-byte length, or for OB 2 reserved bytes and a
	// 4-byte length.
	private static void element(OutputStream os, int group, int element, String vr, byte[] value) throws IOException {
		os.write(le(group, 2));
		os.write(le(element, 2));
		os.write(vr.getBytes(UTF8));
		// Any value written with a VR other than OB must be under 65536 bytes, since its length
		// has only two bytes.
		if (vr.equals("OB")) {
			os.write(le(0, 2));
			os.write(le(value.length, 4));
		} else {
			os.write(le(value.length, 2));
		}
		os.write(value);
	}
}
