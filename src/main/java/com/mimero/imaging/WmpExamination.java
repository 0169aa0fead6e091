/*
 * Sets fixed acquisition values for the WMP prefix, including a four-parameter gray curve and unit
 * divisors. It also builds a frame object that reads lines through a FrameBuffer sized from
 * imaging.lineCount.
 */
package com.mimero.imaging;

public class WmpExamination extends GainNode {
	protected WmpExamination() {
		super();
	}
	
	public WmpExamination(String descriptor) {
		super(descriptor);
		// 增加前缀
		buildFullName("WMP");
		// 预设采集参数
		imaging.depth = 16f;
		imaging.sectorAngle = 1.3962634f;
		imaging.harmonic = false;
		imaging.offset = 0;
		imaging.lineCount = 128;
		imaging.sampleCount = 512;
		imaging.lineStarts[0] = 280;
		imaging.lineStarts[1] = 392;
		imaging.lineStarts[2] = 450;
		imaging.lineStarts[3] = 512;
		imaging.depths[0] = 100;
		imaging.depths[1] = 140;
		imaging.depths[2] = 160;
		imaging.depths[3] = 180;
		imaging.lookupTable = CurveFactory.getInstance().buildCurve(-0.026, 1, 0.27450980392156865, 1.05);
		// All divisors are 1, so getRatio is 2222222 and getRadius about 0.351 at every index.
		imaging.gainScale = 2222222;
		imaging.divisors[0] = 1;
		imaging.divisors[1] = 1;
		imaging.divisors[2] = 1;
		imaging.divisors[3] = 1;
		// 提取各个检查类型参数
		String x =
				"{" +
					"'abdomen':" +
					"{'gain':80,'zoom':3}," +
					"'gynecology':" +
					"{'gain':60,'zoom':2}," +
					"'obstetric':" +
					"{'gain':60,'zoom':2}," +
					"'cardiac':" +
					"{'gain':60,'zoom':2}," +
					"'urology':" +
					"{'gain':60,'zoom':2}," +
					"'kidney':" +
					"{'gain':40,'zoom':1}" +
				"}";
		loadExamSettings(x);
	}
	
	@Override
	public ScanFrame createFrame() {
		ReversePacketBuilder scanFrame = new ReversePacketBuilder();
		scanFrame.setReverse(false);
		// With zero extra lines, feed reports completed frames as 2, never 3, and the extra-data
		// getters return null.
		scanFrame.buffer = new FrameBuffer(imaging.lineCount, 0);
		scanFrame.scan = this;
		// Half of 128 lines, that is 64.
		scanFrame.setPosition((imaging.lineCount - 0) / 2);
		return scanFrame;
	}
}
