package com.mimero.imaging;

/**
 * Scan controller that mirrors line positions and focus depth, disables
 * steering and filters frames with a median and a history mask.
 */
public class FrameRenderer extends ScanController
{
    @Override
    public void
    setDepth (int depthLimit)
    {
        // In focus modes 2 and 3 the depth limit is capped at 2.
        if (phase == 2 || phase == 3)
        {
            if (depthLimit > 2)
                depthLimit = 2;
        }

        super.setDepth(depthLimit);
    }

    @Override
    public void
    setState (int state)
    {
        super.setState(state);
        if (phase == 2 || phase == 3)
        {
            if (getDepthCount() > 2)
                setDepth(2);
        }
    }

    @Override
    public void
    setSteering (int steering)
    {
        // Steering is always disabled.
        super.setSteering(0);
    }

    @Override
    public void
    setDepthRange (int startLine, int endLine)
    {
        // Endpoints are swapped because mirroring reverses their order. For example, with 128
        // lines, lines 10 to 60 become 67 to 117.
        int first = mirror(endLine);
        int last = mirror(startLine);
        // Both ends are rounded down to even lines. Ranges that still span fewer than 32 or more
        // than 64 lines are ignored without notice.
        first = (first / 2) * 2 ;
        last = (last / 2) * 2;

        if (last - first + 1 < 32)
            return;

        if (last - first + 1 > 64)
            return;

        super.setDepthRange(first,last);
    }

    @Override
    public int
    getFirstLinePos ()
    {
        return mirror(super.getLastLinePos());
    }

    @Override
    public int
    getLastLinePos ()
    {
        return mirror(super.getFirstLinePos());
    }

    @Override
    public int[]
    getLinePositions ()
    {
        int[] list = super.getLinePositions();
        // The list is reversed as well as mirrored, so positions stay in ascending order.
        int[] newList = new int[list.length];
        for (int n = 0; n < list.length; ++n)
            newList[list.length-1-n] = mirror(list[n]);
        return newList;
    }

    protected int
    mirror (int line)
    {
        // Maps line n to lines-1-n. For example, with 128 lines, 0 becomes 127.
        return (scan.imaging.lineCount -1) - line;
    }

    @Override
    public void
    setFocusSteering (int steering)
    {
        // Steering is always disabled.
        super.setFocusSteering(0);
    }

    @Override
    public void
    setFocusDepth (int line)
    {
        super.setFocusDepth(mirror(line));
    }

    @Override
    public int
    getFocusDepth ()
    {
        return mirror(super.getFocusDepth());
    }

    /** Number of frames kept in each history buffer. */
    protected final int historyDepth = 5;

    /**
     * Per-frame flags of strong samples for the signed filter,
     * used for the majority vote at each (row,col).
     */
    protected byte[][] history;

    {
      // Each history slot covers 16384 samples. Frames passed to the history updates must have at
      // least that many bytes.
      int frameSize = 16384;
        history = new byte[historyDepth][frameSize];
        strongHistory = new byte[historyDepth][frameSize];
    }

    /** Median of each sample and its neighbours over the first 16 rows, then the history mask. */
    @Override
    protected byte[]
    medianFilterSigned (byte[] frame, int skipLines, int rowMin, int rowMax) {

      int careSteps = 2;
      int careStartColumn = rowMin;
      int careEndColumn = rowMax;

      byte[] samplesTemp = new byte[frame.length];
      System.arraycopy(frame, 0, samplesTemp, 0, frame.length);

      byte[] tempPixels = new byte[frame.length];
      int stride = scan.imaging.sampleCount;
      int median;
      // With careSteps set to 2, the filter makes exactly one pass.
      for (int k = 0; k < careSteps-1; k++) {
        System.arraycopy(samplesTemp, 0, tempPixels, 0, frame.length);
        for (int row = 0; row < 16; row++) {
          for (int col = careStartColumn ; col <= careEndColumn; col+=2) {

            int index = 0; //index from 0 to 5
            int up = 0;
            int values_count = 7;
            int values_length = values_count * values_count;

            byte[] values = new byte[values_length];
            int i = row; int j = col;
            // The row stride is fixed at 512 when reading, while writes use scan.imaging.stride.
            // The two must agree.
            values[index] = tempPixels[i * 512 + j];
            if (values[index] < 0) up++;
            index++;

            int inext = row - 1;
            // Row 0 has no upper neighbour, so its window is one value smaller.
            if (inext >= 0) {
              values[index] = tempPixels[inext * 512 + j];
              if (values[index] < 0) up++;
              index++;
            }
            inext = row + 1;
            if (inext <= 127) {
              values[index] = tempPixels[inext * 512 + j];
              if (values[index] < 0) up++;
              index++;
            }

            // horizontal neighbours are read from the next row
            int jnext = col - 2;
            if (jnext >= careStartColumn) {
              values[index] = tempPixels[inext * 512 + jnext];
              if (values[index] < 0) up++;
              index++;
            }
            jnext = col + 2;
            if (jnext <= careEndColumn) {
              values[index] = tempPixels[inext * 512 + jnext];
              if (values[index] < 0) up++;
              index++;
            }

            //use simple bubble sort - is applied on very small array (at most 5 items)
            for (i = 0; i < index - 1; i++)
              for (j = 0; j < index - 1 - i; j++)
                if (values[j] > values[j + 1]) {
                  byte tmp = values[j];
                  values[j] = values[j + 1];
                  values[j + 1] = tmp;
                }

            // up counts the negative samples, which sort first. When at least half are negative,
            // the median comes from the negative group; otherwise it comes from the rest.
            if (up >= index / 2) {
              // negative samples dominate: median of the negative ones
              median = values[up/2];
            } else {
              median = values[up + (index -up)/2];
            }

            samplesTemp[row * stride + col] = (byte) median;
          }
        }
      }

      return updateHistory(samplesTemp);
    }

