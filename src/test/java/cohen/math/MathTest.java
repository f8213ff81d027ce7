/*
 * Exercises the cohen.math matrix and vector classes and the printf helpers of cohen.io and
 * cohen.util. The tests cover 4x4 rigid transforms and their inverses, matrix-vector products,
 * summary statistics and z-scores, C-style format strings through PrintfStream and
 * StringUtil.sprintf, printing from two threads at once, and a Bin printed to a temporary file.
 * Each test builds its inputs inline and compares them with hand-computed values within a small
 * tolerance.
 */
package cohen.math;

import static org.junit.Assert.*;

import cohen.io.PrintfStream;
import cohen.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;

public class MathTest {
  @Test public void transformsAndStatistics() {
    DMatrix t = DMatrix.makeTransform(1, 2, 3, 0.4, 0.9, -1.3);
    // The inverse transform times the forward one, both built from the same shift and angles, must
    // give the identity to within 1e-9.
    DMatrix back = DMatrix.multiply(DMatrix.makeInverseTransform(1, 2, 3, 0.4, 0.9, -1.3), t);
    for (int i = 0; i < 4; i++)
      for (int j = 0; j < 4; j++)
        assertEquals(i == j ? 1 : 0, back.data[i][j], 1e-9);
    DMatrix column = new DMatrix(4, 1);                 // t times a column: only the inner sizes agree
    column.data[2][0] = 5;
    DMatrix moved = DMatrix.multiply(column, t);
    // The column is zero except for row 2, so each row of the product is 5 times column 2 of t.
    for (int i = 0; i < 4; i++)
      assertEquals(5 * t.data[i][2], moved.data[i][0], 1e-9);

    // The mean is 5. Sorted, the middle pair is 4 and 5, giving a median of 4.5. The squared
    // deviations sum to 9 + 3 + 4 + 16 = 32, and 2 lies 3 below the mean, so its z-score is -3
    // over stdev whichever divisor stdev uses.
    DVector v = new DVector(new double[] { 2, 4, 4, 4, 5, 5, 7, 9 });
    assertEquals(5, v.average(), 1e-12);
    assertEquals(4.5, v.median(), 1e-12);
    assertEquals(-3 / v.stdev(), v.zScore(2), 1e-12);
    // {2, 4, 6} is exactly twice {1, 2, 3}, so the Pearson correlation is 1.
    assertEquals(1, new DVector(new double[] { 1, 2, 3 }).pearson(new DVector(new double[] { 2, 4, 6 })), 1e-12);
  }

  @Test public void printfFormatsLikeC() throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    PrintfStream out = new PrintfStream(bytes);
    // %5.2f rounds 3.14159 to 3.14 and pads it on the left to five characters, while %-4d pads 42
    // on the right to four.
    out.printf("[%5.2f]", 3.14159);
    out.printf("[%-4d]", 42);
    out.printf("[%s]", "abc");
    out.printf("[%c]", 'x');
    out.printf("[%%]");
    out.flush();
    assertEquals("[ 3.14][42  ][abc][x][%]", bytes.toString());

    char[] buf = new char[32];
    // %.5d zero-fills the integer to at least five digits, and sprintf returns how many characters
    // it wrote into buf.
    int n = StringUtil.sprintf(buf, "%.5d", 42);
    assertEquals("00042", new String(buf, 0, n));
    assertEquals(-12.5, StringUtil.atod(" -12.5 "), 1e-12);
  }

  @Test public void zScoresInverseLongDataAndBinFile() throws Exception {
    DVector v = new DVector(new double[] { 2, 4, 4, 4, 5, 5, 7, 9 });
    // Index 6 holds 7, which is 2 above the mean of 5.
    assertEquals(2 / v.stdev(), v.makeZScores().data[6], 1e-12);       // above the mean: positive
    // The expected 2 / stdev is the z-score of the value 7, so the one-row matrix over the same
    // data must agree with the vector.
    assertEquals(2 / v.stdev(), new DMatrix(new double[][] { v.data }).zScore(7), 1e-12);
    // Appending to an empty vector must reproduce the data exactly, with a tolerance of 0.
    assertArrayEquals(v.data, DVector.append(new DVector(), v).data, 0);
    DMatrix m = new DMatrix(new double[][] { { 1, 2 }, { 3, 4 } });
    // The unit vector (1, 0) picks out the first column of m, which is {1, 3}.
    assertArrayEquals(new double[] { 1, 3 }, DVector.multiply(m, new DVector(new double[] { 1, 0 })).data, 0);
    // The general inverse() must agree row by row with the closed-form inverse transform.
    DMatrix inv = DMatrix.makeTransform(1, 2, 3, 0.4, 0.9, -1.3).inverse();
    for (int i = 0; i < 4; i++)
      assertArrayEquals(DMatrix.makeInverseTransform(1, 2, 3, 0.4, 0.9, -1.3).data[i], inv.data[i], 1e-9);
    double[][] big = new double[300][300];                              // n*n overflows an int
    // Every row alternates 0 and 2, so all 90,000 entries have mean 1 and each deviation is 1,
    // which makes the population standard deviation exactly 1.
    for (double[] row : big) for (int j = 1; j < 300; j += 2) row[j] = 2;
    assertEquals(1, new DMatrix(big).stdevp(), 1e-9);
    // Alternating 0 and 2 over 50,000 entries gives a sample standard deviation of sqrt(50000 /
    // 49999), which is 1 within 1e-4.
    double[] longer = new double[50000];
    for (int i = 1; i < longer.length; i += 2) longer[i] = 2;
    assertEquals(1, new DVector(longer).stdev(), 1e-4);
    Bin bin = new Bin(2, 0, 2);
    bin.sample(1.5);
    // Only the second line of the printed file is compared, after trimming.
    File f = File.createTempFile("bin", ".txt");
    f.deleteOnExit();
    bin.print(f.getPath());
    assertEquals("1.000000 1.500000 2.000000 1", Files.readAllLines(f.toPath()).get(1).trim());
  }

  // cohen.io printf: two threads at once, ten or more decimals
  @Test public void printfInTwoThreadsAndWithManyDecimals() throws Exception {
    // Each thread prints its own seven-digit number 100,000 times to its own stream. Removing
    // every expected "n " token leaves an empty string only if neither output was mixed into or
    // garbled within the other.
    final String[] got = new String[2];
    Thread[] t = new Thread[2];
    for (int k = 0; k < 2; k++) {
      final int n = k;
      t[k] = new Thread() { public void run() {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try {
          PrintfStream o = new PrintfStream(b);
          for (int r = 0; r < 100000; r++) o.printf("%d ", n == 0 ? 1111111 : 9999999);
          o.flush();
        } catch (java.io.IOException e) {}
        got[n] = b.toString().replace(n == 0 ? "1111111 " : "9999999 ", "");
      }};
      t[k].start();
    }
    // join makes both results visible before got is read.
    for (int k = 0; k < 2; k++) t[k].join();
    assertEquals("", got[0] + got[1]);

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    PrintfStream out = new PrintfStream(bytes);
    // Precisions of ten and twelve digits are checked through both printf paths, and the float
    // 0.5f must print just as the double 0.5 does.
    out.printf("[%.12f]", 0.25);
    out.printf("[%.10f]", 0.5f);
    out.flush();
    assertEquals("[0.250000000000][0.5000000000]", bytes.toString());
    char[] buf = new char[32];
    assertEquals("0.5000000000", new String(buf, 0, StringUtil.sprintf(buf, "%.10f", 0.5)));
  }
}
