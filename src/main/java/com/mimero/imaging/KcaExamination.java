/*
 * Configures an Examination subclass with fixed acquisition values for the KCA prefix. These are
 * 160 lines of 512 samples, four depth and divisor pairs, and focus tables with three positions
 * and two alternate positions per row. It also loads six exam presets, all with gain 80, that
 * differ in harmonic and focus position.
 */
package com.mimero.imaging;

public class KcaExamination extends HarmonicNode {
	protected KcaExamination() {
		super();
	}

	public KcaExamination(String descriptor) {
		super(descriptor);
		// 增加前缀
		buildFullName("KCA");
		// 预设采集参数
		imaging.depth = 60f;
		// Sixty degrees converted to radians, about 1.0472.
		imaging.sectorAngle = 60f / 180 * (float)Math.PI;
		imaging.harmonic = false;
		imaging.offset = 0;
		imaging.lineCount = 160;
		imaging.sampleCount = 512;
		imaging.lineStarts[0] = 512;
		imaging.lineStarts[1] = 512;
		imaging.lineStarts[2] = 512;
		imaging.lineStarts[3] = 512;
		imaging.depths[0] = 90;
		imaging.depths[1] = 120;
		imaging.depths[2] = 160;
		imaging.depths[3] = 200;
		imaging.lookupTable = CurveFactory.getInstance().buildCurve(0);
		// With these divisors getRatio gives about 4545455, 3125000, 2500000 and 2000000 for
		// indexes 0 to 3.
		imaging.gainScale = 50000000;
		imaging.divisors[0] = 11;
		imaging.divisors[1] = 16;
		imaging.divisors[2] = 20;
		imaging.divisors[3] = 25;
		// All four focus rows, and all four alternate rows, are filled with the same values.
		focus.count = 3;
		focus.positions[0][0] = 20f;
		focus.positions[0][1] = 40f;
		focus.positions[0][2] = 70f;
		focus.positions[1][0] = 20f;
		focus.positions[1][1] = 40f;
		focus.positions[1][2] = 70f;
		focus.positions[2][0] = 20f;
		focus.positions[2][1] = 40f;
		focus.positions[2][2] = 70f;
		focus.positions[3][0] = 20f;
		focus.positions[3][1] = 40f;
		focus.positions[3][2] = 70f;
		focus.altCount = 2;
		focus.altPositions[0][0] = 30f;
		focus.altPositions[0][1] = 70f;
		focus.altPositions[1][0] = 30f;
		focus.altPositions[1][1] = 70f;
		focus.altPositions[2][0] = 30f;
		focus.altPositions[2][1] = 70f;
		focus.altPositions[3][0] = 30f;
		focus.altPositions[3][1] = 70f;
		focus.frequency = 3.5f;
		focus.altFrequency = 5f;
		// 提取各个检查类型参数
		String x =
				"{" +
					"'abdomen':" +
					"{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':3}," +
					"'gynecology':" +
					"{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':2}," +
					"'obstetric':" +
					"{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':2}," +
					"'cardiac':" +
					"{'gain':80,'harmonic':true,'dr':80,'enhLevel':2,'focuspos':2}," +
					"'urology':" +
					"{'gain':80,'harmonic':true,'dr':80,'enhLevel':2,'focuspos':2}," +
					"'kidney':" +
					"{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':2}" +
				"}";
		// Appends six Presets to the examSettings list created by the base constructor.
		loadExamSettings(x);
	}
	
}
