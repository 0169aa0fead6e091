/*
 * Optionally reorders a byte buffer made of fixed-size chunks. Each method returns its input
 * unchanged when its flag is off.
 */
package com.mimero.imaging;

public class LineReverser {

    protected boolean blockReverse = false;
    protected boolean sliceReverse = false;
    protected boolean halfIndex = false;
    protected int blockSize = 512;
    protected int sliceSize = 256;

    public byte[] reverseBlocks(byte data[]) {
        if (!blockReverse) {
            return data;
        }
        if (data == null) {
            return null;
        }
        if (data.length <= blockSize) {
            return data;
        }

        int j = 0;
        int k = 0;
        int m = 0;
        byte tempData[] = null;

        // Only whole blocks are moved, in reverse order. Bytes past k*blockSize stay zero: with
        // length 1100 and blockSize 512, the two blocks swap and the last 76 bytes are zero.
        k = (data.length / blockSize);
        tempData = new byte[data.length];
        for (m = 0; m < k; m++) {
            j = k - 1 - m;
            System.arraycopy(data, m * blockSize, tempData, j * blockSize,
                             blockSize);
        }
        return tempData;
    }

    public byte[] reverseSlice(byte data[], int start, int end) {
        if (!sliceReverse) {
            return data;
        }

        int j = 0;
        int k = 0;
        int m = 0;
        int count = 0;
        byte tempData[] = null;

        j = data.length / sliceSize;
        // With halfIndex on, start 10 and end 17 become 5 and 8, which gives count 4.
        if (halfIndex) {
            start = start / 2;
            end = end / 2;
        }
        count = end - start + 1;
        // The data is returned unchanged when the range is empty or the data holds fewer than
        // count whole slices.
        if (count <= 0 || j < count) {
            return data;
        }

        tempData = new byte[count * sliceSize];
        m = 0;
        // The result holds the first count slices of data in reverse order; start only affects
        // count. For count 4 the output is slices 3, 2, 1, 0.
        while (m < count) {
            k = count - 1 - m;
            System.arraycopy(data, k * sliceSize, tempData, m * sliceSize, sliceSize);
            m++;
        }
        return tempData;
    }

}
