package cohen.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cohen.mol.Profile;
import cohen.mol.Protein;
import cohen.mol.ProteinSet;
import cohen.mol.lib.PSIBlastMatrices;
import org.junit.Test;

/** blastall and blastpgp through their stand-ins in stubs/bin, on stubs/db/nr.fasta. */
public class BlastPTest {

  /** A sequence of the stand-in database, by its name. */
  public static Protein entry(String name) throws Exception {
    ProteinSet db = new ProteinSet();
    // The file is reread on every call; the relative path needs the project root as the working
    // directory.
    db.read("stubs/db/nr.fasta");
    for (int i = 0; i < db.n(); i++)
      if (db.p(i).name.startsWith(name)) return (Protein) db.p(i);
    throw new AssertionError(name + " not in stubs/db/nr.fasta");
  }

  /** log10 E of the first hit whose name starts with name; NaN if none. */
  public static double log10E(Profile p, String name) {
    // Starts at 1 because sequence 0 is the query itself.
    for (int i = 1; i < p.sequences(); i++)
      if (p.seqName[i].startsWith(name)) return p.blastLog10E[i];
    return Double.NaN;
  }

  @Test
  public void blastFindsTheFlavodoxins() throws Exception {
    BlastP b = new BlastP(entry("FLAV_ANASO"));
    assertTrue(b.exists());
    Profile p = b.blastProfile(null);
    assertEquals(170, p.residues());
    assertTrue(log10E(p, "FLAV_SYNE7") < -50);
    // Plain BLAST finds this distant homologue only weakly; PSI-BLAST must lift it below -20.
    assertTrue(log10E(p, "FLAV_MEGEL") > -5); // a distant one, weak by plain BLAST
    assertTrue(p.sequences() > 20);
  }

  @Test
  public void psiBlastSharpensAndLeavesItsMatrices() throws Exception {
    PSIBlastP b = new PSIBlastP(entry("FLAV_ANASO"));
    Profile p = b.blastProfile(null);
    assertTrue(log10E(p, "FLAV_MEGEL") < -20);
    // An unrelated sequence must stay out of the profile.
    assertTrue(Double.isNaN(log10E(p, "RS24_TAKRU")));
    PSIBlastMatrices m = b.getPSIBlastMatrices();
    // One matrix row per query residue.
    assertEquals(170, m.posMatrix.data.length);
    double sum = 0;
    // The 20 amino-acid frequencies in row 100 must sum to about 1.
    for (int j = 0; j < 20; j++) sum += m.posFreqs.data[100][j];
    assertEquals(1.0, sum, 0.1);
  }

  @Test
  public void queryWithoutHitsGivesNoHits() {
    // This 24-residue query has no hit in stubs/db/nr.fasta.
    Profile p = new BlastP("MKWVTFISLLFLFSSAYSRGVFRR").blastProfile(null);
    assertEquals(1, p.sequences()); // nothing besides the query itself
    assertEquals(24, p.residues());
  }
}
