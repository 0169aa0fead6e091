/*
 * Cleans up and upsamples one frame per call through two independent pipelines, one for signed
 * byte frames and one for unsigned byte frames. Each pipeline runs a median filter, then a 3-of-5
 * temporal mask, then optional column and row doubling, then a 3x3 dilate-then-erode pass, and
 * finally a blend with its own previous output. The mask history and the previous output are
 * instance state, kept separately per pipeline, so each pipeline expects consecutive frames of one
 * stream in order. Changing the frame length resets that state. The decimated, interpolate and
 * mode settings are read again on every process call.
 */
package com.mimero.imaging;

import android.util.Log;

import java.util.ArrayList;

public class ImageProcessor {

    /**
     * When true, both process methods compute height as stop/2 - start/2 + 1 and later double the
     * rows, giving 2*height-1 rows.
     */
    protected boolean decimated = false;
    /**
     * When true, columns are doubled and the working width goes from 256 to 512 before the row and
     * morphology steps.
     */
    protected boolean interpolate = true;
    /**
     * The temporal blends divide current and previous values by this separately before adding
     * them, so each term truncates on its own: with 2, 5 and 7 give 2+3 = 5.
     */
    protected int blendDivisor = 2;
    /**
     * 1 runs the median twice, 2 widens its kernel from 3 to 5, and any other value gives one 3x3
     * pass.
     */
    protected int mode = 0;

    public void setDecimated(boolean value) {
        decimated = value;
    }

    public void setInterpolate(boolean value) {
        interpolate = value;
    }

    public void setMode(int value) {
        mode = value;
    }

    /**
     * Up to five 0/1 masks, oldest first, one per signed frame; applyNoiseMask clears it when the
     * mask length changes.
     */
    private ArrayList<byte[]> noiseMaskHistory = new ArrayList<byte[]>();
    /**
     * Previous output of temporalBlend, or the caller's own array right after the first frame or a
     * length change.
     */
    private byte[] lastSignedFrame = null;
    private ArrayList<byte[]> strongMaskHistory = new ArrayList<byte[]>();
    private byte[] lastUnsignedFrame = null;


    protected byte[] applyNoiseMask(byte[] input, int height, int stride, int steerLeft, int steerRight) {
        byte[] mask_buffer = new byte[input.length];
        byte[] output;

        for (int i = 0; i < height * stride; i++) {
			// Signed -1, 0 and 1 count as noise (mask 0); 2 or -2 are marked. Mask entries past
			// height*stride stay 0.
			if (input[i] > -2 && input[i] < 2) mask_buffer[i] = 0; else mask_buffer[i] = 1;
		}

        // Only the oldest mask is compared, because every stored mask passed the same check, so a
        // size change discards all history and masks of different lengths are never mixed.
        if (noiseMaskHistory.size() > 0) {
            byte[] hist = noiseMaskHistory.get(0);
            if (mask_buffer.length != hist.length) noiseMaskHistory.clear();
        }

        noiseMaskHistory.add(mask_buffer);
        while (noiseMaskHistory.size() > 5) noiseMaskHistory.remove(0);

        // During the first four frames after start or a reset, the input array itself comes back
        // unfiltered.
        if (noiseMaskHistory.size() < 5) return input;

        output = new byte[height * stride];

        System.arraycopy(input, 0, output, 0, height * stride);

        // keep only pixels that were set in at least 3 of the last 5 masks
        for (int index = 0; index < output.length; index++) {
            int sum = 0;
            for (int i = 0; i < 5; i++) {
                // Masks 1,0,1,1,0 give sum 3 and the pixel is kept; 1,0,0,1,0 give 2 and it is
                // zeroed.
                sum += noiseMaskHistory.get(i)[index];
            }
            if (sum < 3) {
                output[index] = 0;
            }
        }

        return output;
    }

