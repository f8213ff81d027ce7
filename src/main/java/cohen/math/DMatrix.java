/*
 * Holds a rectangular grid of doubles in data, where the outer index is the column (as cols,
 * valueAt and setValueAt read it) and the inner index is the row, and a null data stands for a 0×0
 * matrix. Instance methods change the grid in place: arithmetic, rescaling, normalizing, diffusion
 * and neighbourhood smoothing. Others compute statistics or build new matrices for products,
 * transposes, inverses and 4×4 transforms. The static helpers copy their first argument and then
 * call the matching instance method, so their inputs stay unchanged. save and saveBinary write the
 * text and binary layouts that load reads back, and load(String) picks the layout by peeking at
 * the first byte.
 */
package cohen.math;

import cohen.IO;
import cohen.io.Printf;
import cohen.io.PrintfStream;
import cohen.util.StringUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class DMatrix {
  /**
   * Indexed data[col][row]; every row array is assumed to have the length of data[0], and null
   * means no cells.
   */
  public double[][] data;
  
  public DMatrix() {
    this(0, 0);
  }
  
  /**
   * The first argument sizes the outer array, which cols() reports, and the second sizes each
   * inner array; a zero in either leaves data null rather than allocating an empty array.
   */
  public DMatrix(int rows, int cols) {
    if ((rows == 0) || (cols == 0))
    {
      data = null;
      return;
    }
    
    data = new double[rows][cols];
  }

  public DMatrix(DMatrix cpy) {
    this(cpy.data);
  }
  
  /**
   * Delegates to whichever array constructor matches the type of the IMatrix data field.
   */
  public DMatrix(IMatrix cpy) {
    this(cpy.data);
  }

  /**
   * Deep copy sized from cpy[0], so cpy must be rectangular; a null source leaves data null.
   */
  public DMatrix(final double [][] cpy) {
    if (cpy != null) {
      data = new double[cpy.length][cpy[0].length];
      for (int i = 0; i < cpy.length; i++) {
        for (int j = 0; j < cpy[0].length; j++) {
          data[i][j] = cpy[i][j];
        }
      }
    }
  }

  /**
   * Same deep copy as the double constructor, widening each int to double.
   */
  public DMatrix(int [][] cpy) {
    if (cpy != null) {
      data = new double[cpy.length][cpy[0].length];
      for (int i = 0; i < cpy.length; i++) {
        for (int j = 0; j < cpy[0].length; j++) {
          data[i][j] = (double)cpy[i][j];
        }
      }
    }
  }

  public final void add(double val) {
    if (data == null) return;
    for (int i = 0; i < data.length; i++) {
      for (int j = 0; j < data[0].length; j++) {
        data[i][j] += val;
      }
    }
  }

  /**
   * Adds cell by cell over this matrix's extent, so mat must be at least as large in both indices;
   * on a non-empty matrix, a mat with null data throws NullPointerException.
   */
  public final void add(DMatrix mat) {
    if (data == null) return;
    for (int i = 0; i < data.length; i++) {
      for (int j = 0; j < data[0].length; j++) {
        data[i][j] += mat.data[i][j];
      }
    }
  }

  /**
   * Works on a copy of mat1, so neither argument is modified.
   */
  static public final DMatrix add(DMatrix mat1, DMatrix mat2) {
    DMatrix result = new DMatrix(mat1);
    result.add(mat2);
    return result;
  }
  
  /**
   * Sum of all cells divided by the cell count; an empty matrix yields NaN.
   */
  public final double average() {
    if (data == null) return Double.NaN;
    double width = data.length;
    double height = data[0].length;
    double sum = 0.0;
    for (int y=0; y<width; y++) {
      for (int x=0; x<height; x++) {
        sum += data[y][x];
      }
    }
    return sum / (width*height);
  }
  
  public final int cols() {
    if (data == null) return 0;
    return data.length;
  }

  /**
   * Population covariance: the mean of (a − meanA)(b − meanB) over all cells, divided by n rather
   * than n − 1. Two empty matrices return 1, and exactly one empty matrix throws.
   */
  public final double covar(DMatrix comp) {
    double covar = 0;
    double x,y;

    if ((data == null)&&(comp.data == null))
      return 1;
    if ((data == null)||(comp.data == null))
      throw new IllegalArgumentException("Can't take covariance of matrices that are different sizes");
    
    int width = data.length;
    int height = data[0].length;
    double n = (double)(width * height);
        
    if (width!=comp.data.length || height!=comp.data[0].length)
      throw new IllegalArgumentException("Can't take covariance of matrices that are different sizes");
    
    x = average();
    y = comp.average();
    for (int i = 0; i < width; i++) {
      for (int j = 0; j < height; j++) {
        covar += (data[i][j] - x) * (comp.data[i][j] - y);
      }
    }
    covar /= n;
    
    return covar;
  }

  /**
   * Each cell becomes a weighted mean of itself (weight 4) and each of its existing four
   * neighbours (weight 1). An interior cell of 8 with zero neighbours becomes 32/8 = 4, and a
   * corner divides by 6. Results go into temp first so every cell reads the original neighbour
   * values.
   */
  public final void diffuse() {
    DMatrix temp;
    
    if (data == null) return;
    int width = data.length;
    int height = data[0].length;
    temp = new DMatrix(width, height);
    for (int i = 0; i < width; i++) {
      for (int j = 0; j < height; j++) {
        int weight=4;
        temp.data[i][j] = 4 * data[i][j];
        if (i > 0) {
          temp.data[i][j] += data[i-1][j];
          weight++;
        }
        if (j > 0) {
          temp.data[i][j] += data[i][j-1];
          weight++;
        }
        if (i < width-1) {
          temp.data[i][j] += data[i+1][j];
          weight++;
        }
        if (j < height-1) {
          temp.data[i][j] += data[i][j+1];
          weight++;
        }
        temp.data[i][j] /= (double) weight;
      }
    }
    for (int i = 0; i < width; i++) {
      for (int j = 0; j < height; j++) {
        data[i][j] = temp.data[i][j];
      }
    }
  }

  public final void divide(double val) {
    if (data == null) return;
    for (int i = 0; i < data.length; i++) {
      for (int j = 0; j < data[0].length; j++) {
        data[i][j] /= val;
      }
    }
  }

  /**
   * The int divisor is widened to double before dividing a copy of mat1.
   */
  static public final DMatrix divide(DMatrix mat1, int val) {
    DMatrix result = new DMatrix(mat1);
    result.divide(val);
    return result;
  }
  
  /**
   * Requires the exact same class, so a subclass instance never equals a DMatrix. Cells are
   * compared with !=, so any NaN cell makes the matrices unequal. Two empty matrices are equal.
   */
  public boolean equals(final Object obj) {
    if (obj == null) return false;
    if (getClass() != obj.getClass()) return false;
    DMatrix cmp = (DMatrix) obj;
    if (cols() != cmp.cols()) return false;
    if (rows() != cmp.rows()) return false;
    for (int i = 0; i < cols(); i++) {
      for (int j = 0; j < rows(); j++) {
        if (data[i][j] != cmp.data[i][j]) return false;
      }
    }
    return true;
  }

  /**
   * Gauss-Jordan elimination that treats the outer arrays as rows. Because the inverse of a
   * transpose is the transpose of the inverse, the result keeps the same layout as the input.
   * Pivoting only throws when the largest available pivot is exactly 0.0, so nearly singular input
   * yields very large values instead.
   */
  public final DMatrix inverse() {
    DMatrix result;
    
    if (data == null) return(new DMatrix());
    int width = data.length;
    int height = data[0].length;
    if (width != height)
      throw new IllegalArgumentException("Mathematically illegal DMatrix inversion attempted.");
    // Gauss-Jordan elimination with partial pivoting on a copy
    DMatrix a = new DMatrix(this);
    // Starts as the identity, and each operation on a is mirrored on it, so it ends holding the
    // inverse once a becomes the identity.
    result = new DMatrix(height, width);
    for (int i=0; i<width; i++) result.data[i][i] = 1.0;
    for (int i=0; i<width; i++) {
      // Partial pivoting: picks the remaining entry with the largest magnitude in this position to
      // limit round-off.
      int p = i;
      for (int j=i+1; j<width; j++) {
        if (Math.abs(a.data[j][i]) > Math.abs(a.data[p][i])) p = j;
      }
      if (a.data[p][i] == 0.0)
        throw new IllegalArgumentException("Singular DMatrix cannot be inverted.");
      // Swaps array references instead of copying values, and makes the same swap in result to
      // keep the two sides paired.
      double[] tmp = a.data[p]; a.data[p] = a.data[i]; a.data[i] = tmp;
      tmp = result.data[p]; result.data[p] = result.data[i]; result.data[i] = tmp;
      double pivot = a.data[i][i];
      for (int k=0; k<width; k++) {
        a.data[i][k] /= pivot;
        result.data[i][k] /= pivot;
      }
      // Clears this position in every other outer array, above and below the pivot, so no
      // back-substitution pass is needed.
      for (int j=0; j<width; j++) {
        double f = a.data[j][i];
        if ((j == i)||(f == 0.0)) continue;
        for (int k=0; k<width; k++) {
          a.data[j][k] -= f * a.data[i][k];
          result.data[j][k] -= f * result.data[i][k];
        }
      }
    }
    return result;
  }
  
  /**
   * "Empty" here also covers an allocated grid whose cells are all zero.
   */
  public final boolean isEmpty() {
   if (data == null) return true;
   for (int i=0; i<data.length; i++) {
     for (int j=0; j<data[0].length; j++) {
       if (data[i][j] != 0) return false;
     }
   }
   return true;
  }
  
  /**
   * Text layout as written by save: lines starting with ';' are skipped anywhere. Then come the
   * outer count, the inner count, and one value per line in outer-major order.
   */
  public void load(BufferedReader in) throws IOException {
    int curWidth;
    int curHeight;
    int newWidth;
    int newHeight;
    String s;
    
    do {
      s = in.readLine();
      if (s == null) throw new IOException("Couldn't find DMatrix in file");
    } while (s.indexOf(';')==0);
    
    if (data == null) { 
      curWidth = 0; curHeight = 0; }
    else {
      curWidth = data.length; curHeight = data[0].length; }
    
    newWidth = StringUtil.atoi(s);
    do {
      s = in.readLine();
      if (s == null) throw new IOException("Ran out of data reading DMatrix");
    } while (s.indexOf(';')==0);
    newHeight = StringUtil.atoi(s);
    
    // An already allocated matrix only accepts data of its own dimensions, so it is refilled in
    // place of being resized.
    if ((curWidth != 0)&&(newWidth != curWidth)) throw new IOException("Error in DMatrix cols");
    if ((curHeight != 0)&&(newHeight != curHeight)) throw new IOException("Error in DMatrix rows");

    // If either read dimension is zero, nothing is allocated and the loops below read no values.
    if ((newWidth != 0)&&(newHeight != 0))
      data = new double[newWidth][newHeight];
    
    for (int i=0; i<newWidth; i++) {
      for (int j=0; j<newHeight; j++) {
        do {
          s = in.readLine();
          if (s == null) throw new IOException("Ran out of data reading DMatrix");
        } while (s.indexOf(';')==0);
        data[i][j] = StringUtil.atod(s);
      }
    }
  }
  
  /**
   * Binary layout as written by saveBinary: a zero marker byte, two big-endian ints (outer count,
   * then inner count), then outer-major doubles.
   */
  public void load(DataInputStream in) throws IOException {
    int curWidth;
    int curHeight;
    int newWidth;
    int newHeight;
    
    if (in.readByte() != 0)
      throw new IOException("DMatrix::load - file is not in correct binary format");
    
    if (data == null) { 
      curWidth = 0; curHeight = 0; }
    else {
      curWidth = data.length; curHeight = data[0].length; }
    
    newWidth = in.readInt();
    newHeight = in.readInt();
    
    if ((curWidth != 0)&&(newWidth != curWidth)) throw new IOException("Error in DMatrix cols");
    if ((curHeight != 0)&&(newHeight != curHeight)) throw new IOException("Error in DMatrix rows");
   
    if ((newWidth != 0)&&(newHeight != 0))
      data = new double[newWidth][newHeight];
    
    for (int i=0; i<newWidth; i++) {
      for (int j=0; j<newHeight; j++) {
        data[i][j] = in.readDouble();
      }
    }
  }

  /**
   * A file written by save begins with ';', so only the binary layout starts with a zero byte. An
   * empty file reads -1, takes the text path and fails with "Couldn't find DMatrix".
   */
  public void load(String filename) throws IOException {
    BufferedInputStream in;
    int firstByte;
    
    in = IO.openStream(filename);
    try {
      // A leading zero byte marks the binary format
      in.mark(1);
      firstByte = in.read();
      in.reset();
      if (firstByte == 0) {
        load(new DataInputStream(in));
      }
      else {
        load(new BufferedReader(new InputStreamReader(in)));
      }
    } finally {
      in.close();
    }
  }

  /**
   * The rotation block is the transpose of the one makeTransform builds for the same three angles.
   * Each translation entry is minus the dot product of (tx, ty, tz) with the rotation entries
   * already set at that outer index. Those entries are read back, so the rotation lines must run
   * before the translation lines. Outer index 3 at inner positions 0–2 stays zero from allocation.
   */
  static public final DMatrix makeInverseTransform(
      double tx,
      double ty,
      double tz,
      double _alpha,
      double _beta,
      double _gamma) {
      
    DMatrix results = new DMatrix(4,4);

    results.data[0][0] =  Math.cos(_alpha)*Math.cos(_gamma) - Math.sin(_alpha)*Math.cos(_beta)*Math.sin(_gamma);
    results.data[1][0] =  Math.cos(_gamma)*Math.sin(_alpha) + Math.sin(_gamma)*Math.cos(_beta)*Math.cos(_alpha);
    results.data[2][0] =  Math.sin(_gamma)*Math.sin(_beta);
    
    results.data[0][1] =  -Math.sin(_gamma)*Math.cos(_alpha) - Math.cos(_gamma)*Math.cos(_beta)*Math.sin(_alpha);
    results.data[1][1] =  -Math.sin(_alpha)*Math.sin(_gamma) + Math.cos(_alpha)*Math.cos(_beta)*Math.cos(_gamma);
    results.data[2][1] =  Math.cos(_gamma)*Math.sin(_beta);
    
    results.data[0][2] =  Math.sin(_beta)*Math.sin(_alpha);
    results.data[1][2] =  -Math.sin(_beta)*Math.cos(_alpha);
    results.data[2][2] =  Math.cos(_beta);

    // Uses the three entries computed just above, not the raw angles.
    results.data[0][3] =  -tx * results.data[0][0] - ty * results.data[0][1] - tz * results.data[0][2];
    results.data[1][3] =  -tx * results.data[1][0] - ty * results.data[1][1] - tz * results.data[1][2];
    results.data[2][3] =  -tx * results.data[2][0] - ty * results.data[2][1] - tz * results.data[2][2];
    results.data[3][3] =  1;

    return results;
  }

  /**
   * Builds a 4×4 matrix from three angles and a translation. The rotation occupies outer and inner
   * indices 0–2, (tx, ty, tz) sit at inner index 3 of outer indices 0–2, and data[3][3] is 1. The
   * remaining cells stay zero.
   */
  static public final DMatrix makeTransform(
      double tx,
      double ty,
      double tz,
      double _alpha,
      double _beta,
      double _gamma) {

      
    DMatrix results = new DMatrix(4,4);

    results.data[0][0] =  Math.cos(_alpha)*Math.cos(_gamma) - Math.sin(_alpha)*Math.cos(_beta)*Math.sin(_gamma);
    results.data[1][0] =  -Math.cos(_alpha)*Math.sin(_gamma) - Math.sin(_alpha)*Math.cos(_beta)*Math.cos(_gamma);
    results.data[2][0] =  Math.sin(_alpha)*Math.sin(_beta);
    
    results.data[0][1] =  Math.sin(_alpha)*Math.cos(_gamma) + Math.cos(_alpha)*Math.cos(_beta)*Math.sin(_gamma);
    results.data[1][1] =  -Math.sin(_alpha)*Math.sin(_gamma) + Math.cos(_alpha)*Math.cos(_beta)*Math.cos(_gamma);
    results.data[2][1] =  -Math.cos(_alpha)*Math.sin(_beta);

    results.data[0][2] =  Math.sin(_beta)*Math.sin(_gamma);
    results.data[1][2] =  Math.sin(_beta)*Math.cos(_gamma);
    results.data[2][2] =  Math.cos(_beta);

    results.data[0][3] =  tx;
    results.data[1][3] =  ty;
    results.data[2][3] =  tz;
    results.data[3][3] =  1;

    return results;
  } 

  /**
   * Seeded with data[0][0], so an all-negative matrix still reports its true maximum; an empty
   * matrix gives NaN.
   */
  public final double max() {
    if (data == null) return Double.NaN;
    double max = data[0][0];
    for (int i = 0; i < data.length; i++) {
      for (int j = 0; j < data[0].length; j++) {
        if (data[i][j] > max) {
          max = data[i][j];
        }
      }
    }
    return max;
  }
  
  public final double mean() {
    return average();
  }

  public final double min() {
    if (data == null) return Double.NaN;
    double min = data[0][0];
    for (int i = 0; i < data.length; i++) {
      for (int j = 0; j < data[0].length; j++) {
        if (data[i][j] < min) {
          min = data[i][j];
        }
      }
    }
    return min;
  }

  public final void multiply(double val) {
    if (data == null) return;
    for (int i = 0; i < data.length; i++) {
      for (int j = 0; j < data[0].length; j++) {
        data[i][j] *= val;
      }
    }
  }

  static public final DMatrix multiply(double val, DMatrix mat2) {
    DMatrix result = new DMatrix(mat2);
    result.multiply(val);
    return result;
  }
  
  /**
   * Standard product this × mat under the data[col][row] layout: result(row j, col i) = Σk
   * this(row j, col k)·mat(row k, col i). This matrix's column count must equal mat's row count.
   * For example, a 2-row, 3-column matrix times a 3-row, 4-column one gives 2 rows and 4 columns.
   */
  public final DMatrix multiply (DMatrix mat) {
    int width1;
    int width2, height1, height2;
    if ((data == null)&&(mat.data == null))
      return(new DMatrix());
    if ((data == null)||(mat.data == null))
      throw new IllegalArgumentException("Mathematically illegal DMatrix multiplication attempted.");
    width1 = data.length;
    height1 = data[0].length;
    width2 = mat.data.length;
    height2 = mat.data[0].length;
    if (width1 != height2)
      throw new IllegalArgumentException("Mathematically illegal DMatrix multiplication attempted.");
    
    // The outer size is mat's column count and the inner size is this matrix's row count; the new
    // cells start at zero for the accumulation below.
    DMatrix result = new DMatrix(width2, height1);
    for (int i = 0; i < width2; i++) {
      for (int j = 0; j < height1; j++) {
        for (int k = 0; k < width1; k++) {
          result.data[i][j] += data[k][j] * mat.data[i][k];
        }
      }
    }
    
    return result;
  }

  static public final DMatrix multiply(DMatrix mat1, double val) {
    DMatrix result = new DMatrix(mat1);
    result.multiply(val);
    return result;
  }
  
  static public final DMatrix multiply(DMatrix mat1, DMatrix mat2) {
    return mat1.multiply(mat2);
  }

  /**
   * Makes the cells sum to 1, so 1 and 3 become 0.25 and 0.75. A zero sum leaves the matrix
   * unchanged, and a negative sum flips every sign.
   */
  public final void normalize() {
    double sum = 0.0;
    if (data == null) return;
    int w = data.length;
    int h = data[0].length;

    for (int x=0; x<w; x++) {
      for (int y=0; y<h; y++) {
        sum += data[x][y];
      }
    }
    if (sum == 0) return;
    for (int x=0; x<w; x++) {
      for (int y=0; y<h; y++) {
        data[x][y] /= sum;
      }
    }
  }

  /**
   * Pearson correlation: population covariance divided by the product of the two population
   * standard deviations. Either deviation being zero returns 0 instead of dividing by zero.
   */
  public final double pearson(DMatrix comp) {
    double a;
    double n;

    if ((data == null)&&(comp.data == null))
      return 1.0;
    if ((data == null)||(comp.data == null))
      throw new IllegalArgumentException("Can't Pearson correlate matrices that are different sizes");
    
    int width = data.length;
    int height = data[0].length;
    n = (double)(width * height);
        
    if (width!=comp.data.length || height!=comp.data[0].length)
      throw new IllegalArgumentException("Can't Pearson correlate matrices that are different sizes");
    
    a = stdevp();
    if (a==0.0) return 0.0;
    
    double b = comp.stdevp();
    if (b==0.0) return 0.0;
    
    return (covar(comp) / (a*b));
  }
  
  /**
   * Each printed line is one inner index (a row), with the columns across it.
   */
  public void print(Printf out) throws IOException {
    if (data == null) return;
    int width = data.length;
    int height = data[0].length;
    for (int y=0; y<height; y++) {
      for (int x=0; x<width; x++) {
        out.printf("   %5.2f", data[x][y]);
      }
      out.printf("\n");
    }
  }

  public void print(String filename) throws IOException {
    PrintfStream out = new PrintfStream(filename);
    print(out);
    out.close();
  }

  /**
   * Shifts first, then scales: each cell becomes (x + a) · b.
   */
  public final void rescale(double a, double b) {
    if (data == null) return;
    int w = data.length;
    int h = data[0].length;
    for (int x=0; x<w; x++) {
      for (int y=0; y<h; y++) {
        data[x][y] = (data[x][y] + a) * b;
      }
    }
  }
  
  /**
   * Moves the values to the requested mean and sample standard deviation. With cells 1, 2, 3 (mean
   * 2, stdev 1), rescaleTo(10, 2) computes (x − 2)·2 + 10, giving 8, 10, 12. With one cell or
   * constant cells, the current stdev is 0, so the values are only shifted to the mean.
   */
  public final void rescaleTo(double mean, double stdev) {
    if (data == null) return;
    int w = data.length;
    int h = data[0].length;
    int n = w*h;
    double sumx = 0.0;
    double sf = 0.0;
    for (int x=0; x<w; x++) {
      for (int y=0; y<h; y++) {
        sumx += data[x][y];
        sf += data[x][y]*data[x][y];
      }
    }
    
    double temp_stdev;
    if (n > 1) {
      temp_stdev =
        Math.sqrt(
          (n*sf - sumx*sumx) / ((double)n*(n-1))
        );
    }
    else
    temp_stdev = 0.0;

    double temp_avg = sumx / n;
    if (temp_stdev == 0.0) {
      add(mean - temp_avg);
    }
    else {
      rescale(0 - temp_avg, stdev / temp_stdev);
      add(mean);
    }
  }

  public final int rows() {
    if (data == null) return 0;
    return data[0].length;
  }

  /**
   * Text layout read back by load(BufferedReader). The leading ';' line both documents the file
   * and keeps its first byte non-zero, so load(String) picks the text path.
   */
  public void save(Printf out) throws IOException {
    int width, height;
    
    if (data == null) {
      width = 0; height = 0; }
    else {
      width = data.length; height = data[0].length; }
    out.printf("; Saved matrix:  first several ints are dimensions.\n");
    out.printf("%d\n", width);
    out.printf("%d\n", height);
    for (int y=0; y<width; y++) {
      for (int x=0; x<height; x++) {
        // Written with %f, so text files keep only the digits that format produces; saveBinary
        // keeps full double precision.
        out.printf("%f\n", data[y][x]);
      }
    }
  }
  
  public void save(String filename) throws IOException {
    PrintfStream out = new PrintfStream(filename);
    save(out);
    out.close();
  }

  public void saveBinary(DataOutputStream out) throws IOException {
    // Zero marker byte that load(String) and load(DataInputStream) look for.
    out.writeByte(0);
    
    int width, height;
    
    if (data == null) {
      width = 0; height = 0; }
    else {
      width = data.length; height = data[0].length; }
    out.writeInt(width);
    out.writeInt(height);
    for (int y=0; y<width; y++) {
      for (int x=0; x<height; x++) {
        out.writeDouble(data[y][x]);
      }
    }
  }
  
  public void saveBinary(String filename) throws IOException {
    DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(filename)));
    saveBinary(out);
    out.close();
  }

  /**
   * Writes one "outer inner value" line per cell with 1-based indices. An empty matrix still
   * creates the file, leaving it blank.
   */
  public final void saveDplot(String filename) throws IOException {
    PrintfStream out = new PrintfStream(filename);
    if (data == null) {
      out.close();
      return;
    }
    int width = data.length;
    int height = data[0].length;
    for (int y=0; y<width; y++) {
      for (int x=0; x<height; x++) {
        out.printf("%d ", y+1);
        out.printf("%d ", x+1);
        out.printf("%f\n", data[y][x]);
      }
    }
    out.close();
  }

  public final void setValue(double val) {
    if (data == null) return;
    for (int i = 0; i < data.length; i++) {
      for (int j = 0; j < data[0].length; j++) {
        data[i][j] = val;
      }
    }
  }

  /**
   * No bounds check: out-of-range indices raise ArrayIndexOutOfBoundsException, and an empty
   * matrix raises NullPointerException.
   */
  public final void setValueAt(int col, int row, double val) {
    data[col][row] = val;
  }
  
  /**
   * Each cell becomes the mean of a square window centred on it and clipped at the edges. The
   * window's radius grows from 0 until its sum reaches minsum. Growth also stops once radius + 1
   * reaches the smaller dimension or firstMaxdist. A firstMaxdist of 1 or less therefore keeps
   * radius 0 and leaves the matrix unchanged.
   */
  public final void smooth(double minsum, int firstMaxdist) {
    if (data == null) return;
    int width = data.length;
    int height = data[0].length;
    DMatrix result = new DMatrix(width, height);
    for (int i = 0; i < width; i++) {
      for (int j = 0; j < height; j++) {
        double sum;
        int numPixels;
        // Grow the neighbourhood until its sum reaches minsum or a size limit is hit
        for (int nhoodSize = 0; ;nhoodSize++) {
          int startX = Math.max(0, i - nhoodSize);
          int endX = Math.min(width-1, i + nhoodSize);
          int startY = Math.max(0, j - nhoodSize);
          int endY = Math.min(height-1, j + nhoodSize);
          sum = 0; numPixels = 0;
          for (int x = startX; x <= endX; x++) {
            for (int y = startY; y <= endY; y++) {
              numPixels++;
              sum += data[x][y];
            }
          }
          // Written as !(sum < minsum) so a NaN sum also ends the growth.
          if ((nhoodSize + 1 >= Math.min(height, width))||
              (nhoodSize + 1 >= firstMaxdist)||
              !(sum < minsum)) {
            break;
          }
        }
        result.data[i][j] = sum / (double)numPixels;
      }
    }
    // Copied back only after all cells are computed, so every window reads the original values.
    for (int i = 0; i < width; i++) {
      for (int j = 0; j < height; j++) {
        data[i][j] = result.data[i][j];
      }
    }
  }

  /**
   * Same growth rule as smooth, but the window is a disc (distance ≤ radius), and it wraps around
   * both edges, so every window has the same shape.
   */
  public final void smoothPeriodic(double minsum, int firstMaxdist) {
    if (data == null) return;
    int width = data.length;
    int height = data[0].length;
    DMatrix result = new DMatrix(width, height);
    for (int i = 0; i < width; i++) {
      for (int j = 0; j < height; j++) {
        double sum;
        int numPixels;
        // Circular neighbourhood with wrap-around at the edges
        for (int nhoodSize = 0; ;nhoodSize++) {
          int startX = i - nhoodSize;
          int endX = i + nhoodSize;
          int startY = j - nhoodSize;
          int endY = j + nhoodSize;
          sum = 0; numPixels = 0;
          for (int x = startX; x <= endX; x++) {
            for (int y = startY; y <= endY; y++) {
              if (Math.sqrt((i-x)*(i-x) + (j-y)*(j-y)) <= (double)nhoodSize) {
                int wrapX; int wrapY;
                // A single wrap is enough: the stop rule keeps the radius below both dimensions,
                // so x lies between −(width − 1) and 2·width − 2.
                if (x < 0)
                  wrapX = x + width;
                else if (x >= width)
                  wrapX = x - width;
                else
                  wrapX = x;
                if (y < 0)
                  wrapY = y + height;
                else if (y >= height)
                  wrapY = y - height;
                else 
                  wrapY = y;
                numPixels++;
                sum += data[wrapX][wrapY];
              }
            }
          }
          if ((nhoodSize + 1 >= Math.min(height, width))||
              (nhoodSize + 1 >= firstMaxdist)||
              !(sum < minsum)) {
            break;
          }
        }
        result.data[i][j] = sum / (double)numPixels;
      }
    }
    for (int i = 0; i < width; i++) {
      for (int j = 0; j < height; j++) {
        data[i][j] = result.data[i][j];
      }
    }
  }

  /**
   * Sample standard deviation sqrt((nΣx² − (Σx)²)/(n(n − 1))). For cells 1, 2, 3: (3·14 − 36)/6 =
   * 1, so the result is 1. A single cell returns 0.
   */
  public final double stdev() {
    double a;
    double sumx = 0.0;
    double sa = 0.0;

    if (data == null) return Double.NaN;
    int width = data.length;
    int height = data[0].length;
    int n = width * height;
    if (n == 1) return 0.0;
    
    for (int x=0; x<width; x++) {
      for (int y=0; y<height; y++) {
        sumx += data[x][y];
        sa += data[x][y]*data[x][y];
      }
    }
    a = Math.sqrt(((double)n*sa - sumx*sumx) /
        ((double)n*(n-1)));
    return a;
  }

  /**
   * Population form with n² in the denominator. For cells 1, 2, 3: 6/9, so the result is about
   * 0.816.
   */
  public final double stdevp() {
    double a;
    double sumx = 0.0;
    double sa = 0.0;

    if (data == null) return Double.NaN;
    int width = data.length;
    int height = data[0].length;
    int n = width * height;
    if (n == 1) return 0.0;
    
    for (int x=0; x<width; x++) {
      for (int y=0; y<height; y++) {
        sumx += data[x][y];
        sa += data[x][y]*data[x][y];
      }
    }
    a = Math.sqrt(((double)n*sa - sumx*sumx) /
        ((double)n*n));
    return a;
  }

  public final void subtract(double val) {
    add(0.0 - val);
  }

  /**
   * Like add(DMatrix), mat must cover at least this matrix's extent.
   */
  public final void subtract(DMatrix mat) {
    if (data == null) return;
    for (int i = 0; i < data.length; i++) {
      for (int j = 0; j < data[0].length; j++) {
        data[i][j] -= mat.data[i][j];
      }
    }
  }

  static public final DMatrix subtract(DMatrix mat1, DMatrix mat2) {
    DMatrix result = new DMatrix(mat1);
    result.subtract(mat2);
    return result;
  }

  /**
   * Returns a new matrix with the two indices swapped; the original is untouched.
   */
  public final DMatrix transpose() {
    DMatrix result;
    
    if (data == null) return(new DMatrix());
    int width = data.length;
    int height = data[0].length;
    result = new DMatrix(height, width);
    for (int i=0; i<width; i++) {
      for (int j=0; j<height; j++) {
        result.data[j][i] = data[i][j];
      }
    }
    return result;
  }
  
  public final double valueAt(int col, int row) {
    return data[col][row];
  }
  
  /**
   * Uses the sample stdev and this matrix's mean; returns 0 when the stdev is exactly 0.
   */
  public final double zScore(double val) {
    double stdev = stdev();
    if (stdev != 0.0)
      return ((val - average()) / stdev);
    else
      return 0;
  }
}
