/*
 * Builds lookup tables that map each cell of a columns×rows output grid to a fractional position
 * in an arc-shaped source scan, then uses them to blend a baseline image with two sources. The
 * constructor stores the geometry, allocates the output buffer and both tables, and calls
 * buildArcMap. blendArcs reads fwd, rev and output, so it must only run after construction. fwd
 * serves source1, and rev holds the same entries mirrored left to right for source2. Each output
 * pixel is a weighted average in which the baseline always has weight maxWeight and each valid
 * source sample adds its ramped weight.
 */
package com.mimero.imaging;

public class ArcScanConverter
{
  private int columns, rows;
  private double radius, span;
  private double startAngle;
  private double step;
  
  /**
   * Result buffer of columns*rows bytes that every blendArcs call reuses, so a returned array is
   * overwritten by the next call.
   */
  byte output[] = null;
  
  /**
   * Weight of the baseline in every blend, and also the cap for the ramped weight of each source
   * sample.
   */
  private final short maxWeight = 4;

  public ArcScanConverter()
  {
  }
  
  // c, r: number of columns and rows of the map
  // base: radius of the arc
  // ang: angular span covered by all columns
  // step: radius increase per row
  public ArcScanConverter(int c, int r, double base, double ang,
                          double start, double step)
  {
    // In a newly built object output is still null, so this branch allocates the columns*rows
    // buffer.
    if (output == null ||
        this.columns != c || this.rows != r)
      {
        this.columns = c;
        this.rows = r;
        output = new byte[this.columns * this.rows];
      }
    this.radius = base;
    this.span = ang;
    this.startAngle = start;
    this.step = step;
    // Both tables get one entry per output cell, indexed col*rows+row, which is the order
    // blendArcs walks.
    fwd = null; rev = null;
    fwd = new ArcSample[c*r];
    rev = new ArcSample[c*r];
    buildArcMap();
  }
  
  protected void buildArcMap()
  {
    int x, y;
    double ang, rad, r1, depth;
    double px, py;
    
    ang = startAngle;
    // s is the angular width of one column
    double s = span/(double)(columns - 1);
    r1 = radius;
    
    short val = 0;
    
    // py and px depend only on startAngle and the base radius, so they are computed once. At row 0
    // rad equals r1, so acos(py/rad) equals px and each column maps to itself (ang = col); larger
    // radii shift the source column.
    py = Math.sin(ang / 2) * r1 * 2.0 * Math.sin((Math.PI - ang) / 2);
    px = Math.acos(py / r1);
    for (int row = 0; row < rows; row++) {
      rad = r1 + (row * step);

      // The weight restarts on each row and grows by one for each valid sample met while walking
      // the columns right to left. A row's first valid samples therefore get 1, 2 and 3, and the
      // rest get 4.
      val = 0;
      for (int col = columns - 1; col >= 0; col--) {
        ang = col * s;
        double acosRad = Math.acos(py / rad);
        ang += acosRad;
        ang = ang - px;
        ang = ang / s;

        // Source depth depends only on the row, not on the column.
        depth = row / Math.cos(startAngle);
        // x = vertical position, y = position in horizontal
        x = (int)depth;
        y = (int)ang;
        
        ArcSample sample = new ArcSample();
        
        // Positions must leave room for the next column and the next depth, because blendArcs also
        // reads y+1 and x+1. Invalid cells still keep the current weight, but blendArcs skips
        // them.
        if (y < 0 || y >= (columns - 1))
          {
            sample.valid = false;
            sample.weight = val;
          }
        else if (x < 0 || x >= rows-1)
          {
            sample.valid = false;
            sample.weight = val;
          }
        else
          {
            if (val < maxWeight)
              val++;
            
            sample.valid = true;
            sample.weight = val;
            
            // Fractions are in units of 1/256 and give the weight of the lower neighbour: ang
            // 10.25 gives y 10 and fracCol (11-10.25)*256 = 192. The field named row receives the
            // column position y and column receives the depth x, and blendArcs reads them back in
            // that pairing.
            int fracCol = (int)((y+1.0 - ang) * 256);
            int fracDepth = (int)((x+1.0 - depth) * 256);
            sample.row = (short)y;
            sample.fracX = (short)fracCol;
            sample.column = (short)x;
            sample.fracY = (short)fracDepth;            
          }
        fwd[col * rows + row] = sample;
        
        // mirrored map for the second source
        sample = new ArcSample();

        sample.valid = fwd[col * rows + row].valid;
        sample.weight = fwd[col * rows + row].weight;
        sample.column = fwd[col * rows + row].column;
        sample.fracY = (short)(fwd[col * rows + row].fracY);
        // Mirroring reflects the column position about the centre. With 101 columns, y 10 and
        // fracX 192 become row 89 and fracX 64, i.e. position 89.75 = 100-10.25. The entry is
        // stored under the mirrored output column.
        sample.row = (short)(columns - 1 - fwd[col * rows + row].row - 1);
        sample.fracX = (short)(256 - fwd[col * rows + row].fracX);

        rev[(columns - 1 - col) * rows + row] = sample;
      }
    }
  }

