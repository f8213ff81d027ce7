package cohen.mol.lib;

import cohen.mol.Atom;
import cohen.mol.Monomer;
import cohen.mol.Residue;

public class ScorePairwiseDistance implements ScoreFunction {
  /** The score for each pair of residues is the Ca-Ca distance minus 10,
   *  or 1000 if either residue has no Ca atom.
   */

  public double score(Residue one, Residue two) {
    Atom a0 = one.atomSearch("CA");
    Atom a1 = two.atomSearch("CA");

    // The 1000 score is returned before any distance is computed.
    if (a0 == null || a1 == null) return 1000;

    double dist = Atom.distance(a0, a1);
    
    // Distances under 10 give negative scores: 6.5 gives -3.5.
    return dist - 10;
  }
  public double score(Monomer one, Monomer two) {
    if (one instanceof Residue && two instanceof Residue) {
      Residue resOne = (Residue) one;
      Residue resTwo = (Residue) two;

      return score(resOne, resTwo);
    } else {
      throw new IllegalArgumentException("ScorePairwiseDistance needs Residues");
    }
  }
}
