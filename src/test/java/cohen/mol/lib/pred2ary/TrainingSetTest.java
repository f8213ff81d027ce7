/*
 * Tests two-level secondary-structure network training in TrainingSet on DSSP chains from the test
 * resources. set builds a TrainingSet of PredClassProfiles with their frequencies found, and q3
 * runs the level-1 prediction and returns the percentage correct. The tests check that training
 * raises that score, that setup refuses missing settings, and which inputs the class and window
 * nets receive.
 */
package cohen.mol.lib.pred2ary;

import static org.junit.Assert.*;

import cohen.mol.ProteinSet;
import cohen.util.NeuralNet;

import org.junit.Test;

public class TrainingSetTest {

  static TrainingSet set(String... dssp) throws Exception {
    TrainingSet t = new TrainingSet();
    for (String f : dssp) {
      ProteinSet s = new ProteinSet();
      s.read(TrainingSetTest.class.getResource("/cohen/data/" + f).getPath());
      PredClassProfile pcp = new PredClassProfile(s.protein(0));
      pcp.findFrequencies();
      t.add(pcp);
    }
    return t;
  }

  // Q3 (%) of the level-1 net on its own training set
  static double q3(TrainingSet t) {
    // q3 reads SM only after the level-1 prediction has been made and compared, so the calls keep
    // this order.
    t.predict2aryHE();
    t.translateEA();
    t.compute2arySM(1, 0);
    return t.SM.pctRight();
  }

  @Test public void trainingRaisesAccuracy() throws Exception {
    TrainingSet t = set("il2A.dssp", "1hpvA.dssp");
    // A fixed seed, window 13, four hidden units and 60 steps per level keep the run small and
    // repeatable.
    t.vars = new TPSet.NetVars();
    t.vars.seed = 11;
    t.vars.w_w = 13;
    t.vars.hls = 4;
    t.vars.steps = 60;
    t.vars.steps_2 = 60;
    // Both nets are set up before the first q3, so the untrained score can be taken.
    t.setup2aryNet(null, null);
    t.setupLvl2Net(null, null);
    double before = q3(t);
    t.train2ary(null);
    double after = q3(t);
    // Training must exceed 75% and gain more than 15 points on the two chains it was trained on.
    assertTrue(before + " -> " + after, after > 75 && after > before + 15);

    // level 2 learns from the level-1 net that a separate train2ary trained
    t.trainLvl2(null);
    // Level 2 may lose up to 10 points against level 1 and still pass.
    assertTrue(after + " -> " + t.SM.pctRight(), t.SM.pctRight() > after - 10);
  }

  @Test public void trainingNeedsNetworkSettings() throws Exception {
    try {
      set("il2A.dssp").setup2aryNet(null, null);
      fail("set up a net without settings");
    } catch (RuntimeException e) {
      assertEquals("Uninitialized network vars", e.getMessage());
    }
  }

  // the class nets are given, and trained on, both strong-structure shares (inputs 23 and 24)
  static void strongShares(NeuralNet n) {
    assertEquals(0.25, n.input(23), 0);
    assertEquals(0.5, n.input(24), 0);
  }

  @Test public void classNetsGetBothStrongShares() throws Exception {
    TrainingSet t = set("il2A.dssp");
    t.vars = new TPSet.NetVars();
    // t_set points the settings back at this set, and the shares 0.25 and 0.5 make the checked
    // inputs recognisable.
    t.vars.t_set = t;
    t.pcp(0).pctHS = 0.25;
    t.pcp(0).pctES = 0.5;
    // The four-class net and the fourth single-class net are checked twice: after predictClassRaw
    // on a fresh setup, then after a second setup and one presentation each.
    t.setupClassNet(null, null);
    t.predictClassRaw();
    strongShares(t.cnet4);
    strongShares(t.cnet1[3]);
    t.setupClassNet(null, null);
    t.new PresentClass4(t.vars).presentPatterns(t.cnet4);
    t.new PresentClass1(t.vars).presentPatterns(t.cnet1[3]);
    strongShares(t.cnet4);
    strongShares(t.cnet1[3]);
  }

  // with amino-acid percentages, training and prediction give them the 20 inputs after the window's
  @Test public void aminoAcidPercentInputs() throws Exception {
    TrainingSet t = set("il2A.dssp");
    t.vars = new TPSet.NetVars();
    t.vars.aapercent = true;
    t.vars.t_set = t;
    t.pcp(0).pctAA[0] = 0.25;
    t.setup2aryNet(null, null);
    t.new Present2ary(t.vars).presentPatterns(t.net);
    // With aapercent, pctAA[0] = 0.25 must appear at input 22 * w_w, the first slot after the
    // window's 22 inputs per position.
    assertEquals(0.25, t.net.input(22 * t.vars.w_w), 0);
    t.setup2aryNet(null, null);
    t.predict2aryHE();
    assertEquals(0.25, t.net.input(22 * t.vars.w_w), 0);
  }

  // a prediction set with no training set linked predicts with its default (0) cutoffs
  @Test public void predictionWithoutTrainingSet() throws Exception {
    PredictionSet ps = new PredictionSet();
    ps.add(new PredClassProfile(set("il2A.dssp").pcp(0)));
    ps.vars = new TPSet.NetVars();
    // The test passes if neither call throws, and nothing is compared.
    ps.predict2ary(0, null);
    ps.predictClass(null);
  }
}
