package cohen.mol.lib;

import cohen.mol.Alignment;

/**
 *** The results of threading one query protein onto a fold library: for
 *** each fold its name, alignment score, Z-score against all the library's
 *** scores for this query, and alignment (query = seq, fold = fold),
 *** best (lowest score) first.
 **/
public class ThreadResults {
  public String      query;
  public String[]    names;
  public double[]    scores, zScores;
  public Alignment[] alignments;

  public ThreadResults(String query, String[] names, double[] scores,
                       double[] zScores, Alignment[] alignments) {
    this.query = query;
    this.names = names;
    this.scores = scores;
    this.zScores = zScores;
    this.alignments = alignments;
  }
}
