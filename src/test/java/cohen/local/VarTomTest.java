/*
 * Reads a three-sequence Clustal alignment from a string into a Profile, calls doVarTom with a
 * null argument, and checks that the result carries the first sequence and one expected env code
 * per alignment column.
 */
package cohen.local;

import static org.junit.Assert.assertEquals;

import cohen.mol.Profile;
import cohen.mol.Protein;
import cohen.mol.Residue;

import java.io.BufferedReader;
import java.io.StringReader;
import org.junit.Test;

public class VarTomTest {

  @Test
  public void doVarTomGivesEnvironments() throws Exception {
    String aln = "CLUSTAL W (1.83) multiple sequence alignment\n\n"
      + "s1  MKVLSAGIVDEKRW\n"
      + "s2  MKILSAGLVDEQRF\n"
      + "s3  MRVLA-GIVEDKKW\n\n";
    Profile pf = new Profile();
    pf.name = "test";
    pf.read(new BufferedReader(new StringReader(aln)));
    Protein v = pf.doVarTom(null);
    assertEquals("MKVLSAGIVDEKRW", v.sequence());
    // -4: only hydrophobic groups, -3: none of them, -2: both
    int[] env = { -4, -3, -4, -4, -2, -4, -3, -4, -4, -3, -3, -3, -3, -4 };
    for (int i = 0; i < env.length; i++)
      assertEquals("position " + (i + 1), env[i], ((Residue) v.monomer(i)).env);
  }
}