    /** Zeroes samples that were strong in fewer than 3 of the last historyDepth frames. */
    protected byte[] updateHistory (byte[] samples)
    {
       // Shifts the window so slot 0 drops the oldest frame and the last slot receives the current
       // one.
       for (int i = 0; i < historyDepth-1; ++i)
          System.arraycopy(history[i+1], 0, history[i], 0, 16384);

       for (int i = 0; i < 16384; ++i)
       {
          // A sample counts as strong when its magnitude is at least 2.
          if (samples[i] < 2 && samples[i] > -2)
            history[historyDepth-1][i] = 0;
          else
            history[historyDepth-1][i] = 1;
       }

       // Majority vote, must be at least 3 out of 5.
       for (int i = 0; i < 16384; ++i)
       {
          byte sum = 0;
          for (int j = 0; j < historyDepth; ++j)
             sum += history[j][i];
          if (sum < 3)
          {
              samples[i] = 0;
          }
       }

       return samples;
    }

    @Override
    protected byte[]
    medianFilterUnsigned (byte[] frame, int skipLines, int rowMin, int rowMax)
    {
      int careSteps = 2;
      int careStartColumn = rowMin;
      int careEndColumn= rowMax;

      byte[] samplesTemp = new byte[frame.length];
      System.arraycopy(frame, 0, samplesTemp, 0, frame.length);

      byte[] tempPixels = new byte[frame.length];
      int stride = scan.imaging.sampleCount;
      int median;
      for (int k = 0; k < careSteps-1; k++) {
        System.arraycopy(samplesTemp, 0, tempPixels, 0, frame.length);
        for (int row = 0; row < 16; row++) {
          for (int col = careStartColumn ; col <= careEndColumn; col+=2) {

            int index = 0; //index from 0 to 5
            int values_count = 7;
            int values_length = values_count * values_count;

            int[] values = new int[values_length];

            int i = row;
            int j = col;
            values[index] = tempPixels[i * 512 + j];
            index++;

            int inext = row - 1;
            if (inext >= 0) {
              values[index] = tempPixels[inext * 512 + j];
              index++;
            }
            inext = row + 1;
            if (inext <= 127) {
              values[index] = tempPixels[inext * 512 + j];
              index++;
            }

            // horizontal neighbours are read from the next row
            int jnext = col - 2;
            if (jnext >= careStartColumn) {
              values[index] = tempPixels[inext * 512 + jnext];
              index++;
            }
            jnext = col + 2;
            if (jnext <= careEndColumn) {
              values[index] = tempPixels[inext * 512 + jnext];
              index++;
            }

            //use simple bubble sort - is applied on very small array (at most 5 items)
            for (i = 0; i < index - 1; i++)
              for (j = 0; j < index - 1 - i; j++)
                if ((values[j] & 0xff) > (values[j + 1] & 0xff)) {
                  int tmp = values[j];
                  values[j] = values[j + 1];
                  values[j + 1] = tmp;
                }
            // With 3 to 5 values, this takes the middle element; for example, when index is 4, it
            // takes the upper middle, values[2].
            median = values[index/2];

            samplesTemp[row * stride + col] = (byte) median;
          }
        }
      }

      return updateStrongHistory(samplesTemp);
    }


  /* zeroes samples that were strong in fewer than 3 of the last historyDepth frames */
  protected byte[][] strongHistory;
  protected byte[] updateStrongHistory (byte[] samples)
  {
    for (int i = 0; i < historyDepth-1; ++i)
      System.arraycopy(strongHistory[i+1], 0, strongHistory[i], 0, 16384);

    for (int i = 0; i < 16384; ++i)
    {
      if ((samples[i] & 0xff) < 2)
        strongHistory[historyDepth-1][i] = 0;
      else
        strongHistory[historyDepth-1][i] = 1;
    }
    // Majority vote, must be at least 3 out of 5.
    for (int i = 0; i < 16384; ++i)
    {
      byte sum = 0;
      for (int j = 0; j < historyDepth; ++j)
        sum += strongHistory[j][i];
      if (sum < 3)
      {
        samples[i] = 0;
      }
    }
    return samples;
  }


}
