package cohen.mol.lib;

import static org.junit.Assert.assertTrue;

import cohen.mol.ProfResPSI;

import org.junit.Test;

public class ScorePhiPsiTest {

  @Test
  public void helicalAnglesFavourPredictedHelix() {
    ScorePhiPsi s = new ScorePhiPsi();
    ProfResPSI helix = new ProfResPSI('A'), strand = new ProfResPSI('A'), at = new ProfResPSI('A');
    helix.predH = 1.0;
    strand.predE = 1.0;
    helix.setupBackbonePotential(false, s.getPotential());
    strand.setupBackbonePotential(false, s.getPotential());
    at.cPhi = Math.toRadians(-60.0);
    at.cPsi = Math.toRadians(-45.0);
    assertTrue(s.score(helix, at) < s.score(strand, at));
  }
}
