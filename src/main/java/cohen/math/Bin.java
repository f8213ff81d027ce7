package cohen.math;

import cohen.io.Printf;
import cohen.io.PrintfStream;

/**
 * Counts samples into equal-width bins over [min_v, max_v) and keeps running sum and sum of
 * squares for average() and stdev().
 */
public class Bin extends IVector {

  protected double min_v;
  protected double binsize;

  protected double sum_x;
  protected double sum_x2;
  protected int nsamples;

  /** Creates a set of equally sized bins.
   * @param size            The size of the dimension;
   * @param min_v           The minimum value for a sample
   * @param max_v           The maximum value for a sample
   */
  public Bin(int size, double min_v, double max_v) {
    super(size);
    this.min_v = min_v;
    if (size > 0) {
      // Bin width, e.g. size 10 over 0..5 gives 0.5.
      binsize = (max_v - min_v) / size;
    } else {
      // A zero width makes sample() skip counting, which also avoids indexing an empty data array.
      binsize = 0;
    }
    nsamples = 0;
    sum_x = 0;
    sum_x2 = 0;
  }

  /** Calculates average value of samples.
   * @return Average of samples.
   */
  public final double average() {
    if (nsamples > 0) {
      return sum_x / nsamples;
    } else {
      return Double.NaN;
    }
  }

  /** Print bin values.
   * @param out         Stream to print to.
   * @exception java.io.IOException
   */
  public void print(Printf out) throws java.io.IOException {

    for (int i = 0; i < dimension(); i++) {
      // Each line gives the lower edge, centre, upper edge and count of one bin.
      out.printf("%f ", min_v + i * binsize);
      out.printf("%f ", min_v + (i + 0.5) * binsize);
      out.printf("%f ", min_v + (i + 1) * binsize);
      out.printf("%d\n", data[i]);
    }

  }

  /** Print bin values to file.
   * @param name        Name of the file to print to.
   * @exception java.io.IOException
   */
  public final void print(String name) throws java.io.IOException {
    PrintfStream out = new PrintfStream(name);
    try {
      print(out);
    } finally {
      // Closes the file even when printing throws.
      out.close();
    }
  }
  
  /** Take a sample.
   * @param value       The sampled value.
   * @return Index of the bin the value was counted in.
   */
  public int sample(double value) {
    int bin = 0;
    sum_x += value;
    sum_x2 += value * value;
    nsamples++;
    // With zero width only the running sums change and 0 is returned.
    if (binsize != 0) {
      // The cast truncates, so with min 0 and width 0.5 a value of 1.2 lands in bin 2. Values
      // below min_v, or at or above max_v, are clamped into the first or last bin.
      bin = (int) ((value - min_v) / binsize);
      if (bin < 0) {
        bin = 0;
      }
      if (bin > dimension() - 1) {
        bin = dimension() - 1;
      }
      data[bin]++;
    }
    return bin;
  }

  /** Number of samples.
   * @return Number of samples
   */
  public final int samples() {
    return nsamples;
  }
  
  /** Standard deviation.
   * @return Sample standard deviation.
   */
  public final double stdev() {
    if (nsamples > 1) {
      // Uses the n-1 divisor. For samples 1 and 3: (2*10 - 16) / (2*1) = 2, so the result is
      // sqrt(2).
      return Math.sqrt((nsamples * sum_x2 - sum_x * sum_x)
              / ((double) nsamples * (nsamples - 1)));
    } else {
      return Double.NaN;
    }
  }
}
