/*
 * Keeps the strict upper triangle of an r-by-r matrix (cells with row < col) packed row by row in
 * a flat vector of r*(r-1)/2 doubles.
 */
package cohen.math;

import cohen.io.PrintfStream;

public class DHalfMatrix extends DVector {

  private int r;

  public DHalfMatrix() {
    this(0);
  }

  public DHalfMatrix(int r) {
    super(r * (r - 1) / 2);
    this.r = r;
  }

  public DHalfMatrix(DHalfMatrix c) {
    super(c);
    r = c.r;
  }

  public final int cols() {
    return r;
  }

  public final void load(java.io.BufferedReader in) throws java.io.IOException {
    super.load(in);
    // recover the matrix size from the number of stored elements r*(r-1)/2
    r = 1 + (int) (0.1f + Math.sqrt((float) dimension() * 8.0f + 1.0f));
    // For 6 stored values, sqrt(49)=7 gives r=(1+7)/2=4; the 0.1 absorbs float rounding just below
    // an integer.
    r /= 2;
  }

  public final void print(PrintfStream out) throws java.io.IOException {
    for (int r = 0; r < this.r; r++) {
      // Blanks fill the diagonal and lower cells so values line up by column.
      for (int c = 0; c < r + 1; c++) {
        out.printf("        ");
      }
      for (int c = r + 1; c < this.r; c++) {
        out.printf("   %5.2f", valueAt(r, c));
      }
      out.printf("\n");
    }
  }

  public final int rows() {
    return r;
  }

  // index into the packed upper triangle, row < col
  public final void setValueAt(int row, int col, double x) {
    // With r=4, row 1 col 2 lands at 1+2-0=3, right after row 0's three cells.
    data[(col - 1) + row * (r - 2) - row * (row - 1) / 2] = x;
  }

  public final double valueAt(int row, int col) {
    return data[(col - 1) + row * (r - 2) - row * (row - 1) / 2];
  }
}
