package cohen.math;

/**
 * 2 X Matrix (Length) for counting right/wrong responses
 */
public class CorrectMatrix extends StatsMatrix {

  public CorrectMatrix() {
  }

  /** Creates an uninitialised matrix of dimension 2xl.
   * @param length      The length of the matrix
   */
  public CorrectMatrix(int length) {
    super(2, length);
  }

  public CorrectMatrix(IMatrix m) {
    super(m);
  }

  public CorrectMatrix(int m[][]) {
    super(m);
  }

  /** Percent of all samples in correct bin.
   * @return Percent.
   */
  public final double pctRight() {
    // Row 0 holds wrong counts and row 1 right counts, one column per bin, so rows is really the
    // number of bins.
    int right = 0, total = 0, rows = data[0].length;

    for (int i = 0; i < rows; i++) {
      total += data[0][i] + data[1][i];
      right += data[1][i];
    }
    if (total == 0) {
      // No samples at all counts as 100 percent.
      return 100.0;
    }

    return ((double) right / (double) total) * 100.0;
  }

  /** calculates Matthews coefficient K
   * @param row         The bin to calculate the coefficient for.
   * @return The coefficient, or 0 if it is undefined.
   */
  public final double matthews(int row) {
    double a, b, c, d;

    // a and b are the right and wrong counts in this bin. d and c are the right and wrong counts
    // summed over all other bins.
    a = c = d = 0;
    int x = data[0].length;
    b = data[0][row];
    a = data[1][row];
    for (int i = 0; i < x; i++) {
      if (i != row) {
        d += data[1][i];
        c += data[0][i];
      }
    }

    // A zero product would divide by zero, so 0 is returned instead.
    if ((d + b) * (d + c) * (a + b) * (a + c) > 0) {
      return (a * d - b * c) / Math.sqrt((d + b) * (d + c) * (a + b) * (a + c));
    }
    return 0;
  }

  public final double pctRightActually(int whichBin) {
    int total = data[0][whichBin] + data[1][whichBin];
    int right = data[1][whichBin];

    // An empty bin reports 100 percent.
    if (total == 0) {
      return 100.0;
    }

    return ((double) right / (double) total) * 100.0;
  }

  public final int rightActually(int whichBin) {
    return data[1][whichBin];
  }

  public final int wrongActually(int whichBin) {
    return data[0][whichBin];
  }

  public final int totalActually(int whichBin) {
    return data[0][whichBin] + data[1][whichBin];
  }

  public final void addCorrect(int whichBin) {
    data[1][whichBin]++;
  }

  public final void addWrong(int whichBin) {
    data[0][whichBin]++;
  }
}