    /**
     * Computes a sign-aware median over a kernel-by-kernel window clipped to rows 0..height-1 and
     * columns steerLeft..steerRight, repeated for the given number of passes. Rows are addressed
     * with a fixed length of 256, which is the width processSigned passes. The input array is not
     * written. The 49-slot sample array fits windows up to 7x7.
     */
    protected byte[] medianFilter(byte[] input, int height, int stride, int steerLeft, int steerRight, int iterations, int kernel) {
        byte[] buffer = new byte[input.length];

        System.arraycopy(input, 0, buffer, 0, input.length);

        int start = 0;
        int end = height;

        int kOffset = kernel / 2;
        byte[] samples = null;
        byte[] in = new byte[input.length];

        for (int i = 0; i < iterations; i++) {
            // Each pass reads a snapshot of the previous pass, so pixels updated earlier in a pass
            // do not feed later windows of the same pass.
            System.arraycopy(buffer, 0, in, 0, buffer.length);

            for (int y = start; y < end; y++) {
                for (int x = steerLeft; x <= steerRight; x++) {
                    int count = 0;
                    int neg = 0;

                    samples = new byte[49];

                    for (int v = y - kOffset; v <= y + kOffset; v++) {
                        if (v < 0 || v >= height) continue;

                        for (int u = x - kOffset; u <= x + kOffset; u++) {
                            if (u < steerLeft || u > steerRight) continue;

                            samples[count] = (in[v * 256 + u]);
                            if (samples[count] < 0) neg++;

                            count++;
                        }
                    }

                    // sort it
                    for (int j = 0; j < count - 1; j++) {
                        for (int k = 0; k < count - 1 - j; k++) {
                            if (samples[k] > samples[k + 1]) {
                                byte t = samples[k];
                                samples[k] = samples[k + 1];
                                samples[k + 1] = t;
                            }
                        }
                    }

                    byte value;
                    // After the signed sort, negatives come first. If they are at least half, the
                    // middle negative is taken; otherwise the middle of the non-negative part is
                    // taken. With the sorted window -5,-3,1,2,4,6,8,9,10, count is 9 and neg is 2,
                    // so 2 >= 4 fails and the result is samples[2+7/2] = samples[5] = 6.
                    if (neg >= count / 2)
                        value = samples[neg / 2];
                    else
                        value = samples[neg + (count - neg) / 2];

                    buffer[y * 256 + x] = value;
                }
            }
        }

        byte[] output = new byte[input.length];

        System.arraycopy(buffer, 0, output, 0, input.length);

        return output;
    }

    /**
     * Doubles each row's length: input column u lands at 2u, and each odd column between 2*start
     * and 2*end gets its neighbours halved and summed. Signed division truncates toward zero, so 5
     * and 7 give 5, and -5 and 7 give -2+3 = 1. Columns outside the range stay 0. The asserts only
     * run when Java assertions are enabled.
     */
    protected byte[] interpolateColumns(byte[] input, int height, int stride, int start, int end) {
        assert (input != null);
        assert (start <= end);
        byte[] buffer = new byte[height * (stride) * 2];

        for (int v = 0; v < height; v++) {
            for (int u = start; u <= end; u++) {
                buffer[v * (stride) * 2 + u * 2] = input[v * stride + u];
            }

            for (int u = start * 2 + 1; u < end * 2; u += 2) {
                buffer[v * (stride) * 2 + u] = (byte) (buffer[v * (stride) * 2 + u - 1] / 2
                        + buffer[v * (stride) * 2 + u + 1] / 2);
            }
        }

        return buffer;
    }

