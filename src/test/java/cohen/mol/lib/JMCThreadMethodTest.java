/*
 * Threads query proteins through the fold library named by the cohen.thread.library system
 * property and checks the ranking in ThreadResults. The first test uses the library's own second
 * fold as its query. The second adds backbone chains from installed structure files to a copy of
 * the library and threads a globin sequence through it.
 */
package cohen.mol.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cohen.mol.Protein;
import cohen.mol.ProteinSet;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import org.junit.Test;

public class JMCThreadMethodTest {

  @Test
  public void ownFoldRanksFirst() throws Exception {
    String lib = JMCThreadMethodTest.class.getResource("/cohen/data/folds.pdb").getPath();
    // The property stays set after this test, and the second test points it at its own file.
    System.setProperty("cohen.thread.library", lib);
    ProteinSet folds = new ProteinSet();
    folds.read(lib);
    Protein query = folds.protein(1);
    ThreadResults r = query.thread(null);
    // Every fold in the library is ranked, and the query's own fold must come first.
    assertEquals(folds.n(), r.names.length);
    assertEquals(query.name, r.names[0]);
  }

  @Test
  public void homologueFindsItsFold() throws Exception {
    // folds.pdb and, written as tools/MakeData.java writes it (N, CA, C; named in columns
    // 73-76), chains of Debian's emboss-test structures: hemoglobin alpha 2hhb A and 6 others
    List<String> lib = Files.readAllLines(Paths.get(
      JMCThreadMethodTest.class.getResource("/cohen/data/folds.pdb").getPath()));
    // Each entry is a path relative to the structure directory, a space, and the chain IDs to take
    // from it.
    String[] chains = { "2hhb A", "pdb/1cs4 ABC", "pdb/1fx2 A", "pdb/4at1 AB" };
    for (String c : chains) {
      List<String> entry = Files.readAllLines(Paths.get("/usr/share/EMBOSS/test/data/structure/"
        + c.substring(0, c.indexOf(' ')) + ".ent"), StandardCharsets.ISO_8859_1);
      for (char id : c.substring(c.indexOf(' ') + 1).toCharArray()) {
        // Keeps the ATOM lines of the chain with the N, CA and C backbone atoms, matched at
        // columns 13-16, and skips alternate location B.
        for (String s : entry)
          if (s.startsWith("ATOM") && s.charAt(21) == id && s.charAt(16) != 'B'
              && (s.startsWith(" N  ", 12) || s.startsWith(" CA ", 12) || s.startsWith(" C  ", 12)))
            lib.add(String.format("%-72.66s%s", s, c.substring(c.indexOf(' ') - 4, c.indexOf(' '))));
        // END after each chain closes one library entry.
        lib.add("END");
      }
    }
    File f = File.createTempFile("folds", ".pdb");
    f.deleteOnExit();
    Files.write(f.toPath(), lib);
    System.setProperty("cohen.thread.library", f.getPath());

    Protein query = new Protein("VLSEGEWQLVLHVWAKVEADVAGHGQDILIRLFKSHPETLEKFDRFKHLKTEAEMKASED"
      + "LKKHGVTVLTALGAILKKKGHHEAELKPLAQSHATKHKIPIKYLEFISEAIIHVLHSRHP"
      + "GDFGADAQGAMNKALELFRKDIAAKYKELGYQG");      // sperm whale myoglobin
    query.name = "MYG_PHYCA";
    ThreadResults r = query.thread(null);
    // The library holds ten folds: three in folds.pdb plus the seven added chains, 1 + 3 + 1 + 2.
    assertEquals(10, r.names.length);
    assertEquals("2hhba", r.names[0]);
    assertTrue(r.zScores[0] > 2.0);
    // PSI-BLAST scores and the phi/psi potential favour the globin fold along the chain
    assertTrue(r.scores[0] < -2.0 * query.residues());
  }
}
