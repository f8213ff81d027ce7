package cohen.mol.lib;

import cohen.io.Printf;
import cohen.math.DVector;
import cohen.mol.Alignment;
import cohen.mol.Profile;
import cohen.mol.ProfilePSI;
import cohen.mol.Protein;
import cohen.mol.ProteinSet;
import cohen.mol.lib.pred2ary.PredClassProfile;

import java.io.IOException;

/**
 *** Threads proteins onto the fold library named by the system property
 *** <tt>cohen.thread.library</tt>.  The query (with Pred2ary secondary
 *** structure) is globally aligned to every fold with PSI-BLAST and phi/psi
 *** scores and affine gaps; each score is rated by its Z-score against all
 *** the library's scores for that query (the lowest score has the
 *** highest Z-score).
 **/
public class JMCThreadMethod implements ThreadMethod {
  /**
   * Filled on the first call of folds() and kept for every later query.
   */
  private ProfilePSI[] folds;

  /** Reads the fold library once, with each fold's phi/psi angles. */
  private ProfilePSI[] folds() throws IOException {
    // The library is read only once, so changing cohen.thread.library after the first thread call
    // has no effect.
    if (folds != null) return folds;
    String file = System.getProperty("cohen.thread.library");
    if (file == null)
      throw new IOException("No fold library: system property cohen.thread.library is not set");
    ProteinSet lib = new ProteinSet();
    try {
      lib.read(file);
    } catch (IOException e) {
      // The message names the library file, but the cause's stack trace is not kept.
      throw new IOException("Cannot read fold library " + file + ": " + e.getMessage());
    }
    folds = new ProfilePSI[lib.n()];
    for (int i = 0; i < folds.length; i++) {
      folds[i] = new ProfilePSI(lib.protein(i));
      // Angles are computed once per fold here, so the alignments of every query reuse them.
      folds[i].preCalculatePhiPsi();
    }
    return folds;
  }

  public ThreadResults thread(Protein pro, Printf out) throws IOException {
    ProfilePSI[] f = folds();
    PredClassProfile q;
    if (pro instanceof Profile) q = new PredClassProfile((Profile) pro);
    else {
      q = new PredClassProfile(pro);
      q.findFrequencies();             // as Pred2ary.predict does for a plain Protein
    }
    // The prediction must come before the alignment, because the query is scored with its
    // predicted secondary structure.
    new Pred2ary().predict(q, out);

    ScoreList sl = new ScoreList(new ScorePSIBlast());
    sl.next = new ScoreList(new ScorePhiPsi());
    // Affine gap costs of 11 and 1; the ScoreList chain holds the PSI-BLAST term and then the
    // phi/psi term.
    AlignmentParameters par = new AlignmentParameters(new GapAffine(11.0, 1.0), sl);

    int n = f.length;
    double[] s = new double[n];
    Alignment[] al = new Alignment[n];
    for (int i = 0; i < n; i++) {
      par.setup(q, f[i]);            // query is the "seq", library entry the "fold"
      al[i] = new Alignment(q, f[i]);
      s[i] = al[i].globalAlign(par);
      par.finished(q, f[i]);
    }

    DVector all = new DVector(s);
    int[] order = all.sort().data;     // best (lowest score) first
    // All four arrays are in ranked order, and the same index refers to the same fold in each.
    ThreadResults r = new ThreadResults(pro.name, new String[n], new double[n],
                                        new double[n], new Alignment[n]);
    for (int i = 0; i < n; i++) {
      int k = order[i];
      r.names[i] = f[k].name;
      r.scores[i] = s[k];
      // For scores 2, 4 and 6 the mean is 4; with a standard deviation of 2, the score 2 rates +1.
      r.zScores[i] = -all.zScore(s[k]);   // the lowest score, the highest Z-score
      r.alignments[i] = al[k];
      if (out != null) {
        out.printf("%-12s", r.query);
        out.printf(" %-12s", r.names[i]);
        out.printf(" %10.2f", r.scores[i]);
        out.printf(" %7.2f\n", r.zScores[i]);
      }
    }
    if (out != null) out.flush();
    return r;
  }

  /**
   * One result per protein, in set order; the fold library is read only for the first one.
   */
  public ThreadResults[] thread(ProteinSet pro, Printf out) throws IOException {
    ThreadResults[] r = new ThreadResults[pro.n()];
    for (int i = 0; i < r.length; i++)
      r[i] = thread(pro.protein(i), out);
    return r;
  }
}
