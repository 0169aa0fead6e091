/*
 * Frame holding a public Data record of scan geometry and samples; it always reports frozen and
 * draws colors from a settings palette.
 */
package com.mimero.imaging;

public class BFrame extends ImageFrame
{
   public static class Data
   {
      public int columns;
      public int rows;

      public int[] offsets = new int[16];

      public byte[] extra;
      public byte[] samples;

      public int steering;

      public int colorIndex;

      public int firstLinePos;

      public int lastLinePos;

      public int zoom;
   }

   public Data params;

   public float[] getColors ()
   {
      // Throws ClassCastException unless settings implements ColorSource.
      return ((ColorSource) settings).getPalette(params.colorIndex);
   }

   @Override
   public boolean isFrozen ()
   {
      return true;
   }
   
}
