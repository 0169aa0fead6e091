/*
 * Compounds three steered frames into one through a per-index converter. A configure call sets
 * width and height, builds four linear or four arc converters and empties the frame window. push
 * then keeps the last three frames with their steer flags. Once three are held, combine sorts them
 * into left, center and right and blends them with the converter for the current index, optionally
 * running the enhancement mask in linear mode. Switching index empties the window, so a new index
 * needs three fresh pushes before any output.
 */
package com.mimero.imaging;

import android.util.Log;

import java.util.ArrayList;

public class BeamProfile
{
   protected int width, height, index;

   protected ArrayList<Byte> flags = new ArrayList<Byte>();
   protected ArrayList<byte[]> frames = new ArrayList<byte[]>();

   /**
    * Indexed by the push index 0..3, each built with its own angle from configure.
    */
   protected ScanConverter[] converters = new ScanConverter[4];

   protected boolean arcMode = false;
   protected ArcScanConverter[] arcConverters = new ArcScanConverter[4];
   protected boolean enhance;
   protected float enhanceGain;
   protected int enhanceLevel;

   /**
    * Angle passed to the last rotateFrame call, reported by getLastLevel.
    */
   protected int lastLevel;

   public
   BeamProfile ()
   {
   }

   public void
   configure (BaseMode mode)
   {
      this.arcMode = false;

      flags.clear();
      frames.clear();

      width = mode.getLineCount();
      height = mode.getSampleCount();

      float rawKx = mode.getPixelSize();
      float aperture = mode.getAngle();
      for (int n = 0; n < 4; ++n)
      {
         float angle = mode.imaging.getRadius(n);
         converters[n] = new ScanConverter(width, height, rawKx, aperture, angle);
      }
   }

   public void
   configure (int width, int height, float rawKx, float aperture, float[] angles)
   {
      // With assertions disabled, a shorter array instead fails at angles[n].
      assert 4 == angles.length;

      this.arcMode = false;

      flags.clear();
      frames.clear();

      this.width = width;
      this.height = height;
      for (int n = 0; n < 4; ++n)
      {
         float angle = angles[n];
         converters[n] = new ScanConverter(width, height, rawKx, aperture, angle);
      }
   }

   /**
    * Sets arc mode; the two linear configure calls clear it, so they blend with their own
    * converters again.
    */
   public void
   configure (int width, int height, double rawKx, double aperture, double phi0, float[] angles)
   {
      this.arcMode = true;

      flags.clear();
      frames.clear();

      this.width = width;
      this.height = height;
      for (int n = 0; n < 4; ++n)
      {
         float angle = angles[n];
         arcConverters[n] = new ArcScanConverter(width, height, rawKx, aperture, phi0, angle);
      }
   }

   public byte[]
   push (byte[] frame, int flag, int index)
   {
      // An out-of-range flag or index returns null without touching the window.
      if (flag < 0 || flag > 2 || index < 0 || index >= 4)
         return null;

      // index starts at 0, so the first pushes on index 0 keep the window.
      if (index != this.index)
      {
         flags.clear();
         frames.clear();

         this.index = index;
      }

      Byte v = new Byte((byte)(flag & 0xFF));
      flags.add(v);
      frames.add(frame);

      // Both lists grow and shrink together, so flags.get(n) always describes frames.get(n).
      if (flags.size() > 3)
      {
         flags.remove(0);
      }
      if (frames.size() > 3)
      {
         frames.remove(0);
      }

      byte[] combined = null;
      if (flags.size() >= 3)
         combined = combine();
      if (null != combined)
      {
         // The caller receives its own copy of the blended array.
         byte[] result = new byte[combined.length];
         System.arraycopy(combined, 0, result, 0, combined.length);
         return result;
      }
      else
      {
         return null;
      }
   }

   public byte[]
   pushSigned (byte[] frame, int dsteer, int index)
   {
      // Example: dsteer 5 gives flag 2 (left), -5 gives flag 1 (right), and 0 gives center.
      int flag = 0;
      if (dsteer > 0)
         flag = 2;
      else if (dsteer < 0)
         flag = 1;
      return push(frame, flag, index);
   }

   protected byte[]
   combine ()
   {
      if (3 != flags.size())
         return null;
      if (!(index >= 0 && index < 4))
         return null;

      byte[] left = null, center = null, right = null;
      for (int n = 0; n < 3; ++n)
      {
         Byte v = flags.get(n);
         if (v.byteValue() == 2)
            left = frames.get(n);
         else if (v.byteValue() == 1)
            right = frames.get(n);
         else
            center = frames.get(n);
      }
      // Three frames with a repeated flag, such as two centers, leave a slot empty and yield null.
      if (null == left || null == right || null == center)
         return null;

      byte[] combined;
      if (!arcMode)
      {
         ScanConverter conv = converters[index];
         combined = conv.blendSources(left, center, right);

         // Optional enhancement pass on the blended frame.
         if (enhance)
         {
            // Gain and level come from setEnhanceParams and are reapplied before every masked
            // blend.
            conv.setSteer(enhanceGain, enhanceLevel);
            combined = conv.applyMask(combined);
         }

      }
      else
      {
         combined = arcConverters[index].blendArcs(left, center, right);
      }

      return combined;
   }

   public void setEnhance (boolean b)
   {
      enhance = b;
      if (enhance)
      {
         Log.d("AAA", "biopsy enhance ENABLED");
      }
      else
      {
         Log.d("AAA", "biopsy enhance DISABLED");
      }
   }

   public boolean
   isEnhance ()
   {
      return enhance;
   }

   public byte[]
   rotateFrame (byte[] frame, int angle, int index)
   {
      if (index != this.index)
         this.index = index;

      lastLevel = angle;

      // Always uses the linear converters, even after the arc configure call.
      return converters[this.index].rotate(frame, angle);
   }

   public int
   getLastLevel ()
   {
      return lastLevel;
   }

   public void setEnhanceParams (float gain, int level)
   {
      enhanceGain = gain;
      enhanceLevel = level;
   }
}
