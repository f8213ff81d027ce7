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
    // The backbone potential is built from the prediction, so `predH` and `predE` must be set
    // before this call. Lower scores are more favourable.
    helix.setupBackbonePotential(false, s.getPotential());
    strand.setupBackbonePotential(false, s.getPotential());
    // Close to ideal helix angles.
    at.cPhi = Math.toRadians(-60.0);
    at.cPsi = Math.toRadians(-45.0);
    assertTrue(s.score(helix, at) < s.score(strand, at));
    assertTrue(s.score(helix, at) < 0.0);        // favourable, though Ala in helix has few counts

    // phi = psi = 0 (a clash, never seen) is not favourable
    ProfResPSI never = new ProfResPSI('A');
    never.cPhi = never.cPsi = 0.0;
    assertTrue(s.score(helix, never) > 0.0);

    // an unknown residue type uses the '*' rows
    ProfResPSI unknown = new ProfResPSI('X');
    unknown.predH = 1.0;
    // 'X' has no row of its own.
    unknown.setupBackbonePotential(false, s.getPotential());
    assertTrue(s.score(unknown, at) < s.score(unknown, never));
  }
}