    /**
     * Writes every pass back into the caller's array and returns that same array. Sorting compares
     * values as 0..255, and the result is samples[count/2]: index 4 for a full 3x3 window, or
     * index 2 for a corner window of 4 samples.
     */
    protected byte[] medianFilterUnsigned(byte[] input, int height, int stride, int start, int end, int iterations, int kernel) {
        byte[] buffer = input;
        int kOffset = kernel / 2;
        byte[] samples = null;
        byte[] in = new byte[buffer.length];

        for (int i = 0; i < iterations; i++) {
            System.arraycopy(buffer, 0, in, 0, buffer.length);

			for ( int v=0; v<height; v++ ) {
				for ( int u=start; u<=end; u++ ) {

					int count = 0;
					samples = new byte[49];

					for ( int kv = v-kOffset; kv<=v+kOffset; kv++ ) {
						if ( kv < 0 || kv >= height ) continue;
						for ( int ku = u-kOffset; ku<=u+kOffset; ku++ ) {
							if ( ku < start || ku > end ) continue;
							samples[ count++ ] = in[ kv*stride + ku ];
						}
					}

					for ( int i2 = 0; i2 < count-1; i2++ ) {
						for ( int i3 = 0; i3 < count-1-i2; i3++ ) {

							if ( ((int)samples[i3] & 0xff) > ((int)samples[i3+1] & 0xff) ) {
								byte t = samples[i3];
								samples[i3] = samples[i3+1];
								samples[i3+1] = t;
							}
						}
					}

					buffer[ v*stride+u ] = samples[ count/2 ];
				}
			}
		}

		return buffer;
	}

	/**
	 * Builds 2*height-1 rows: input row v goes to row 2v, and each odd row is its two neighbours
	 * halved and summed. Only columns start..end are written; the rest stay 0.
	 */
	protected byte[] interpolateRows(byte[] input, int height, int stride, int start, int end) {
		assert(input != null);
		assert(start <= end);

		byte[] buffer = new byte[(height * 2 - 1) * (stride)];
		for (int v = 0; v < height; v++) {
			for (int u = start; u <= end; u++) {
				buffer[v * 2 * (stride) + u] = input[v * stride + u];
			}
		}

		for (int v = 1; v < height * 2 - 1; v += 2) {
			for (int u = start; u <= end; u++) {
				buffer[v * (stride) + u] = (byte) (buffer[(v - 1) * (stride) + u] / 2 + buffer[(v + 1) * (stride) + u] / 2);
			}
		}

		return buffer;
	}

	/**
	 * Works in place on the caller's array. Dilation keeps whichever window extreme has the larger
	 * magnitude, and max wins ties. Because min and max start at 0, the window -6,2,5 gives -6,
	 * while the window 2,5 gives 5. Erosion then runs on a snapshot of the dilated result.
	 */
	protected byte[] morphologicalFilter(byte[] input, int height, int stride, int start, int end) {
		byte[] buffer = input;
		int kernel_size = 3;
		int kernel_offset = kernel_size / 2;

		byte[] input_copy = new byte[buffer.length];

		// first, dilation
		System.arraycopy(buffer, 0, input_copy, 0, buffer.length);
		for (int v = 0; v < height; v++) {
			for (int u = start; u <= end; u++) {
				byte min = 0;
				byte max = 0;

				for (int y = v - kernel_offset; y <= v + kernel_offset; y++) {
					if (y < 0 || y >= height) continue;

					for (int x = u - kernel_offset; x <= u + kernel_offset; x++) {
						if (x < start || x > end) continue;

						byte value = input_copy[y * stride + x];
						if (value < min) min = value;
						if (value > max) max = value;
					}
				}

				if (Math.abs(min) > Math.abs(max)) {
					buffer[v * stride + u] = min;
				} else {
					buffer[v * stride + u] = max;
				}
			}
		}

		// second, erosion
		System.arraycopy(buffer, 0, input_copy, 0, buffer.length);
		for (int v = 0; v < height; v++) {
			for (int u = start; u <= end; u++) {
				// Erosion takes the negative value nearest zero and the non-negative value nearest
				// zero, then keeps whichever has the smaller magnitude. On a tie, max wins.
				// Both start outside the byte range, so a side with no sample never wins.
				int min = -129;
				int max = 129;

				for (int y = v - kernel_offset; y <= v + kernel_offset; y++) {
					if (y < 0 || y >= height) continue;

					for (int x = u - kernel_offset; x <= u + kernel_offset; x++) {
						if (x < start || x > end) continue;

						byte value = input_copy[y * stride + x];

						if (value < 0 && value > min) min = value;
						else if (value >= 0 && value < max) max = value;
					}
				}

				// For the window -6,2,5 the nearest-zero values are -6 and 2, and 2 is kept; for
				// -3,-7 only the negative side has samples, so -3 is kept.
				if (Math.abs(min) < Math.abs(max)) {
					buffer[v * stride + u] = (byte) min;
				} else {
					buffer[v * stride + u] = (byte) max;
				}
			}
		}

		return buffer;
	}



