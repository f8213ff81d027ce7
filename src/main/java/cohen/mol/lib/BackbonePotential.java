package cohen.mol.lib;

import cohen.IO;
import cohen.math.DMatrix;
import cohen.mol.Residue;
import cohen.util.JMC;
import cohen.util.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 *** Knowledge based phi/psi backbone potential built from a table of
 *** phi/psi counts per residue type and secondary structure state.  <P>
 *** The table is text: ';' comment lines, a line "BINS n", then blocks
 *** each headed "&lt;residue or *&gt; &lt;H|E|C|*&gt;" followed by n lines of
 *** n counts (row = phi bin from -180, column = psi bin from -180).
 **/
public class BackbonePotential {

  /**
   *** reference state: 0 = uniform, 1 = all residues ("* *")
   **/
  public int ref = 0;

  /**
   *** mix the H/E/C distributions by the predicted secondary structure
   **/
  public boolean separate = false;

  /**
   *** width (degrees) of the periodic Gaussian smoothing of the counts
   *** applied when loading; none if not positive
   **/
  public double sigma = 0.0;

  private static final String states = "HEC*";

  // counts[residue number, 0 for '*'][state index in states]
  private DMatrix[][] counts = new DMatrix[21][4];

  private static int resIndex(char c) {
    return Residue.isRes(c) ? Residue.res2Num(c) : 0;
  }

  private static String nextLine(BufferedReader in) throws IOException {
    String s;
    do {
      s = in.readLine();
    } while (s != null && (s.trim().length() == 0 || s.indexOf(';') == 0));
    return s;
  }

  /**
   *** Reads the count table from the reader.
   **/
  public void load(BufferedReader in) throws IOException {
    int n = 0;
    String s;
    while ((s = nextLine(in)) != null) {
      StringTokenizer st = new StringTokenizer(s);
      String first = st.nextToken();
      if (first.equals("BINS")) {
        n = StringUtil.atoi(st.nextToken());
        continue;
      }
      int r = resIndex(first.charAt(0));
      int state = states.indexOf(st.nextToken().charAt(0));
      DMatrix m = new DMatrix(n, n);
      for (int i = 0; i < n; i++) {
        s = nextLine(in);
        if (s == null) throw new IOException("Ran out of data reading phi/psi table");
        StringTokenizer row = new StringTokenizer(s);
        for (int j = 0; j < n; j++)
          m.data[i][j] = StringUtil.atod(row.nextToken());
      }
      counts[r][state] = sigma > 0.0 ? smooth(m) : m;
    }
  }

  /**
   *** Reads the count table from the file (.gz allowed).
   **/
  public void load(String file) {
    try {
      BufferedReader in = IO.openReader(file);
      load(in);
      in.close();
    } catch (IOException e) {
      JMC.fatal("Can't read phi/psi data file " + file + ": " + e.getMessage());
    }
  }

  /**
   *** Energy (E - avg)*inverseSD per [phi bin][psi bin] for a residue of
   *** the given type and secondary structure prediction, E = -ln(P/R).
   **/
  public DMatrix makeEnergyHist(char type, double predH, double predE,
                                double avg, double inverseSD) {
    int r = resIndex(type);
    DMatrix refP = ref == 1 ? prob(counts[0][3], null) : null;
    DMatrix p;
    if (separate) {
      p = prob(counts[r][0], refP);
      p.multiply(predH);
      DMatrix e = prob(counts[r][1], refP);
      e.multiply(predE);
      DMatrix c = prob(counts[r][2], refP);
      c.multiply(1.0 - predH - predE);
      p.add(e);
      p.add(c);
    } else {
      p = prob(counts[r][3], r == 0 ? null : refP);
    }
    int n = p.rows();
    DMatrix out = new DMatrix(n, n);
    for (int i = 0; i < n; i++)
      for (int j = 0; j < n; j++) {
        double rp = refP != null ? refP.data[i][j] : 1.0 / (n * n);
        out.data[i][j] = (-Math.log(p.data[i][j] / rp) - avg) * inverseSD;
      }
    return out;
  }

  // counts + n*n pseudocounts spread as the reference probabilities refP
  // (uniform if null: 1 a bin), normalised to sum 1
  private static DMatrix prob(DMatrix c, DMatrix refP) {
    DMatrix p = new DMatrix(c);
    int bins = p.rows() * p.cols();
    if (refP == null) p.add(1.0);
    else p.add(DMatrix.multiply(bins, refP));
    p.divide(p.average() * bins);
    return p;
  }

  // periodic Gaussian smoothing of width sigma degrees, separable in phi and psi
  private DMatrix smooth(DMatrix c) {
    int n = c.rows();
    double s = sigma * n / 360.0, tot = 0.0;
    double[] w = new double[n];
    for (int d = 0; d < n; d++) {
      int p = Math.min(d, n - d);
      w[d] = Math.exp(-p * p / (2.0 * s * s));
      tot += w[d];
    }
    double[][] t = new double[n][n];
    DMatrix out = new DMatrix(n, n);
    for (int i = 0; i < n; i++)
      for (int j = 0; j < n; j++)
        for (int k = 0; k < n; k++)
          t[i][j] += w[(i - k + n) % n] * c.data[k][j] / tot;
    for (int i = 0; i < n; i++)
      for (int j = 0; j < n; j++)
        for (int k = 0; k < n; k++)
          out.data[i][j] += w[(j - k + n) % n] * t[i][k] / tot;
    return out;
  }
}
