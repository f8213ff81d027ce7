/*
 * Holds a set of PredClassProfile polymers and hands prediction operations on to each one in set
 * order. Per-residue prediction methods share one flat array, passing each profile an offset that
 * grows by that profile's residue count. Class prediction methods give each profile one slot
 * indexed by its position. predDiffs and the PCPSet form of addPred pair profiles by index with
 * another set of the same size.
 */
package cohen.mol.lib.pred2ary;

import cohen.mol.Polymer;
import cohen.mol.ProfileSet;
import cohen.mol.ProteinSet;

public class PCPSet extends ProfileSet {
  public PCPSet() {
    super();
  }

  public PCPSet(PCPSet ps) {
    super(ps);
  }

  /**
   * Class arrays hold one entry per profile, so profile t uses index t.
   */
  public final void addClassPred(double[] v) {
    int j = 0;

    for (int t = 0; t < n(); ++t) {
      pcp(t).addClassPred(v, j);
      ++j;
    }
  }

  /**
   * Does nothing when the sets differ in size; otherwise adds profile i of ps into profile i here.
   */
  public final void addPred(PCPSet ps) {
    if (n() != ps.n()) {
      return;
    }

    for (int i = 0; i < n(); ++i) {
      pcp(i).addPred(ps.pcp(i));
    }
  }

  /**
   * Offsets advance by residue count: with profiles of 30 and 50 residues, the first gets offset 0
   * and the second offset 30.
   */
  public final void addPred(double[] v) {
    int j = 0;

    for (int t = 0; t < n(); ++t) {
      pcp(t).addPred(v, j);
      j += pcp(t).residues();
    }
  }

  public final void addPredToArray(double[] v) {
    int j = 0;

    for (int t = 0; t < n(); ++t) {
      pcp(t).addPredToArray(v, j);
      j += pcp(t).residues();
    }
  }

  public final void clearClassPred() {
    for (int i = 0; i < n(); ++i) {
      pcp(i).clearClassPred();
    }
  }

  public final void clearPred() {
    for (int i = 0; i < n(); ++i) {
      pcp(i).clearPred();
    }
  }

  /**
     Stick all of the sequences together into one sequence.  Put them in the
     order in which they appear in the set.
  */

  public void combine() {
    // Builds one profile from the whole set, then replaces the set's contents with it.
    PredClassProfile all = new PredClassProfile(this);

    clearPolymers();   // changes this.n()
    add(all);          // changes this.n()
  }

  public final void divideClassPred(double n) {
    for (int i = 0; i < n(); ++i) {
      pcp(i).divideClassPred(n);
    }
  }

  public final void dividePred(double n) {
    for (int i = 0; i < n(); ++i) {
      pcp(i).dividePred(n);
    }
  }

  public final void loadClassPred(double[] v) {
    int j = 0;

    for (int t = 0; t < n(); ++t) {
      pcp(t).loadClassPred(v, j);
      ++j;
    }
  }

  public final void loadPred(double[] v) {
    int j = 0;

    for (int t = 0; t < n(); ++t) {
      pcp(t).loadPred(v, j);
      j += pcp(t).residues();
    }
  }

  /**
   * Overridden so the set creates PredClassProfiles, which the cast in pcp() depends on.
   */
  public Polymer newPolymer() {
    return new PredClassProfile();
  }

  /**
   * An empty ProteinSet yields an empty profile instead of one built from it.
   */
  public Polymer newPolymer(ProteinSet pSet) {
    if (pSet.n() > 0) {
      return new PredClassProfile(pSet);
    } else {
      return new PredClassProfile();
    }
  }

  /**
   * Casts, so a polymer that is not a PredClassProfile throws ClassCastException.
   */
  public PredClassProfile pcp(int i) {
    return (PredClassProfile) polymer(i);
  }

  /**
   * Returns -1 if the sets differ in size or any profile pair reports -1; otherwise returns the
   * summed per-profile differences.
   */
  public final int predDiffs(PCPSet ps) {
    int ret = 0;

    if (n() != ps.n()) return( -1);

    for (int i = 0; i < n(); ++i) {
      int t = pcp(i).predDiffs(ps.pcp(i));

      if (t == -1) return( -1);

      ret += t;
    }

    return ret;
  }

  public final void saveClassPred(double[] v) {
    int j = 0;

    for (int t = 0; t < n(); ++t) {
      pcp(t).saveClassPred(v, j);
      ++j;
    }
  }

  public final void savePred(double[] v) {
    int j = 0;

    for (int t = 0; t < n(); ++t) {
      pcp(t).savePred(v, j);
      j += pcp(t).residues();
    }
  }


}