    /**
     * On the first frame, or when the length changes, the input is stored and returned as is.
     * Afterwards only columns start..end are filled, and other columns are 0. Same-sign pixels
     * keep the current value if its magnitude grew, otherwise both are blended: with a divisor of
     * 2, cur 10 and prev 20 give 5+10 = 15, while cur 30 and prev 20 give 30.
     */
    byte[] temporalBlend(byte[] input, int height, int stride, int start, int end) {
        if (lastSignedFrame == null || lastSignedFrame.length != input.length) {
            lastSignedFrame = input;
            return input;
        }

        byte[] buffer = new byte[input.length];
        byte[] cur = input;
        byte[] prev = lastSignedFrame;

        for (int v = 0; v < height; v++) {
            for (int u = start; u <= end; u++) {
                int index = v * stride + u;

                if (cur[index] > 0 && prev[index] > 0) // both positive
                {
                    if (cur[index] > prev[index]) {
                        buffer[index] = cur[index];
                    } else {
                        buffer[index] = (byte) (cur[index] / blendDivisor + prev[index] / blendDivisor);
                    }
                } else if (cur[index] < 0 && prev[index] < 0) // both negative
                {
                    if (cur[index] < prev[index]) {
                        buffer[index] = cur[index];
                    } else {
                        buffer[index] = (byte) (cur[index] / blendDivisor + prev[index] / blendDivisor);
                    }
                } else // mixed signs or zero
                {
                    // A pixel that drops to 0 decays from the stored result, 40 then 20 then 10
                    // with divisor 2; a sign flip takes the current value.
                    if (cur[index] == 0) {
                        buffer[index] = (byte) (prev[index] / blendDivisor);
                    } else {
                        buffer[index] = cur[index];
                    }
                }
            }
        }

        // Storing the blended output, not the raw input, is what makes the decay repeat across
        // frames.
        lastSignedFrame = buffer;

        return buffer;
    }



    //
    // unsigned
    //
    protected byte[] interpolateColumnsUnsigned(byte[] input, int height, int stride, int start, int end) {
		assert(input != null);
		assert(start <= end);

		byte[] buffer = new byte[height * (stride) * 2];
		for (int v = 0; v < height; v++) {
			for (int u = start; u <= end; u++) {
				buffer[v * (stride) * 2 + u * 2] = input[v * (stride) + u];
			}

			for (int u = start * 2 + 1; u < end * 2; u += 2) {
				// Sums are taken as ints over 0..255, so 200 and 100 give 150 with no wraparound.
				buffer[v * (stride) * 2 + u] = (byte) ((((buffer[v * (stride) * 2 + u - 1] & 0xff) + (buffer[v * (stride) * 2 + u + 1] & 0xff)) / 2) & 0xff);
			}
		}

		return buffer;
	}

    protected byte[] interpolateRowsUnsigned(byte[] input, int height, int stride, int start, int end) {
		assert(input != null);
		assert(start <= end);

		byte[] buffer = new byte[(height * 2 - 1) * (stride)];
		for (int v = 0; v < height; v++) {
			for (int u = start; u <= end; u++) {
				buffer[v * 2 * (stride) + u] = input[v * (stride) + u];
			}
		}

		for (int v = 1; v < height * 2 - 1; v += 2) {
			for (int u = start; u <= end; u++) {
				buffer[v * (stride) + u] = (byte) ((((buffer[(v - 1) * (stride) + u] & 0xff) + (buffer[(v + 1) * (stride) + u] & 0xff)) / 2) & 0xff);
			}
		}

		return buffer;
	}

