/*
 * Holds one probe's examination setup. A descriptor string is split into a preset name, a variant
 * and a probe code. Zoom, gain and the exam note are loaded from the shared Preferences under keys
 * prefixed by the preset name. The nested Imaging object carries acquisition values that subclass
 * constructors fill in after calling this constructor, then they pass a JSON map of exam presets
 * to loadExamSettings. Preferences must already have been created with a Context, since every call
 * here passes null.
 */
package com.mimero.imaging;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Examination implements Serializable {
	// 物理参数
	public class Imaging implements Serializable {
		public float depth;
		public float sectorAngle;
		public boolean harmonic;
		public float offset;
		public int lineCount;
		public int sampleCount;
		public int[] lineStarts;
		public int[] depths;
		public int[] lookupTable;
		public float gainScale;
		public int[] divisors;

		public Imaging() {
			lineStarts = new int[4];
			depths = new int[4];
			lookupTable = new int[256];
			divisors = new int[4];
		}

		/**
		 * Divides the float gainScale by an int divisor, so a zero divisor yields infinity rather
		 * than an exception; for example 50000000 / 11 gives about 4545454.5.
		 */
		public float getRatio(int index) {
			return gainScale / divisors[index];
		}

		/**
		 * Scales the inverse of getRatio by 780000; with the ratio above this gives about 0.1716.
		 */
		public float getRadius(int index) {
			return (float) (780000.0 / getRatio(index));
		}
	}

	public String descriptor;
	public String presetName;
	public String fullName;
	public char variant;
	public int probeType;
	public Imaging imaging;
	public ArrayList<Preset> examSettings;

	protected int zoom, gain;
	protected String examNote;

	/**
	 * Returns twice the arcsine of half the argument over 100000. For example 100000 gives
	 * 2·asin(0.5) = π/3, and arguments above 200000 in magnitude give NaN.
	 */
	protected static float computeAngle(float f1) {
		long l1 = 100000;
		double d = l1;
		double d1 = f1 / 2.0;
		return (float) (Math.asin(d1 / d) * 2);
	}

	protected Examination() {
		imaging = new Imaging();
		examSettings = new ArrayList<Preset>();
	}

	/**
	 * Maps the codes 'A' through 'V' onto a 22-entry table; any other character throws
	 * ArrayIndexOutOfBoundsException.
	 */
	protected int indexForCode(char code) {
		int[] temp = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 36, 40, 44,
				48, 149, 153, 157, 161, 165 };
		return temp[code - 'A'];
	}

	public Examination(String descriptor) {
		this();
		this.descriptor = descriptor;
		// The descriptor must contain a space followed by at least two characters, the variant and
		// the probe code; without a space indexOf returns -1 and substring throws.
		int found = descriptor.indexOf(" ");
		// 获取探头类型
		presetName = descriptor.substring(0, found);
		variant = descriptor.charAt(found + 1);
		probeType = indexForCode(descriptor.charAt(found + 2));

		// 变焦、增益
		Preferences pref = Preferences.getInstance(null);
		// Stored values outside 0–3 for zoom and 30–105 for gain are clamped here, while the
		// setters persist values exactly as passed.
		zoom = pref.getInt(zoomKey(), 2);
		if (zoom < 0) {
			zoom = 0;
		} else if (zoom > 3) {
			zoom = 3;
		}
		gain = pref.getInt(gainKey(), 80);
		if (gain < 30) {
			gain = 30;
		} else if (gain > 105) {
			gain = 105;
		}
		examNote = pref.getString(examNoteKey(), "");
	}

	protected void buildFullName(String abbreviation) {
		int found = descriptor.indexOf(" ");
		// Drops the name, the space and the two code characters, keeping everything from the third
		// character after the space.
		String tail = descriptor.substring(found + 3, descriptor.length());
		fullName = abbreviation + tail;
	}

	public int getLineCount() {
		return imaging.lineCount;
	}

	public int getSampleCount() {
		return imaging.sampleCount;
	}

	public float getSteerAngle(int index) {
		// Only checked when assertions are enabled; otherwise an index outside 0–3 fails in the
		// divisors array.
		assert index >= 0 && index < 4;
		return imaging.getRadius(index);
	}

	public ScanFrame createFrame() {
		return null;
	}

	public String getPresetName() {
		return presetName;
	}

	public String getKey() {
		return presetName;
	}

	protected String gainKey() {
		return presetName + "_GAIN";
	}

	protected String zoomKey() {
		return presetName + "_ZOOM";
	}

	public int getZoom() {
		return zoom;
	}

	public int getGain() {
		return gain;
	}

	public void setZoom(int zoom) {
		this.zoom = zoom;
		Preferences.getInstance(null).putInt(zoomKey(), this.zoom);
	}

	public void setGain(int gain) {
		this.gain = gain;
		Preferences.getInstance(null).putInt(gainKey(), this.gain);
	}

	protected String examNoteKey() {
		return getPresetName() + "_EXAM";
	}

	public String getExamNote(String sonographer) {
		return examNote;
	}

	public void setExamNote(String examNote, String sonographer) {
		this.examNote = examNote;
		Preferences.getInstance(null).putString(examNoteKey(), this.examNote);
	}

	public byte[] filter(byte[] input) {
		return input;
	}

	public boolean isCompound() {
		return imaging.harmonic;
	}

	public boolean supportsSpectral() {
		return false;
	}

	public boolean supportsColorFlow() {
		return false;
	}

	public boolean supportsDoppler() {
		return false;
	}

	public boolean supportsBiopsyEnhance() {
		return false;
	}

	public boolean supportsRevert() {
		return false;
	}

	public boolean supportsHarmonic() {
		return false;
	}

	protected void loadExamSettings(String value) {
		JSONObject obj2;
		try {
			// org.json accepts the single-quoted keys and strings the subclasses pass. Each
			// top-level key becomes one Preset built from its nested object. A JSONException is
			// printed and ends the loop, and presets already added stay in the list.
			obj2 = new JSONObject(value);
			Iterator iterator = obj2.keys();
			while (iterator.hasNext()) {
				String key = (String) iterator.next();
				JSONObject obj3 = obj2.getJSONObject(key);
				Preset preset = new Preset(key, obj3);
				examSettings.add(preset);
				Log.d("dddd", "makeExaminationSettings: "
						+ examSettings.size());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	protected void initLayout() {
	}
}
