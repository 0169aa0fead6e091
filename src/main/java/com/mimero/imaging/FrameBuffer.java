/*
 * Reassembles scan lines from a byte stream. feed appends incoming chunks to inputBuffer,
 * resynchronises on an eight-byte marker, and copies each 525-byte packet's 512 payload bytes into
 * frameData at the slot given by its line number. A packet whose frame marker or line number
 * breaks the expected sequence closes the current frame. Callers then read that frame with
 * getImageData or the extra-data getters. flipped and smoothed only change the copies those
 * getters return.
 */
package com.mimero.imaging;

import java.util.Date;

/**
 * 采集缓存机制
 * 
 */
public class FrameBuffer {
	/**
	 * 物理宽度
	 */
	protected int lines;
	/**
	 * 额外宽度
	 */
	protected int extraLines;
	protected boolean flipped, smoothed;
	/**
	 * 缓存大小与计数
	 */
	protected int frameSize, inputCapacity, inputCount;
	/**
	 * 采集缓存
	 */
	protected byte[] frameData;
	/**
	 * 输入缓存
	 */
	protected byte[] inputBuffer;
	/**
	 * 上次采集的帧标记
	 */
	protected int lastMarkerA;

	protected int lineIndex;
	protected Date timestamp;
	protected byte frameId;
	protected byte[] lineBuffer;

	protected FrameBuffer() {
		lastMarkerA = 0;
		lineIndex = 0;
	}

	public FrameBuffer(int lines, int extraLines) {
		this.lines = lines;
		this.extraLines = extraLines;
		inputCount = 0;
		// Room for two full frames of 512-byte lines; for example 128 lines and no extra lines
		// give 131072 input bytes and a 65536-byte frame.
		inputCapacity = (this.lines + this.extraLines) * 512 * 2;
		inputBuffer = new byte[inputCapacity];
		frameSize = (this.lines + this.extraLines) * 512;
		frameData = new byte[frameSize];
		lineBuffer = new byte[frameSize];
	}

	/**
	 * 返回0：输入缓存已满或尚无结果 返回1：收到新一帧的第一条线 返回2：一帧采集完成 返回3：一帧（含额外线）采集完成
	 */
	public int feed(byte[] inputInput) {
		int result = 0;
		// A chunk that would fill the buffer is dropped whole and 0 is returned.
		if (inputInput.length + inputCount >= inputCapacity)
			return result;
		System.arraycopy(inputInput, 0, inputBuffer, inputCount,
				inputInput.length);
		inputCount += inputInput.length;

		// 525 bytes is one packet: eight marker bytes, a frame marker, a line number, 512 samples,
		// and three trailing bytes that are skipped.
		lockHeader: while (inputCount >= 525) {
			// 找到数据包的header
			int off = 0;

			lookForHeader: while (off <= inputCount - 8) {
				if (inputBuffer[off + 0] == 0x5A
						&& inputBuffer[off + 1] == (byte) 0xA5
						&& inputBuffer[off + 2] == (byte) 0xFF
						&& inputBuffer[off + 3] == 0x00
						&& inputBuffer[off + 4] == 0x5A
						&& inputBuffer[off + 5] == (byte) 0xA5
						&& inputBuffer[off + 6] == (byte) 0xFF
						&& inputBuffer[off + 7] == 0x00) {
					// 丢弃header前面的数据
					if (off > 0) {
						inputCount -= off;
						for (int i = 0; i < inputCount; ++i)
							inputBuffer[i] = inputBuffer[i + off];
					}
					off = 0;
					break lookForHeader;
				}
				++off;
			}
			// When no marker is found, the scanned bytes are discarded and the tail is kept, so a
			// marker split across chunks can still complete.
			if (off >= inputCount - 8) {
				inputCount -= off;
				for (int i = 0; i < inputCount; ++i)
					inputBuffer[i] = inputBuffer[i + off];
				break lockHeader;
			}
			// 找到正确的HEADER，继续采集
			if (inputCount < 525)
				continue lockHeader;
			// 读取帧标记和线号
			int markA = inputBuffer[8] & 0xff;
			int markB = inputBuffer[9] & 0xff;
			// A line is accepted only if it belongs to the current frame and is exactly the next
			// expected line; it is stored at its own line number.
			if (lastMarkerA == markA && lineIndex == markB) {
				System.arraycopy(inputBuffer, 10, frameData, lineIndex * 512,
						512);
				inputCount -= 525;
				for (int i = 0; i < inputCount; ++i)
					inputBuffer[i] = inputBuffer[i + 525];
				if (++lineIndex != 1)
					continue lockHeader;
				frameId = (byte) (markA & 0xff);
				timestamp = new Date();
				return 1;
			}
			// 线号不连续：结束当前帧
			int result2 = 0;
			// The sequence is broken here. The result is 3 when all lines plus the extra lines
			// arrived, 2 when at least the main lines did, and otherwise 0, which abandons the
			// partial frame.
			if (extraLines > 0 && lineIndex >= this.lines + this.extraLines)
				result2 = 3;
			else if (lineIndex >= lines)
				result2 = 2;
			lineIndex = 0;
			lastMarkerA = markA;
			if (lineIndex != markB) {
				inputCount -= 525;
				for (int i = 0; i < inputCount; ++i)
					inputBuffer[i] = inputBuffer[i + 525];
			}
			result = result2;
			if (result >= 2)
				return result;
		}
		return result;
	}

	public byte getFrameId() {
		return frameId;
	}

	public byte[] getImageData() {
		byte[] data = new byte[lines * 512];
		System.arraycopy(frameData, 0, data, 0, lines * 512);
		if (flipped)
			data = flipRows(data, lines, 512);
		// Averages each row with the next one, reading from an unmodified copy; the last row keeps
		// its flipped or copied values.
		if (smoothed) {
			byte[] ref = new byte[lines * 512];
			System.arraycopy(data, 0, ref, 0, lines * 512);
			for (int i = 0; i < lines - 1; ++i) {
				for (int j = 0; j < 512; ++j) {
					int sum = 0;
					data[i * 512 + j] = (byte) (((ref[i * 512 + j] & 0xff) + (ref[i * 512
							+ 512 + j] & 0xff)) / 2 & 0xff);
				}
			}
		}
		return data;
	}

	public byte[] getExtraData() {
		if (extraLines <= 0)
			return null;
		byte[] data = new byte[extraLines * 512];
		System.arraycopy(frameData, lines * 512, data, 0, extraLines * 512);
		if (flipped)
			data = flipRows(data, extraLines, 512);
		return data;
	}

	public byte[] getRawExtraData() {
		if (extraLines <= 0)
			return null;
		byte[] data = new byte[extraLines * 512];
		System.arraycopy(frameData, lines * 512, data, 0, extraLines * 512);
		return data;
	}

	/**
	 * Reverses the row order, moving row i to row rows-1-i.
	 */
	protected byte[] flipRows(byte[] inputInput, int rows, int rowSize) {
		byte[] data = new byte[rows * rowSize];
		for (int i = 0; i < rows; ++i)
			System.arraycopy(inputInput, i * rowSize, data, (rows - 1 - i)
					* rowSize, rowSize);
		return data;
	}

	public void setFlipped(boolean b) {
		flipped = b;
	}

	public void setSmoothed(boolean b) {
		smoothed = b;
	}
}
