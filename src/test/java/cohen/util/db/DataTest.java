/*
 * Tests fetching PDB and CATH records into a Protein's data and carrying them through a YAPF write
 * and read. The PDB directory and the CATH list location come from the cohen.pdb.dir and
 * cohen.cath.url system properties. The tests set these, and clearSettings removes them after each
 * test so they do not reach other tests.
 */
package cohen.util.db;

import static org.junit.Assert.*;

import cohen.io.PrintfStream;
import cohen.mol.Protein;
import cohen.mol.ProteinSet;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @After public void clearSettings() {
    System.clearProperty("cohen.pdb.dir");
    System.clearProperty("cohen.cath.url");
  }

  static Protein peptide(File pdbDir) throws Exception {
    // findPDB looks the code up in the directory named by cohen.pdb.dir, so the test file is
    // copied there first.
    Files.copy(Paths.get("src/test/resources/cohen/mol/1tst.pdb"), new File(pdbDir, "1tst.pdb").toPath());
    System.setProperty("cohen.pdb.dir", pdbDir.getPath());
    ProteinSet set = ProteinSet.findPDB("1tst", null);
    return set.protein(0);
  }

  @Test public void pdbAndCathRecordsGoThroughYAPF() throws Exception {
    Protein p = peptide(tmp.newFolder("pdb"));
    File list = tmp.newFile("cath-domain-list.txt");
    PrintfStream out = new PrintfStream(list.getPath());
    out.printf("#---------------------------------------------------------------------\n");
    // Below one header line, the first two domains belong to 1tstA and the third to 2abcA.
    out.printf("1tstA01     1    10     8    10     1     1     1     1     1    11 1.000\n");
    out.printf("1tstA02     2    40    50    10     1     1     1     1     1    10 1.000\n");
    out.printf("2abcA00     3    40    50    10     1     1     1     1     1    99 1.800\n");
    out.close();
    System.setProperty("cohen.cath.url", list.toURI().toString());

    p.name = "1tstA";
    // Only the last two flags are on: the second-to-last brings the PDB record and the last the
    // CATH domains, as the 2abcA lookup below with only the last flag shows.
    p.getInfo(null, false, false, false, false, false, true, true);
    PDBInfo pdb = (PDBInfo) p.data.getFirstInfo(PDBInfo.class);
    assertEquals("1tst", pdb.code);
    assertEquals("BUILT HELIX-STRAND PEPTIDE FOR TESTS", pdb.title[0]);
    // Both 1tstA domains match, while 2abcA00 does not.
    assertEquals(2, cath(p).length);

    String f = new File(tmp.getRoot(), "p.yapf").getPath();
    ProteinSet set = new ProteinSet();
    set.add(p);
    set.write(f);
    ProteinSet back = new ProteinSet();
    back.read(f);
    Protein q = back.protein(0);
    // The source field, not compared before the write, must be rebuilt from the YAPF file.
    assertEquals("SYNTHETIC", ((PDBInfo) q.data.getFirstInfo(PDBInfo.class)).source[0]);
    CATHInfo[] c = cath(q);
    assertEquals("1tstA01", c[0].domainCode);
    // The four number fields of the first domain line join as 1.10.8.10.
    assertEquals("1.10.8.10", c[0].number);
    // getA returns the second number field, which is 40 for 1tstA02.
    assertEquals(40, c[1].getA());
    assertTrue(q.isCATHMatch(p));
    int n = q.data.n();
    q.data.processYAPF("DATA NoSuchInfo x");          // a DATA line of no Info class is passed over
    q.data.processYAPF("DATA Data x");
    assertEquals(n, q.data.n());

    // a name read from FASTA carries the header's description after the code
    Protein r = new Protein();
    r.name = "2abcA hemoglobin beta";
    r.getInfo(null, false, false, false, false, false, false, true);
    // Only the first word of the name, 2abcA, must take part in the lookup.
    assertEquals("2abcA00", cath(r)[0].domainCode);
  }

  /**
   * Collects every CATHInfo entry of the protein's data into an array, in enumeration order.
   */
  static CATHInfo[] cath(Protein p) {
    java.util.Vector v = new java.util.Vector();
    for (java.util.Enumeration e = p.data.getInfo(CATHInfo.class); e.hasMoreElements();)
      v.addElement(e.nextElement());
    CATHInfo[] r = new CATHInfo[v.size()];
    v.copyInto(r);
    return r;
  }
}
