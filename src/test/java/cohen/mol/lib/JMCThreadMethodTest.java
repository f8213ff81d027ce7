package cohen.mol.lib;

import static org.junit.Assert.assertEquals;

import cohen.mol.Protein;
import cohen.mol.ProteinSet;

import org.junit.Test;

public class JMCThreadMethodTest {

  @Test
  public void ownFoldRanksFirst() throws Exception {
    String lib = JMCThreadMethodTest.class.getResource("/cohen/data/folds.pdb").getPath();
    System.setProperty("cohen.thread.library", lib);
    ProteinSet folds = new ProteinSet();
    folds.read(lib);
    Protein query = folds.protein(1);
    ThreadResults r = query.thread(null);
    assertEquals(folds.n(), r.names.length);
    assertEquals(query.name, r.names[0]);
  }
}