    /**
     * Works in place: a 3x3 unsigned maximum followed by a 3x3 unsigned minimum over a snapshot,
     * each window clipped to rows 0..height-1 and columns start..end.
     */
    byte[] morphologicalFilterUnsigned(byte[] input, int height, int stride, int start, int end) {
        byte[] buffer = input;
        int kernel_size = 3;
        int kernel_offset = kernel_size / 2;

        byte[] input_copy = new byte[buffer.length];

        // first, dilation
        System.arraycopy(buffer, 0, input_copy, 0, buffer.length);
        for (int v = 0; v < height; v++) {
            for (int u = start; u <= end; u++) {
                byte max = 0;

                for (int y = v - kernel_offset; y <= v + kernel_offset; y++) {
                    if (y < 0 || y >= height) continue;

                    for (int x = u - kernel_offset; x <= u + kernel_offset; x++) {
                        if (x < start || x > end) continue;

                        byte value = input_copy[y * stride + x];

                        if ((value & 0xff) > (max & 0xff)) max = value;
                    }
                }

                buffer[v * stride + u] = max;
            }
        }

        // second, erosion
        System.arraycopy(buffer, 0, input_copy, 0, buffer.length);
        for (int v = 0; v < height; v++) {
            for (int u = start; u <= end; u++) {
                // (byte) 255 is the unsigned maximum, so the first sample in the window always
                // replaces it.
                byte min = (byte) 255;

                for (int y = v - kernel_offset; y <= v + kernel_offset; y++) {
                    if (y < 0 || y >= height) continue;

                    for (int x = u - kernel_offset; x <= u + kernel_offset; x++) {
                        if (x < start || x > end) continue;

                        byte value = input_copy[y * stride + x];

                        if ((value & 0xff) < (min & 0xff)) min = value;
                    }
                }

                buffer[v * stride + u] = min;
            }
        }

        return buffer;
    }


    /**
     * Same 3-of-5 voting as applyNoiseMask, but a pixel is marked only when its unsigned value is
     * at least 2, so bytes 128..255 are marked too.
     */
    protected byte[] applyStrongMask(byte[] input, int height, int stride, int steerLeft, int steerRight) {
        byte[] buffer = new byte[input.length];

        for (int i = 0; i < height * stride; i++) {
			if ((input[i] & 0xff) >= 2) buffer[i] = 1; else buffer[i] = 0;
		}

        byte[] cur = buffer;

        if (strongMaskHistory.size() > 0) {
            byte[] lastBuffer = strongMaskHistory.get(0);

            if (cur.length != lastBuffer.length) strongMaskHistory.clear();
        }

        // Kept separate from noiseMaskHistory, so signed and unsigned frames can alternate on one
        // instance without resetting each other.
        strongMaskHistory.add(cur);

        while (strongMaskHistory.size() > 5) strongMaskHistory.remove(0);

        if (strongMaskHistory.size() < 5) return input;

        buffer = new byte[height * stride];

        System.arraycopy(input, 0, buffer, 0, buffer.length);

        for (int index = 0; index < buffer.length; index++) {
            int sum = 0;
            for (int i = 0; i < 5; i++) {
                sum += strongMaskHistory.get(i)[index];
            }
            if (sum < 3) {
                buffer[index] = 0;
            }
        }
        return buffer;
    }


