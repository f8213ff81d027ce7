/*
 * Tests reading a small built peptide from PDB and writing it back in several formats. Other tests
 * cover backbone angles and rigid moves, splitting a chain at a missing residue, and the copy and
 * strip operations of Polymer and Monomer. SEQ is the peptide's one-letter sequence, and
 * sequence() rebuilds that string by walking the linked monomers from firstMon through next.
 */
package cohen.mol;

import static org.junit.Assert.*;

import cohen.io.PrintfStream;
import cohen.math.DMatrix;

import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProteinTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  static final String SEQ = "MKALEELLKKAGSTVKVTVEV";

  static ProteinSet peptide() throws Exception {
    ProteinSet set = new ProteinSet();
    set.read(new File("src/test/resources/cohen/mol/1tst.pdb").getPath());
    return set;
  }

  static String sequence(Polymer p) {
    StringBuffer b = new StringBuffer();
    for (Monomer m = p.firstMon(); m != null; m = m.next) b.append(m.type);
    return b.toString();
  }

  @Test public void readsPDBAndWritesEachFormatBack() throws Exception {
    ProteinSet set = peptide();
    assertEquals(1, set.n());
    AtomNode h = new AtomNode();          // a name filling columns 13-16
    // The record puts HE21 in columns 13-16 with no leading blank. The name must come back intact,
    // and the atom added at index 5 must survive a PDB write and read.
    h.readPDB("ATOM    999 HE21 GLU A   6       1.000   2.000   3.000  1.00  0.00");
    assertEquals("HE21", h.name);
    set.protein(0).monomer(5).atoms.insertNodeLast(h);
    assertEquals(SEQ, sequence(set.protein(0)));
    ProteinSet added = new ProteinSet();
    // add must give the same sequence as read does for the same file.
    added.add(new File("src/test/resources/cohen/mol/1tst.pdb").getPath());
    assertEquals(SEQ, sequence(added.protein(0)));
    // Each format is written to a temporary file and read back, and the sequence must survive
    // every round trip.
    for (String ext : new String[] { "yapf", "fasta", "pdb" }) {
      String f = new File(tmp.getRoot(), "out." + ext).getPath();
      assertTrue(set.write(f));
      ProteinSet back = new ProteinSet();
      back.read(f);
      assertEquals(ext, SEQ, sequence(back.protein(0)));
    }
    Residue r = (Residue) set.protein(0).monomer(5);
    ProteinSet back = new ProteinSet();
    back.read(new File(tmp.getRoot(), "out.pdb").getPath());
    Residue s = (Residue) back.protein(0).monomer(5);
    // Only the x coordinate of CA is compared, to 1e-3, since PDB records hold three decimals.
    assertEquals(r.atomSearch("CA").coord.data[0], s.atomSearch("CA").coord.data[0], 1e-3);
    assertNotNull(s.atomSearch("HE21"));
    set.add(added.protein(0));            // VAR2 holds VarTom's environments, -5..-2
    for (int i = 0; i < set.n(); i++) {
      // env cycles through -5, -4, -3 and -2 with the residue number n. Property 64 is set on both
      // proteins, and the var2 round trip must keep the flag and every env value.
      for (Monomer m = set.protein(i).firstMon(); m != null; m = m.next) ((Residue) m).env = -5 + m.n % 4;
      set.protein(i).setProperty(64);
    }
    String f = new File(tmp.getRoot(), "vt.var2").getPath();
    assertTrue(set.write(f));
    back = new ProteinSet();
    back.read(f);
    // Both proteins must come back, including the one added from the second reader.
    assertEquals(2, back.n());
    for (int i = 0; i < 2; i++) {
      assertEquals(SEQ, sequence(back.protein(i)));
      assertTrue(back.protein(i).getProperty(64));
      for (Monomer m = back.protein(i).firstMon(); m != null; m = m.next) assertEquals(-5 + m.n % 4, ((Residue) m).env);
    }
  }

  @Test public void unknownFormatReadsNoProtein() throws Exception {
    File f = tmp.newFile("notes.txt");
    PrintfStream out = new PrintfStream(f.getPath());
    out.printf("this is no protein file\nat all\n");
    out.close();
    ProteinSet set = new ProteinSet();
    set.read(f.getPath());
    assertEquals(0, set.n());
    set.add(new Protein());               // no name and no residues
    // Writing a nameless, empty protein as FASTA and as CASP must still report success.
    assertTrue(set.write(new File(tmp.getRoot(), "empty.fasta").getPath()));
    assertTrue(set.write(new File(tmp.getRoot(), "empty.casp").getPath()));
    set.add(peptide().protein(0));
    // keepOnlyNames with only the peptide's name must return 1.
    assertEquals(1, set.keepOnlyNames(new String[] { set.protein(1).name }));
  }

  @Test public void backboneGeometry() throws Exception {
    Protein p = peptide().protein(0);
    // preCalculatePhiPsi fills cPhi and cPsi in radians. Index 4 lies in the helix, checked
    // against about -57 and -47 degrees, and index 16 in the strand.
    p.preCalculatePhiPsi();
    Residue helix = (Residue) p.monomer(4), strand = (Residue) p.monomer(16);
    assertEquals(-57, Math.toDegrees(helix.cPhi), 0.5);
    assertEquals(-47, Math.toDegrees(helix.cPsi), 0.5);
    assertEquals(-120, Math.toDegrees(strand.cPhi), 0.5);
    Atom ca1 = helix.atomSearch("CA"), ca2 = ((Residue) helix.next).atomSearch("CA");
    // Neighbouring CA atoms lie about 3.8 angstroms apart, and the N-CA-C angle is checked to 0.1
    // degree.
    assertEquals(3.8, Atom.distance(ca1, ca2), 0.05);
    assertEquals(111.2, Math.toDegrees(Atom.bondAngle(helix.atomSearch("N"), ca1, helix.atomSearch("C"))), 0.1);

    // a rigid move keeps distances and moves the centre by the shift
    double d = Atom.distance(ca1, ca2);
    double cx = p.centerOfMass().data[0];
    // transform moves the atoms in place, so ca1 and ca2 still refer to the moved atoms.
    p.transform(DMatrix.makeTransform(5, -3, 2, 0.3, 1.1, -0.7));
    assertEquals(d, Atom.distance(ca1, ca2), 1e-9);
    // assertNotEquals with delta 0.1 fails unless the centre's x moved by more than 0.1.
    assertNotEquals(cx, p.centerOfMass().data[0], 0.1);
  }

  @Test public void chainGapSplitsTheChain() throws Exception {
    ProteinSet set = peptide();
    Protein p = set.protein(0);
    p.monomers.remove(p.monomer(10));     // a missing residue in the middle
    // fixDistanceGaps splits the chain at the break left by the removed index 10, giving residues
    // 0-9 and 11 onward as two proteins.
    set.fixDistanceGaps();
    assertEquals(2, set.n());
    assertEquals(SEQ.substring(0, 10), sequence(set.protein(0)));
    assertEquals(SEQ.substring(11), sequence(set.protein(1)));
  }

  @Test public void listOperations() throws Exception {
    Protein p = peptide().protein(0);
    Polymer copy = p.copy();
    // reverseCopy reverses the order and must leave the new first monomer with no prev link.
    Polymer rev = p.reverseCopy();
    assertEquals(new StringBuffer(SEQ).reverse().toString(), sequence(rev));
    assertNull(rev.firstMon().prev);
    assertEquals(SEQ, sequence(copy));
    copy.stripType('K');
    assertEquals(SEQ.replace("K", ""), sequence(copy));
    assertEquals(SEQ, sequence(p));     // the copy is deep
    assertEquals('V', p.monomer(SEQ.length() - 1).type);
    // stripAllButFirstAtom leaves one atom on monomer 0 and does not touch monomer 1, which keeps
    // its five atoms.
    p.monomer(0).stripAllButFirstAtom();
    assertEquals(1, p.monomer(0).atoms.nodes());
    assertEquals(5, p.monomer(1).atoms.nodes());
    Monomer m = p.monomer(2);
    m.atoms.insertNodeLast(new AtomNode());   // an atom with no name
    // After the unnamed atom is added and CB is stripped, five atoms remain, so the null entry
    // passed to stripAllBut must match an atom with no name.
    m.stripAtomsByName("CB");
    assertEquals(5, m.nAtoms());
    m.stripAllBut(new String[] { "CA", null }); // null keeps the unnamed atom
    assertEquals(2, m.nAtoms());
  }
}
