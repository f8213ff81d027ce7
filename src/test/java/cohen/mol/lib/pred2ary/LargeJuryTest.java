package cohen.mol.lib.pred2ary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cohen.mol.Protein;
import cohen.mol.ProteinSet;
import cohen.mol.lib.Pred2ary;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;
import org.junit.Test;

public class LargeJuryTest {

  // Q3 (%) of the large jury's prediction for the protein in a DSSP file of the test resources
  private static double q3(String dssp) throws Exception {
    ProteinSet s = new ProteinSet();
    s.read(LargeJuryTest.class.getResource("/cohen/data/" + dssp).getPath());
    Protein p = s.protein(0);
    new Pred2ary(new LargeJury()).predict(p, null);
    int right = 0;
    for (int r = 0; r < p.residues(); r++) {
      // Only H and E count as themselves. Every other DSSP state counts as coil '-', which makes
      // this a three-state Q3.
      char real = p.AA(r).structure == 'H' || p.AA(r).structure == 'E' ? p.AA(r).structure : '-';
      if (p.AA(r).predStructure == real) right++;
    }
    // A protein with no residues gives NaN, which fails any "> 65" check.
    return 100.0 * right / p.residues();
  }

  @Test
  public void helicalAndStrandProteins() throws Exception {
    assertTrue(q3("il2A.dssp") > 65.0);     // interleukin 2, a four-helix bundle
    assertTrue(q3("1hpvA.dssp") > 65.0);    // HIV protease, mostly strands
  }

  // a network set whose header lacks its terminating '*' is refused, not read forever
  @Test(timeout = 20000)
  public void unterminatedNetworkSet() throws Exception {
    File f = File.createTempFile("jury", ".bin");
    f.deleteOnExit();
    GZIPOutputStream o = new GZIPOutputStream(new FileOutputStream(f));
    // Two juror markers but no '*' terminator. The timeout catches a reader that never stops.
    o.write("12M12M".getBytes());
    o.close();
    try {
      new Jury(f.getPath()).countJurors();
      fail("counted the jurors of a set without '*'");
    } catch (IOException e) {
      assertEquals("Network set corrupted.", e.getMessage());
    }
  }
}
