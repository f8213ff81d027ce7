package cohen.math;

import static org.junit.Assert.*;

import cohen.io.PrintfStream;
import cohen.util.StringUtil;

import java.io.ByteArrayOutputStream;
import org.junit.Test;

public class MathTest {
  @Test public void transformsAndStatistics() {
    DMatrix t = DMatrix.makeTransform(1, 2, 3, 0.4, 0.9, -1.3);
    DMatrix back = DMatrix.multiply(DMatrix.makeInverseTransform(1, 2, 3, 0.4, 0.9, -1.3), t);
    for (int i = 0; i < 4; i++)
      for (int j = 0; j < 4; j++)
        assertEquals(i == j ? 1 : 0, back.data[i][j], 1e-9);
    DMatrix column = new DMatrix(4, 1);                 // t times a column: only the inner sizes agree
    column.data[2][0] = 5;
    DMatrix moved = DMatrix.multiply(column, t);
    for (int i = 0; i < 4; i++)
      assertEquals(5 * t.data[i][2], moved.data[i][0], 1e-9);

    DVector v = new DVector(new double[] { 2, 4, 4, 4, 5, 5, 7, 9 });
    assertEquals(5, v.average(), 1e-12);
    assertEquals(4.5, v.median(), 1e-12);
    assertEquals(-3 / v.stdev(), v.zScore(2), 1e-12);
    assertEquals(1, new DVector(new double[] { 1, 2, 3 }).pearson(new DVector(new double[] { 2, 4, 6 })), 1e-12);
  }

  @Test public void printfFormatsLikeC() throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    PrintfStream out = new PrintfStream(bytes);
    out.printf("[%5.2f]", 3.14159);
    out.printf("[%-4d]", 42);
    out.printf("[%s]", "abc");
    out.printf("[%c]", 'x');
    out.printf("[%%]");
    out.flush();
    assertEquals("[ 3.14][42  ][abc][x][%]", bytes.toString());

    char[] buf = new char[32];
    int n = StringUtil.sprintf(buf, "%.5d", 42);
    assertEquals("00042", new String(buf, 0, n));
    assertEquals(-12.5, StringUtil.atod(" -12.5 "), 1e-12);
  }
}
