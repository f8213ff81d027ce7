/*
 * Runs DSSP through Protein and ProteinSet on test structures found by the cohen.pdb.dir setting,
 * checking the helix and strand assignment of 1hpv, that a written two-chain file comes back as
 * two whole chains, and that a run whose report exceeds a pipe's buffer still ends.
 */
package cohen.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cohen.math.DMatrix;
import cohen.mol.Protein;
import cohen.mol.ProteinSet;
import cohen.mol.Residue;

import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DSSPTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /** The folder of the test PDB files, as setting cohen.pdb.dir. */
  static void usePdbDir() throws Exception {
    // The folder is where the 1hpv.pdb resource lies, so lookups by code find the test files.
    File f = new File(DSSPTest.class.getResource("/pdb/1hpv.pdb").toURI());
    System.setProperty("cohen.pdb.dir", f.getParent());
  }

  @Test
  public void findDSSPAssignsHelixAndStrands() throws Exception {
    usePdbDir();
    Protein p = new Protein();
    p.name = "1hpv";
    Protein d = p.findDSSP(null);
    assertEquals(99, d.residues());
    StringBuilder ss = new StringBuilder();
    for (int i = 0; i < d.nMonomers(); i++)
      ss.append(((Residue) d.monomer(i)).structure);
    // HIV-1 protease: the one helix is GRNLLTQ (87-93), the rest is mostly strands
    assertEquals("HHHH", ss.substring(86, 90));
    assertEquals("EEEEEE", ss.substring(9, 15));
    // Deleting all but the E letters leaves one per strand residue; more than 40 of the 99.
    assertTrue(ss.toString().replaceAll("[^E]", "").length() > 40);
  }

  @Test
  public void findDSSPKeepsEveryChainWhole() throws Exception {
    ProteinSet set = new ProteinSet();
    set.read(DSSPTest.class.getResource("/cohen/mol/1tst.pdb").getPath());
    // Chain B is a copy of chain A placed elsewhere by a transform, so the written file holds two
    // chains.
    Protein b = new Protein(set.protein(0));
    b.chainID = 'B';
    b.transform(DMatrix.makeTransform(30, 0, 0, 0, 0, 0));
    set.add(b);
    set.writePDB(new File(tmp.getRoot(), "2tst.pdb").getPath());
    // The setting now names the temporary folder, where findDSSP looks up 2tst by code.
    System.setProperty("cohen.pdb.dir", tmp.getRoot().getPath());
    set = ProteinSet.findDSSP("2tst", null);
    assertEquals(2, set.n());
    // Chain B keeps all 21 residues and starts with its first residue, M.
    assertEquals(21, set.protein(1).residues());
    assertEquals('M', set.protein(1).monomer(0).type);
  }

  /**
   * If the output is not drained while dssp runs, the program blocks once the pipe is full, and
   * the timeout makes that a failure instead of a hang.
   */
  @Test(timeout = 60000)
  public void runEndsWhenTheProgramWritesMoreThanAPipeHolds() {
    // dssp without an output file prints its report, 80 kB for hemoglobin 2hhb
    new DSSP().run("/usr/share/EMBOSS/test/data/structure/2hhb.ent");
  }
}
