package cohen.mol.lib;

import static org.junit.Assert.assertTrue;

import cohen.math.DMatrix;

import java.io.BufferedReader;
import java.io.StringReader;
import org.junit.Test;

public class BackbonePotentialTest {

  // a 4x4 block of zeros with count 100 at [phi][psi] (no peak if phi < 0)
  private static String block(String head, int phi, int psi) {
    StringBuilder b = new StringBuilder(head + "\n");
    for (int i = 0; i < 4; i++) {
      for (int j = 0; j < 4; j++)
        b.append(i == phi && j == psi ? "100 " : "0 ");
      b.append("\n");
    }
    return b.toString();
  }

  @Test
  public void helixBinAndStarRows() throws Exception {
    String table = "; test table\nBINS 4\n"
      + block("A H", 1, 1) + block("A E", 0, 3) + block("A C", -1, 0)
      + block("* H", 3, 0) + block("* E", -1, 0) + block("* C", -1, 0)
      + block("* *", -1, 0);
    BackbonePotential pot = new BackbonePotential();
    pot.load(new BufferedReader(new StringReader(table)));
    pot.separate = true;
    pot.ref = 1;

    DMatrix helix = pot.makeEnergyHist('A', 1.0, 0.0, 0.0, 1.0);
    DMatrix strand = pot.makeEnergyHist('A', 0.0, 1.0, 0.0, 1.0);
    assertTrue(helix.data[1][1] < strand.data[1][1]);
    assertTrue(strand.data[0][3] < helix.data[0][3]);

    // an unknown type uses the '*' rows, whose helix peak is at [3][0]
    DMatrix unknown = pot.makeEnergyHist('X', 1.0, 0.0, 0.0, 1.0);
    assertTrue(unknown.data[3][0] < unknown.data[1][1]);
    assertTrue(helix.data[1][1] < helix.data[3][0]);
  }
}
