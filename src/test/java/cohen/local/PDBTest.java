/*
 * Checks PDB.findPDBName and getInfo on files copied or written into a temporary folder named by
 * cohen.pdb.dir, and that a missing code is reported and gives null; the setting is cleared after
 * each test so no later test searches a deleted folder.
 */
package cohen.local;

import static org.junit.Assert.*;

import cohen.io.PrintfStream;
import cohen.mol.ProteinSet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PDBTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @After public void clearSettings() {
    System.clearProperty("cohen.pdb.dir");
  }

  @Test public void findsLocalFilesByCode() throws Exception {
    File dir = tmp.getRoot();
    Files.copy(Paths.get("src/test/resources/cohen/mol/1tst.pdb"), new File(dir, "pdb1tst.ent").toPath());
    System.setProperty("cohen.pdb.dir", dir.getPath());
    // "1TSTA" is cut to its first 4 characters and lower-cased, so the ".pdb" name is absent and
    // "pdb1tst.ent" is found.
    assertEquals(new File(dir, "pdb1tst.ent").getPath(), PDB.findPDBName("1TSTA", null));
    ProteinSet set = ProteinSet.findPDB("1tstA", null);
    assertEquals(21, set.protein(0).residues());

    // header data of an old file, named by a 3-letter code: columns 73-80 are not the text
    PrintfStream out = new PrintfStream(new File(dir, "il2.pdb").getPath());
    // "%-72s" pads the record to 72 columns; getInfo keeps columns 11 to 72 and trims, so the
    // padding goes and "2HHB   4" falls outside.
    out.printf("%-72s2HHB   4\n", "COMPND    HEMOGLOBIN (DEOXY)");
    out.close();
    // A name shorter than 4 characters is used whole, so "il2" finds il2.pdb.
    assertEquals("HEMOGLOBIN (DEOXY)", PDB.getInfo("il2", null).compound[0]);
  }

  @Test public void missingFileIsReported() throws Exception {
    System.setProperty("cohen.pdb.dir", tmp.getRoot().getPath());
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    PrintfStream msg = new PrintfStream(bytes);
    assertNull(ProteinSet.findPDB("9xyz", msg));
    msg.flush();
    // findPDBName writes the "not found" message with the code.
    assertTrue(bytes.toString(), bytes.toString().contains("9xyz not found"));
    assertNull(PDB.getInfo("9xyz", null));
  }
}
