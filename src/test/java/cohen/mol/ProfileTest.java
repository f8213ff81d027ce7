/*
 * Reads a four-sequence Clustal alignment of 33 columns into a Profile. The tests check per-column
 * frequencies and weights, then the choose and addSeq copy, and finally that writing the profile
 * as Clustal and as MSF and reading each back keeps every column.
 */
package cohen.mol;

import static org.junit.Assert.*;

import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProfileTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * read asserts that the file yields exactly one profile, so a reader that split or dropped it
   * fails here.
   */
  static Profile read(String file) throws Exception {
    ProfileSet set = new ProfileSet();
    set.read(file);
    assertEquals(1, set.n());
    return (Profile) set.protein(0);
  }

  /**
   * Returns column r as a string with one character per sequence, taken from the first sequences()
   * entries of ProfRes.seq.
   */
  static String column(Profile p, int r) {
    return new String(((ProfRes) p.AA(r)).seq, 0, p.sequences());
  }

  @Test public void clustalFrequenciesAndWeights() throws Exception {
    Profile p = read("src/test/resources/cohen/mol/globins.aln");
    assertEquals(4, p.sequences());
    assertEquals(33, p.residues());
    ProfRes w = (ProfRes) p.AA(0);                  // V in every sequence
    // frequency is indexed from 0 by res2Num - 1 and scaled so that all sequences agreeing gives
    // 100000, while one of four gives 25000.
    assertEquals(100000, w.frequency[Residue.res2Num('V') - 1]);
    ProfRes mixed = (ProfRes) p.AA(3);              // P A T E
    assertEquals(25000, mixed.frequency[Residue.res2Num('P') - 1]);
    // The fully conserved column must weigh more than the mixed one.
    assertTrue(w.weight > mixed.weight);
    Profile horse = p.choose(1);                    // keeps all sequences and their scores
    horse.addSeq("more");
    assertEquals(5, horse.sequences());
  }

  @Test public void writesAlignmentFormatsBack() throws Exception {
    Profile p = read("src/test/resources/cohen/mol/globins.aln");
    ProfileSet set = new ProfileSet();
    set.add(p);
    for (String ext : new String[] { "aln", "msf" }) {
      String f = new File(tmp.getRoot(), "out." + ext).getPath();
      assertTrue(set.write(f));
      Profile back = read(f);
      assertEquals(ext, 4, back.sequences());
      for (int r = 0; r < p.residues(); r++)
        assertEquals(ext + " column " + r, column(p, r), column(back, r));
    }
  }
}
