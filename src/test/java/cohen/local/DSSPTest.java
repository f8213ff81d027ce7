package cohen.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cohen.mol.Protein;
import cohen.mol.Residue;

import java.io.File;
import org.junit.Test;

public class DSSPTest {

  /** The folder of the test PDB files, as setting cohen.pdb.dir. */
  static void usePdbDir() throws Exception {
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
    assertTrue(ss.toString().replaceAll("[^E]", "").length() > 40);
  }
}
