/*
 * Superimposes 1hpv onto a moved copy of itself that lacks its first three residues, using CA
 * atoms only, and checks Minarea's alignment offset and the remaining RMS.
 */
package cohen.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cohen.math.DMatrix;
import cohen.mol.AlignmentSet;
import cohen.mol.Protein;
import cohen.mol.ProteinSet;

import org.junit.Test;

public class MinareaTest {

  @Test
  public void superimposesAMovedCopy() throws Exception {
    DSSPTest.usePdbDir();
    Protein p = ProteinSet.findPDB("1hpv", null).protein(0);
    Protein q = ProteinSet.findPDB("1hpv", null).protein(0);
    p.stripAllButCA();
    q.stripAllButCA();
    // Removing the head three times drops residues 1 to 3.
    for (int i = 0; i < 3; i++) // q starts at residue 4 of p
      q.monomers.remove(q.monomers.head());
    q.transform(DMatrix.makeTransform(5, -7, 12, 0.7, 1.1, -2.0));

    AlignmentSet al = new AlignmentSet();
    al.seq = p;
    al.fold = q;
    al.minareaSuperimpose();
    for (int i = 0; i < p.nMonomers(); i++)
      assertEquals(i < 3 ? -1 : i - 3, al.aligned(i));
    // An RMS near zero shows the superposition undid the move.
    assertTrue(al.RMS() < 0.01);
  }
}
