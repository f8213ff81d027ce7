/*
 * Computes solvent accessibility for 1hpv from the test PDB folder and checks the residue count,
 * the total exposed area, and the area and environment class of a buried, an exposed and an
 * intermediate residue.
 */
package cohen.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cohen.mol.Protein;
import cohen.mol.Residue;

import org.junit.Test;

public class AccessTest {

  @Test
  public void findAccessGivesAreasAndEnvironments() throws Exception {
    // Residue.readAccess scales the areas by this resource
    assertNotNull(Residue.class.getResource("lib/defay.biggest.dat"));
    // findAccess finds the structure by its name in the folder this setting names.
    DSSPTest.usePdbDir();
    Protein p = new Protein();
    p.name = "1hpv";
    Protein a = p.findAccess(null);
    assertEquals(99, a.residues());
    double total = 0;
    for (int i = 0; i < a.nMonomers(); i++)
      total += ((Residue) a.monomer(i)).exposedArea;
    assertTrue(total > 5000 && total < 8000);
    // Monomer indices are 0-based, so monomer(75) is residue 76.
    Residue buried = (Residue) a.monomer(75), exposed = (Residue) a.monomer(5); // L76, W6
    Residue between = (Residue) a.monomer(19);                                // K20
    assertEquals('L', buried.type);
    // The three checks tie env to area: 0 below 10, 1 between 30 and 60, 2 above 150.
    assertTrue(buried.exposedArea < 10 && buried.env == 0);
    assertTrue(exposed.exposedArea > 150 && exposed.env == 2);
    assertTrue(between.exposedArea > 30 && between.exposedArea < 60 && between.env == 1);
  }
}
