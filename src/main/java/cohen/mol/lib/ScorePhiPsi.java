package cohen.mol.lib;

import cohen.io.Description;
import cohen.io.Printf;
import cohen.mol.Monomer;
import cohen.mol.Polymer;
import cohen.mol.ProfResPSI;
import cohen.mol.ProfilePSI;
import cohen.util.JMC;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

/**
   This class puts a phi/psi backbone potential into the form of both a
   ScoreFunction and a ScoreSetup, allowing ProfilePSI's to provide phi/psi
   information to its ProfResPSI's.

   The default data file allows for separate alpha/beta potentials.

   @see BackbonePotential
*/

public class ScorePhiPsi
  implements ScoreFunction, ScoreSetup, Description {

  /**
   * This one potential is shared by every ProfilePSI set up through this instance.
   */
  private BackbonePotential pot;

  public final String defaultFile = "p681.phipsi.separate.gz";

  public ScorePhiPsi() {
    pot = new BackbonePotential();
    try {
      // The relative name resolves against this class's package.
      InputStream inc =
        getClass().getResourceAsStream(defaultFile);

      // A missing resource is turned into an IOException so it takes the same fatal path as a bad
      // file.
      if (inc == null) throw new IOException();

      BufferedReader buf =
        new BufferedReader(new InputStreamReader(new GZIPInputStream(inc)));

      pot.load(buf);
      // These are applied after load, so the loaded data does not decide them.
      pot.separate = true;
      pot.ref = 1;

      buf.close();
    } catch (IOException e) {
      JMC.fatal("Something is wrong with the default Phi/Psi data file " +
                defaultFile);
    }
  }

  public ScorePhiPsi(BackbonePotential pot) {
    setPotential(pot);
  }

  /**
     Loads the phi/psi potential from the given file, using the given
     reference state.  A nonzero sigma always turns on separate alpha/beta
     potentials. */

  public ScorePhiPsi(String file, int ref, boolean separate,
                     double sigma) {

    pot = new BackbonePotential();
    pot.ref = ref;
    pot.separate = separate;

    if (sigma != 0.0) {
      pot.separate = true;
    }

    pot.sigma = sigma;

    pot.load(file);
  }

  /**
    No formatting done, just dumps the annotations to the Printf.
   */
  public void describe(Printf out) {
    try {
      out.printf("RTK's local (Phi/Psi) secondary structure prediction" +
                 " based potential\n");
    } catch (IOException e) {
      return;
    }
  }

  public void finished(Polymer polymer) {
    if (polymer instanceof ProfilePSI) {
      ProfilePSI prof = (ProfilePSI) polymer;
      // Runs even when setup skipped a profile because property 256 was set.
      prof.deleteBackbonePotential(false);
    } else {
      JMC.fatal("ScorePhiPsi needs ProfilePSIs");
    }

  }

  public BackbonePotential getPotential() {
    return pot;
  }

  public double score(Monomer one, Monomer two) {
    if (one instanceof ProfResPSI && two instanceof ProfResPSI) {
      ProfResPSI profOne = (ProfResPSI) one;
      ProfResPSI profTwo = (ProfResPSI) two;

      return score(profOne, profTwo);
    } else {
      JMC.fatal("ScorePhiPsi needs ProfResPSI's");
      // The compiler cannot know whether JMC.fatal returns, so this return keeps the method
      // compiling.
      return 0d;
    }
  }

  /** Score taken from phi/psi bin.

      @param one      One of the ProfResPSI's.
      @param two      The one whose phi/psi you are interested in.
      @return the score.
   */
  public double score(ProfResPSI one, ProfResPSI two) {
    // One supplies the potential and two supplies the angles. A NaN angle means no phi/psi, so the
    // term adds 0.
    if (!Double.isNaN(two.cPhi) && !Double.isNaN(two.cPsi)) {
      return one.scoreBackbonePhiPsi(two.cPhi, two.cPsi);
    } else {
      return 0d;
    }
  }

  public void setPotential(BackbonePotential pot) {
    this.pot = pot;
  }

  /**
    Sets up the phi/psi potential on the given ProfilePSI, unless it already
    has one.

    @param poly0    The ProfilePSI to prepare.
   */
  public void setup(Polymer poly0) {
    if (poly0 instanceof ProfilePSI) {
      ProfilePSI poly = (ProfilePSI) poly0;

      // A profile with property 256 set keeps what it already has.
      if (!poly.getProperty(256)) {
        poly.setupBackbonePotential(false,     // setup phi/psi potentials
                                     pot);
      }

    } else {
      JMC.fatal("ScorePhiPsi needs ProfilePSIs");
    }
  }

}