  ArcSample fwd[] = null;
  ArcSample rev[] = null;
  
  /**
   * Each source is read column-major with rows bytes per column, so index+1 is the next depth and
   * index+rows is the next column.
   */
  byte[] blendArcs(byte[] source1, byte[] baseline, byte[] source2) {
    int w1, w2, w3;
    int i, column, row;
    int index;
    int avg_a, avg_b, w;
    short src1, src2, src3, src4;
    
    w = maxWeight;
    for (int idx = 0; idx < columns * rows; idx++) {
      w1 = w;
      i = (baseline[idx] & 0xFF) * w;
      if (fwd[idx].valid == true) {
        ArcSample m = fwd[idx];
        row = m.row;
        column = m.column;
        index = row * rows + column;
        src1 = (short)(source1[index] & 0xFF);
        src2 = (short)(source1[index + 1] & 0xFF);
        src3 = (short)(source1[index + rows] & 0xFF);
        src4 = (short)(source1[index + rows + 1] & 0xFF);
        // Depth is interpolated first, using fracY, and then columns, using fracX. The product
        // carries two factors of 256, which the shift by 16 removes.
        avg_a = (src1 * m.fracY) + (src2 * (256 - m.fracY));
        avg_b = (src3 * m.fracY) + (src4 * (256 - m.fracY));
        w2 = (avg_a * m.fracX) + (avg_b * (256 - m.fracX));
        w2 = w2 >> 16;
        if (w2 > 255) w2 = 255;
        w2 = w2 * m.weight;
        w1+= m.weight;
      } else {
        w2 = 0;
      }
      if (rev[idx].valid == true) {
        ArcSample m = rev[idx];
        row = m.row;
        column = m.column;
        index = row * rows + column;
        src1 = (short)(source2[index] & 0xFF);
        src2 = (short)(source2[index + 1] & 0xFF);
        src3 = (short)(source2[index + rows] & 0xFF);
        src4 = (short)(source2[index + rows + 1] & 0xFF);
        avg_a = (src1 * m.fracY) + (src2 * (256 - m.fracY));
        avg_b = (src3 * m.fracY) + (src4 * (256 - m.fracY));
        w3 = (avg_a * m.fracX) + (avg_b * (256 - m.fracX));
        w3 = w3 >> 16;
        if (w3 > 255) w3 = 255;
        w3 = w3 * m.weight;
        w1+= m.weight;
      } else {
        w3 = 0;
      }
      i = i + w2 + w3;
      // w1 is at least maxWeight, so this never divides by zero. Example: baseline 100, source1
      // 200 at weight 4 and source2 invalid give (400+800)/8 = 150.
      i = i / w1;
      if (i > 255) i = 255;
      if (i < 0) i = 0;
      
      output[idx] = (byte)(i & 0xFF);
    }
    return (output);
  }
  
  /**
   * One precomputed sampling entry: whether the cell has a source, its integer position and 1/256
   * fractions, and its blend weight.
   */
  protected class ArcSample
  {
    boolean valid;
    short row;
    short column;
    short weight;
    short fracX;
    short fracY;
  }
}