    /**
     * A brighter current pixel wins; otherwise both halves are summed. With divisor 2, cur 100 and
     * prev 200 give 150, and cur 0 with prev 200 gives 100, decaying on later frames. First-frame
     * and length-change handling match temporalBlend.
     */
    protected byte[] temporalBlendUnsigned(byte[] input, int height, int stride, int start, int end) {
        if (lastUnsignedFrame == null || lastUnsignedFrame.length != input.length) {
            lastUnsignedFrame = input;
            return input;
        }

        byte[] buffer = new byte[input.length];
        byte[] cur = input;
        byte[] prev = lastUnsignedFrame;

        for (int v = 0; v < height; v++) {
            for (int u = start; u <= end; u++) {
                int index = v * stride + u;

                if ((cur[index] & 0xff) > (prev[index] & 0xff)) {
                    buffer[index] = cur[index];
                } else {
                    buffer[index] = (byte) ((cur[index] & 0xff) / blendDivisor + (prev[index] & 0xff) / blendDivisor);
                }
            }
        }

        lastUnsignedFrame = buffer;

        return buffer;
    }

    public byte[] processSigned(byte[] frame, int start, int stop, int steerLeft, int steerRight) {

        // Logs the start and stop lines under the tag "FFF" on every call.
        Log.d("FFF", "LINE: " + start+" -->"+stop);

        byte[] buffer = frame;
        int height = stop - start + 1;
        // With start 10 and stop 99, decimated gives 49 - 5 + 1 = 45 rows; otherwise 90.
        if (decimated) height = stop / 2 - start / 2 + 1;
        int width = 256;
        int blendLevel = 1;
        int morphLevel = 1;
        int iterations = 1;
        int kernelSize = 3;



        if (mode == 1) {
            iterations = 2;
        } else if (mode == 2) {
            kernelSize = 5;
        }

        // Median and mask run at width 256 before column doubling, so the steer range is halved to
        // match those columns.
        buffer = medianFilter(buffer, height, width, steerLeft / 2, steerRight / 2, iterations, kernelSize);
        buffer = applyNoiseMask(buffer, height, width, steerLeft / 2, steerRight / 2);

        if (interpolate) {
            buffer = interpolateColumns(buffer, height, width, steerLeft / 2, steerRight / 2);
            width = width * 2;
        }

        if (decimated) {
            // After doubling, columns are addressed at full resolution, so steerLeft and
            // steerRight are passed unhalved; the row step needs the 512 width set just above.
            buffer = interpolateRows(buffer, height, width, steerLeft, steerRight);
            height = height * 2 - 1;
        }

        for (int i = 0; i < morphLevel; i++)
            buffer = morphologicalFilter(buffer, height, width, steerLeft, steerRight);

        // Blends against this instance's previous signed output, so calls must come in frame
        // order.
        buffer = temporalBlend(buffer, height, width, steerLeft, steerRight);

        return buffer;
    }


    /**
     * Follows the same step order as processSigned but with the unsigned variants and their own
     * mask history and previous frame. The median step writes into the caller's frame array.
     */
    public byte[] processUnsigned(byte[] frame, int start, int stop, int steerLeft, int steerRight) {
        byte[] buffer = frame;
        int height = stop - start + 1;
        if (decimated) height = stop / 2 - start / 2 + 1;
        int width = 256;
        int blendLevel = 1;
        int morphLevel = 1;
        int iterations = 1;
        int kernelSize = 3;

        if (mode == 1) {
            iterations = 2;
        } else if (mode == 2) {
            kernelSize = 5;
        }

        buffer = medianFilterUnsigned(buffer, height, width, steerLeft / 2, steerRight / 2, iterations, kernelSize);
        buffer = applyStrongMask(buffer, height, width, steerLeft / 2, steerRight / 2);

        if (interpolate) {
            buffer = interpolateColumnsUnsigned(buffer, height, width, steerLeft / 2, steerRight / 2);
            width = width * 2;
        }

        if (decimated) {
            buffer = interpolateRowsUnsigned(buffer, height, width, steerLeft, steerRight);
            height = height * 2 - 1;
        }


        for (int i = 0; i < morphLevel; i++)
            buffer = morphologicalFilterUnsigned(buffer, height, width, steerLeft, steerRight);

        buffer = temporalBlendUnsigned(buffer, height, width, steerLeft, steerRight);

        return buffer;
    }


}
