package cohen.mol.lib;

import cohen.io.Description;
import cohen.io.Printf;
import cohen.mol.Alignment;
import cohen.mol.Monomer;
import cohen.mol.Polymer;

import java.io.IOException;

/**
 *  Strings together a number of scoring functions.  Instead of having only
 *  one scoring function, several different scoring functions can be used in
 *  concert.  Each <tt>ScoreFunction</tt> in the list has a weight (a double)
 *  associated with it.  The final score for a pair of Monomers is
 *  calculated by multiplying each score by its weight and then adding these
 *  together.
 * <p>
 *  Note:  this "list" is really a pointer to the first item on the list.
 */

public class ScoreList implements Description {
  /**
   * An unweighted node contributes its raw score, since the default weight is 1.
   */
  double weight = 1.0;
  public ScoreList next = null;
  public ScoreFunction func = null;
  
  public ScoreList() {
  }
  public ScoreList(ScoreFunction func) {
    this.func = func;
  }
  public ScoreList(ScoreFunction func, double weight) {
    this.weight = weight;
    this.func = func;
  }

  /**
    Sum up all the scoring functions, weighted by their associated weights.
    @param one      One Monomer.
    @param two      Another Monomer.
    @return the score.
   */
  public double totalScore(Monomer one, Monomer two) {
    double overall = 0;
    // Every node, including the head, needs a non-null func, because the sum calls func.score on
    // each one.
    for (ScoreList p = this; p != null; p = p.next) {
      overall += (p.func.score(one, two) * p.weight);
    }
    return(overall);
  }

  /**
    Divide each of the weights by the sum of the absolute values of all the
    weights, so that the absolute values of all the weights add up to one.  If
    the sum of the absolute values is 0, return without doing anything.
   */
  public void normalizeWeights() {

    double total = 0;

    for (ScoreList p = this; p != null; p = p.next) {
      total += Math.abs(p.weight);
    }

    // The total is zero only when every weight is zero, and returning here avoids dividing by
    // zero. Signs are kept: weights 2 and -6 give a total of 8 and become 0.25 and -0.75.
    if (total == 0) return;  // all weights are zero

    for (ScoreList p = this; p != null; p = p.next) {
      p.weight /= total;
    }
  }



  /**
    Prepare the ScoreFunction's in this list for use with a particular
    Polymer.  This method walks the list and calls setup() on every
    ScoreSetup.

    @see ProfilePSI
    @see ScoreSetup
   */
  public void setup(Polymer polymer) {
    // notify all the ScoreSetup's:
    for (ScoreList p = this; p != null; p = p.next) {
      // Functions that are not ScoreSetups are skipped. The rest are called in list order.
      if (p.func instanceof ScoreSetup) {
        ((ScoreSetup) p.func).setup(polymer);
      }
    }
  }  

  /**
   * Passes the alignment to every AlignmentDependent in list order and skips the other functions.
   */
  public void setAlignment(Alignment align) {
    // notify all the AlignmentDependents:
    for (ScoreList p = this; p != null; p = p.next) {
      if (p.func instanceof AlignmentDependent) {
        ((AlignmentDependent) p.func).setAlignment(align);
      }
    }
  }  

  /** Gives every <code>ScoreSetup</code> in this list a chance to clean up
   whatever it prepared for the given Polymer in <code>setup()</code>.

   @see ProfilePSI
   @see ScoreSetup
   */
  public void finished(Polymer polymer) {
    // notify all the ScoreSetup's:
    for (ScoreList p = this; p != null; p = p.next) {
      if (p.func instanceof ScoreSetup) {
        ((ScoreSetup) p.func).finished(polymer);
      }
    }
  }  

  /**
    Prepare the ScoreFunction's in this list for use by scoring between two
    Polymers (e.g., a Profile against a Profile).  This method walks the list
    and calls setup() on every ScoreSetup2.

    @see ScoreSetup2
   */
  public void setup(Polymer one, Polymer two) {
    // notify all the ScoreSetup2's:
    for (ScoreList p = this; p != null; p = p.next) {
      // Only ScoreSetup2 is notified here. A function that also implements ScoreSetup gets no
      // single-Polymer setup from this method.
      if (p.func instanceof ScoreSetup2) {
        ((ScoreSetup2) p.func).setup(one, two);
      }
    }
  }  

  public void finished(Polymer one, Polymer two) {
    // notify all the ScoreSetup2's:
    for (ScoreList p = this; p != null; p = p.next) {
      if (p.func instanceof ScoreSetup2) {
        ((ScoreSetup2) p.func).finished(one, two);
      }
    }
  }

  /**
    No formatting done, just dumps the annotations to the Printf.
   */
  public void describe(Printf out) {
    try {
      out.printf("Alignment scoring scheme:\n");
      for (ScoreList p = this; p != null; p = p.next) {
        // Prints the weight as a percentage, so 0.25 prints "25.0% - ". The lines only add up to
        // 100% after normalizeWeights.
        out.printf("  %.1f%% - ", p.weight*100);
        if (p.func instanceof Description) {
          Description desc = (Description) p.func;
          desc.describe(out);
        } else {
          out.printf("%s\n", p.func.getClass().getName());
        }
      }
    } catch (IOException e) {
      // A write failure stops the listing, and the remaining entries are not printed.
      return;
    }

  }

}
