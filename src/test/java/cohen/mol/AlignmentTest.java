/*
 * Tests global alignment, alignment built from superposition, and the setup check of phi/psi
 * scoring. The protein helper writes a one-sequence FASTA file into the temporary folder and reads
 * it back through ProteinSet, so each test starts from a Protein made by the normal reader.
 */
package cohen.mol;

import static org.junit.Assert.*;

import cohen.io.PrintfStream;
import cohen.mol.lib.AlignmentParameters;
import cohen.mol.lib.BackbonePotential;
import cohen.mol.lib.GapAffine;
import cohen.mol.lib.GapConstant;
import cohen.mol.lib.ScoreID;
import cohen.mol.lib.ScoreList;
import cohen.mol.lib.ScorePhiPsi;

import java.io.ByteArrayOutputStream;
import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AlignmentTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  Protein protein(String name, String seq) throws Exception {
    File f = tmp.newFile(name + ".fasta");
    PrintfStream out = new PrintfStream(f.getPath());
    out.printf(">%s\n", name);
    out.printf("%s\n", seq);
    out.close();
    ProteinSet set = new ProteinSet();
    set.read(f.getPath());
    return set.protein(0);
  }

  @Test public void alignsAcrossAnInsertion() throws Exception {
    Protein seq = protein("seq", "MKALEELLKKAGSTVKVTVEV");
    Protein fold = protein("fold", "MKALEELLKKWWWAGSTVKVTVEV");
    // The same pair is aligned twice, once with an affine gap cost and once with a constant one,
    // both scoring identities, and each run must place the insertion the same way.
    for (AlignmentParameters par : new AlignmentParameters[] {
           new AlignmentParameters(new GapAffine(0.5, 0.1), new ScoreList(new ScoreID())),
           new AlignmentParameters(new GapConstant(0.5), new ScoreList(new ScoreID())) }) {
      Alignment a = new Alignment(seq, fold);
      // aligned(i) gives the fold position matched to sequence position i, and fold carries WWW
      // after its tenth residue.
      double score = a.globalAlign(par);
      assertEquals(9, a.aligned(9));           // before the insertion
      assertEquals(13, a.aligned(10));         // after it, shifted by three
      assertEquals(23, a.aligned(20));
      assertTrue(score < -19);

      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      PrintfStream out = new PrintfStream(bytes);
      // With false, print must still write a header naming the sequence and the fold, and the
      // whole output serves as the failure message.
      a.print(out, false);
      out.flush();
      assertTrue(bytes.toString(), bytes.toString().contains("sequence seq on fold fold"));
      assertEquals("MKALEELLKK...AGSTVKVTVEV", new String(a.toCharArrays()[0])); // print left gaps in
    }
  }

  @Test public void superpositionPairsTheNearestResidues() throws Exception {
    ProteinSet set = new ProteinSet();
    set.read(AlignmentTest.class.getResource("/pdb/1hpv.pdb").getPath());
    // q is a copy of p without its first three monomers, so superposition must pair p's index 3
    // with q's index 0, and the unchanged coordinates give an RMS of 0.
    Protein p = set.protein(0), q = new Protein(p);
    // Each removal shifts the next residue into index 0, so three removals drop the first three.
    for (int i = 0; i < 3; i++) q.monomers.remove(q.monomer(0));
    Alignment a = Alignment.makeFromSuperposition(p, q);
    assertEquals(0, a.aligned(3));
    assertEquals(0, a.RMS(), 1e-6);
  }

  @Test public void phiPsiScoringRefusesPlainProteins() throws Exception {
    AlignmentParameters par = new AlignmentParameters(new GapAffine(1, 0.1),
        new ScoreList(new ScorePhiPsi(new BackbonePotential())));
    // setup must throw with exactly this message, and a RuntimeException with any other message
    // also fails the test.
    try {
      par.setup(protein("a", "MKALEE"), protein("b", "MKALEE"));
      fail("ScorePhiPsi took a plain Protein");
    } catch (RuntimeException e) {
      assertEquals("ScorePhiPsi needs ProfilePSIs", e.getMessage());
    }
  }
}
