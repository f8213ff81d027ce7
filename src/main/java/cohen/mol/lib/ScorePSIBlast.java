package cohen.mol.lib;

import cohen.io.Description;
import cohen.io.Printf;
import cohen.local.PSIBlastP;
import cohen.mol.Monomer;
import cohen.mol.Polymer;
import cohen.mol.ProfResPSI;
import cohen.mol.ProfilePSI;
import cohen.mol.Protein;

import java.io.IOException;

/**
 * Scores pairs of ProfResPSIs and attaches the PSI-BLAST matrices during setup.
 */
public class ScorePSIBlast implements ScoreFunction , ScoreSetup, Description {

  /**  The position-specific score of the residue type of <code>two</code>
    at the position of <code>one</code>.

    @param one      One of the ProfResPSI's.
    @param two      And the other one.
    @return the score.
   */
  public double score(ProfResPSI one, ProfResPSI two) {
    // The score is asymmetric: it uses the profile position of one and the residue type of two, so
    // swapping the arguments can change it.
    return one.positionSpecificScore(two.type);
  }

  public double score(Monomer one, Monomer two) {
    if (one instanceof ProfResPSI && two instanceof ProfResPSI) {
      ProfResPSI profOne = (ProfResPSI) one;
      ProfResPSI profTwo = (ProfResPSI) two;

      return score(profOne, profTwo);
    } else {
      throw new IllegalArgumentException("ScorePSIBlast needs ProfResPSI's");
    }
  }

  /**
   * Holds matrices only within a single setup call and is cleared at the end of it.
   */
  private PSIBlastMatrices pbm;
  /**
   <p>Unlike other ScoreSetup's, this one will run PSI-BLAST on the
   <code>ProfilePSI</code> passed to the <code>setup()</code> and attach the
   resulting PSI-BLAST matrices to it, falling back to BLOSUM62 when no
   matrices are available.</p>
   */
  public void setup(Polymer polymer) {
    if (polymer instanceof ProfilePSI) {
      // A polymer with property 128 set is left untouched.
      if (!polymer.getProperty(128)) {
        if (pbm == null) {
          PSIBlastP psiBlastP = new PSIBlastP((Protein) polymer);
          psiBlastP.blastProfile(null);
      
          pbm = psiBlastP.getPSIBlastMatrices();
        }
        // Falls back when no matrices came back or they are not initialized. The warning goes to
        // standard output.
        if (pbm != null && pbm.isInitialized()) {
          ((ProfilePSI) polymer).setupPSIBlastMatrix(pbm);
        } else {
          System.out.println("Warning:  using BLOSUM62 instead of PSIBLAST matrix for " + polymer.name);
          ((ProfilePSI) polymer).setupFakePSIBlastMatrix();
        }
        // Cleared so that the next polymer runs its own PSI-BLAST instead of reusing these
        // matrices.
        pbm = null;
      }
    } else {
      throw new IllegalArgumentException("ScorePSIBlast needs ProfilePSIs");
    }


  }

  /**
   * The matrices stay attached after scoring.
   */
  public void finished(Polymer polymer) {
    // no need to remove the PSI-BLAST matrices
  }


  /**
    No formatting done, just dumps the annotations to the Printf.
   */
  public void describe(Printf out) {
    try {
      out.printf("PSI-BLAST scoring matrix\n");
    } catch (IOException e) {
      return;
    }
  }
}
