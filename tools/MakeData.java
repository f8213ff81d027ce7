/*
 * Builds the library's data files and the tests' structure files from PDB structure files. Each
 * file is cleaned and run through mkdssp, and its new protein chains are kept with their ATOM
 * records and phi/psi angles. These feed a residue-area table, gzipped phi/psi counts per residue
 * type and state, 120 trained two-level network jurors packed into three network sets, and DSSP
 * and fold-library files for the tests. main runs these steps in order and then deletes its
 * temporary directory, and all output paths are relative to the working directory.
 */
import cohen.math.IMatrix;
import cohen.mol.Protein;
import cohen.mol.ProteinSet;
import cohen.mol.Residue;
import cohen.mol.lib.pred2ary.PredClassProfile;
import cohen.mol.lib.pred2ary.TPSet;
import cohen.mol.lib.pred2ary.TrainingSet;

import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.zip.GZIPOutputStream;

/**
 *** Makes the data files the library loads, from the protein structures that
 *** Debian's emboss-test, mustang and pymol-data install, with secondary
 *** structure assigned by Debian's mkdssp (package dssp):
 ***   cohen/mol/lib/pred2ary/{small,medium,large}.bin (+ .ok)  network sets
 ***   cohen/mol/lib/p681.phipsi.separate.gz                    phi/psi counts
 ***   cohen/mol/lib/defay.biggest.dat                          residue areas
 *** and the small structure files the tests read.  Run from the project root:
 ***   java -cp target/classes tools/MakeData.java [structure.pdb ...]
 **/
public class MakeData {
  /**
   * These are the inputs when no paths are given on the command line, and a missing file stops the
   * run with the reader's exception.
   */
  static final String[] STRUCTURES = {
    "/usr/share/EMBOSS/test/data/structure/2hhb.ent",
    "/usr/share/EMBOSS/test/data/structure/pdb/1cs4.ent",
    "/usr/share/EMBOSS/test/data/structure/pdb/1fx2.ent",
    "/usr/share/EMBOSS/test/data/structure/pdb/4at1.ent",
    "/usr/share/EMBOSS/test/data/structure/1ii7.ent",
    "/usr/share/EMBOSS/test/data/structure/1cs4.ent",
    "/usr/share/EMBOSS/test/data/1tos.pdb",
    "/usr/share/EMBOSS/test/data/133d.pdb",
    "/usr/share/doc/mustang/examples/1sp1.pdb",
    "/usr/share/doc/mustang/examples/3znf.pdb",
    "/usr/share/pymol/data/demo/1tii.pdb",
    "/usr/share/pymol/data/demo/il2.pdb",
    "/usr/share/pymol/data/demo/pept.pdb",
    "/usr/share/pymol/data/tut/1hpv.pdb",
  };
  static final int MIN_LENGTH = 40;     // shorter chains are tiny peptides
  static final String LIB = "src/main/resources/cohen/mol/lib/";
  static final String TEST = "src/test/resources/cohen/data/";
  static final String[] TEST_CHAINS = { "il2A", "1hpvA" };        // DSSP files for the tests
  static final String[] FOLD_CHAINS = { "il2A", "1hpvA", "1tiiD" }; // fold library for the tests

  /**
   * This unit cell is used when a file has no CRYST1 record of its own, so mkdssp always gets one.
   */
  static final String CRYST1 = "CRYST1    1.000    1.000    1.000  90.00  90.00  90.00 P 1           1";
  /**
   * tmp is shared by read, mkdssp and writeNets's helpers through main. main sets it first and
   * deletes it last, so the helpers can only run inside main.
   */
  static Path tmp;

  public static void main(String[] args) throws Exception {
    long start = System.currentTimeMillis();
    tmp = Files.createTempDirectory("makedata");
    List<Protein> chains = new ArrayList<>();
    Map<String, String> atoms = new HashMap<>();      // chain name -> its ATOM records
    Map<String, double[][]> angles = new HashMap<>(); // chain name -> phi/psi per residue
    // A chain whose sequence is contained in an already kept chain is skipped, so the order of the
    // files decides which copy survives.
    for (String f : args.length > 0 ? args : STRUCTURES) read(f, chains, atoms, angles);

    PrintStream log = System.out;
    int res = 0;
    for (Protein p : chains) res += p.residues();
    log.printf("%d chains, %d residues:", chains.size(), res);
    for (Protein p : chains) log.printf(" %s(%d)", p.name, p.residues());
    log.printf("\n");

    writeAreas(LIB + "defay.biggest.dat");
    writePhiPsi(LIB + "p681.phipsi.separate.gz", chains, angles);
    writeNets(LIB + "pred2ary/", chains, log);
    writeTestFiles(atoms);
    // Deleting in reverse sorted order removes files before the directories that hold them.
    try (java.util.stream.Stream<Path> w = Files.walk(tmp)) {
      w.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
    }
    log.printf("done in %.0f s\n", (System.currentTimeMillis() - start) / 1000.0);
  }

  /** Cleans a structure, runs mkdssp on it and keeps its new protein chains. */
  static void read(String file, List<Protein> chains, Map<String, String> atoms,
                   Map<String, double[][]> angles) throws Exception {
    // The id is the file name up to its first dot, so 1cs4.ent gives 1cs4.
    String id = new File(file).getName().replaceFirst("\\..*", "");
    StringBuilder atom = new StringBuilder();
    String cryst = CRYST1;
    try (BufferedReader in = new BufferedReader(new FileReader(file))) {
      // Reading stops at the first ENDMDL, so only the first model of a multi-model file is used.
      for (String s; (s = in.readLine()) != null && !s.startsWith("ENDMDL"); ) {
        if (s.startsWith("CRYST1")) cryst = s;
        // Kept are ATOM records long enough to hold coordinates, 54 characters, whose residue name
        // in columns 18-20 is a known amino acid.
        if (!s.startsWith("ATOM") || s.length() < 54 || !Residue.is3Res(s.substring(17, 20))) continue;
        if (s.charAt(16) != ' ' && s.charAt(16) != 'A') continue;   // first alternate location only
        // A blank chain ID becomes A, so every chain can later be matched by its ID.
        if (s.charAt(21) == ' ') s = s.substring(0, 21) + "A" + s.substring(22);
        // Column 17, the alternate location, is blanked so the kept atoms read as one
        // conformation.
        atom.append(s.substring(0, 16)).append(' ').append(s.substring(17)).append('\n');
      }
    }
    if (atom.length() == 0) return;                                  // DNA, water
    Path dssp = tmp.resolve(id + ".dssp");
    mkdssp(id, cryst, atom.toString(), dssp);
    ProteinSet ss = new ProteinSet();
    ss.read(dssp.toString());
    Path xyzFile = tmp.resolve(id + ".atoms.pdb");      // the same atoms, read without SEQRES
    Files.write(xyzFile, (atom + "END\n").getBytes());
    ProteinSet xyz = new ProteinSet();
    xyz.read(xyzFile.toString());
    // Chains shorter than MIN_LENGTH are skipped, and so are chains whose sequence is a substring
    // of one already kept, whether from this file or an earlier one.
    for (int i = 0; i < ss.n(); i++) {
      Protein c = ss.protein(i);
      String seq = sequence(c);
      boolean seen = c.residues() < MIN_LENGTH;
      for (Protein k : chains) seen |= sequence(k).contains(seq);
      if (seen) continue;
      chains.add(c);
      StringBuilder a = new StringBuilder();
      // The chain's records are picked by the chain ID in column 22 of each cleaned line.
      for (String s : atom.toString().split("\n"))
        if (s.charAt(21) == c.chainID) a.append(s).append('\n');
      atoms.put(c.name, a.toString());
      // Coordinate chains are matched by upper-cased chain ID, and if several match, the last
      // one's angles win.
      for (int j = 0; j < xyz.n(); j++)
        if (Character.toUpperCase(xyz.protein(j).chainID) == c.chainID)
          angles.put(c.name, phiPsi(c, xyz.protein(j)));
    }
  }

  /** Runs mkdssp on the atoms, with the header and cell record it wants. */
  static void mkdssp(String id, String cryst, String atoms, Path dssp) throws Exception {
    // The input carries a HEADER, the cell record, the atoms and END. mkdssp's messages go to
    // mkdssp.log in tmp, which each run overwrites.
    Path pdb = tmp.resolve(id + ".pdb");
    Files.write(pdb, (String.format("HEADER    %-40s01-JAN-00   %-4s\n", "PROTEIN", id)
                      + cryst + "\n" + atoms + "END\n").getBytes());
    Process p = new ProcessBuilder("mkdssp", "--output-format", "dssp", pdb.toString(), dssp.toString())
      .redirectErrorStream(true).redirectOutput(tmp.resolve("mkdssp.log").toFile()).start();
    // A non-zero exit stops the whole run.
    if (p.waitFor() != 0) throw new IOException("mkdssp failed on " + id + " (apt-get install dssp)");
  }

  /**
   * Builds the one-letter sequence in residue order, which is used to spot duplicate chains.
   */
  static String sequence(Protein p) {
    StringBuilder b = new StringBuilder();
    for (int r = 0; r < p.residues(); r++) b.append(p.AA(r).type);
    return b.toString();
  }

  /** phi/psi (radians) of each DSSP residue, from the residue of the same number in the structure. */
  static double[][] phiPsi(Protein ss, Protein xyz) {
    // byNumber is filled from the last residue down, so when two residues share a number the first
    // one in the chain is kept.
    xyz.preCalculatePhiPsi();
    Map<Integer, Residue> byNumber = new HashMap<>();
    for (int r = xyz.residues() - 1; r >= 0; r--) byNumber.put(xyz.AA(r).n, xyz.AA(r));
    double[][] a = new double[ss.residues()][];
    for (int r = 0; r < ss.residues(); r++) {
      Residue x = byNumber.get(ss.AA(r).n);
      // A residue with no match in number and type keeps a null row, which writePhiPsi skips.
      if (x != null && x.type == ss.AA(r).type) a[r] = new double[] { x.cPhi, x.cPsi };
    }
    return a;
  }

  /** Largest accessible areas in Residue.res2Num order (the order Residue.readAccess indexes). */
  static void writeAreas(String file) throws IOException {
    // The twenty values follow the res2Num order named in the header, and the header's count line
    // says 20.
    double[] tien = { 129, 274, 195, 193, 167, 225, 223, 104, 224, 197,
                      201, 236, 224, 240, 159, 155, 172, 285, 263, 174 };
    try (PrintStream o = new PrintStream(file)) {
      o.print("; Maximum accessible surface area (A^2) per residue, theoretical values of Tien et al. 2013,\n"
              + "; PLoS ONE 8:e80635, in Residue.res2Num order A R N D C Q E G H I L K M F P S T W Y V\n20\n");
      for (double v : tien) o.printf("%.1f\n", v);
    }
  }

  /** Counts of (phi, psi) in 10 degree bins per residue type and DSSP state H/E/C, and all together. */
  static void writePhiPsi(String file, List<Protein> chains, Map<String, double[][]> angles)
    throws IOException {
    // 36 bins of 10 degrees each cover -180 to 180 for both phi and psi.
    final int n = 36;
    String states = "HEC*";
    // Index 0 of the first dimension is the all-types total and 1..20 are the res2Num types. The
    // second dimension is H, E, C, and 3 is the all-states total.
    int[][][][] count = new int[21][4][n][n];
    for (Protein p : chains) {
      double[][] a = angles.get(p.name);
      for (int r = 0; a != null && r < p.residues(); r++) {
        // Residues with no angle row or with a NaN angle are skipped.
        if (a[r] == null || Double.isNaN(a[r][0]) || Double.isNaN(a[r][1])) continue;
        Residue x = p.AA(r);
        if (!Residue.isRes(x.type) || x.type == '-' || x.type == 'X') continue;
        int i = bin(a[r][0], n), j = bin(a[r][1], n);
        int s = x.structure == 'H' ? 0 : x.structure == 'E' ? 1 : 2;
        // Each residue adds one to its own type and one to total row 0, each in its state and in
        // all-states table 3, which makes four counts per residue.
        for (int t : new int[] { Residue.res2Num(x.type), 0 }) {
          count[t][s][i][j]++;
          count[t][3][i][j]++;
        }
      }
    }
    try (PrintStream o = new PrintStream(new GZIPOutputStream(new FileOutputStream(file)))) {
      o.printf("; phi/psi counts from %d chains (DSSP states H, E, C = all others; * = all),\n", chains.size());
      o.printf("; made by tools/MakeData.java; rows phi, columns psi, from -180 in 10 degree bins\nBINS %d\n", n);
      // t runs 1..21, and t % 21 maps 21 to 0, so the per-type tables come first and the '*' table
      // last.
      for (int t = 1; t <= 21; t++)
        for (int s = 0; s < 4; s++) {
          int r = t % 21;
          o.printf("%c %c\n", r == 0 ? '*' : Residue.num2Res(r), states.charAt(s));
          for (int i = 0; i < n; i++) {
            // Each phi bin is one row of its 36 psi counts, separated by single spaces.
            for (int j = 0; j < n; j++) o.printf(j == 0 ? "%d" : " %d", count[r][s][i][j]);
            o.printf("\n");
          }
        }
    }
  }

  // the bin ProfResPSI.scoreBackbonePhiPsi looks up
  static int bin(double rad, int n) {
    // Shifts degrees into 0..360 and divides by the 10-degree width, with the int cast truncating
    // and the min keeping 180 degrees in the last bin, 35. For example, -57 degrees gives 123 / 10
    // = 12.
    return Math.min(n - 1, ((int) (Math.toDegrees(rad) + 180.0)) / (360 / n));
  }

  /** Trains the 120 jurors and writes the three network sets (the first 1, 8 and all 120). */
  static void writeNets(String dir, List<Protein> chains, PrintStream log) throws IOException {
    // All kept chains form one training set shared by every juror, and only the settings change
    // between jurors.
    TrainingSet t = new TrainingSet();
    for (Protein p : chains) {
      PredClassProfile pcp = new PredClassProfile(p);
      pcp.findFrequencies();
      t.add(pcp);
    }
    // Arrays of lengths 4, 5, 4 and 3 are cycled by j, so the settings combine differently across
    // jurors. Juror 0, for example, gets window 15 with 5 hidden units and level-2 window 17 with
    // 5.
    int[] window = { 15, 13, 17, 11 }, hidden = { 5, 4, 6, 3, 8 }, window2 = { 17, 13, 19, 15 }, hidden2 = { 5, 4, 6 };
    List<byte[]> jurors = new ArrayList<>();
    for (int j = 0; j < 120; j++) {
      long t0 = System.currentTimeMillis();
      TPSet.NetVars v = new TPSet.NetVars();
      // The seeds 4001, 4008 and onward make each juror's training repeatable and different from
      // the others.
      v.seed = 4001 + 7 * j;
      v.w_w = window[j % window.length];
      v.hls = hidden[j % hidden.length];
      v.w_w_2 = window2[j % window2.length];
      v.hls_2 = hidden2[j % hidden2.length];
      v.steps = 80;
      v.steps_2 = 40;
      t.vars = v;
      // t is reused from the previous juror, so both done flags are cleared before this juror's
      // setup.
      t.done_2ary = t.done_lvl2 = false;
      t.setup2aryNet(null, null);
      t.setupLvl2Net(null, null);
      t.trainLvl2(null);

      // the outputs the Jury sees, counted per (helix, strand) output bin and DSSP state
      t.predict2aryHE();
      t.smooth(v.numsmooth);
      t.copyLvl1HE();
      t.predictLvl2HE();
      t.smooth(v.numsmooth_2);
      // estAccyCount fills one 100 x 100 count table per DSSP state, and the tables are saved
      // after the two nets as part of the juror.
      IMatrix h = new IMatrix(100, 100), e = new IMatrix(100, 100), c = new IMatrix(100, 100);
      t.estAccyCount(h, e, c);
      t.translateEA();
      // SM is filled here for the Q3 figure in the log line.
      t.compute2arySM(1, 0);

      ByteArrayOutputStream b = new ByteArrayOutputStream();
      DataOutputStream d = new DataOutputStream(b);
      // A juror is the level-1 net, the level-2 net and the three tables, in this byte order, and
      // anything reading it must take them in the same order.
      t.net.saveBinary(d);
      t.net_2.saveBinary(d);
      h.saveBinary(d);
      e.saveBinary(d);
      c.saveBinary(d);
      d.flush();
      jurors.add(b.toByteArray());
      log.printf("juror %3d: %2d x %d, level 2 %2d x %d: Q3 %.1f%% on the training set (%.1f s)\n",
                 j + 1, v.w_w, v.hls, v.w_w_2, v.hls_2, t.SM.pctRight(),
                 (System.currentTimeMillis() - t0) / 1000.0);
    }
    String[] names = { "small", "medium", "large" };
    int[] sizes = { 1, 8, 120 };
    // Each set holds the first 1, 8 or 120 jurors, so the small set is a prefix of the medium set
    // and the medium of the large.
    for (int k = 0; k < 3; k++) {
      try (DataOutputStream o = new DataOutputStream(new BufferedOutputStream(
             new GZIPOutputStream(new FileOutputStream(dir + names[k] + ".bin"))))) {
        // The header writes 12M once per juror and ends with '*', and the juror bytes follow in
        // the same order.
        for (int j = 0; j < sizes[k]; j++) o.writeBytes("12M");
        o.writeBytes("*");
        for (int j = 0; j < sizes[k]; j++) o.write(jurors.get(j));
      }
      // An empty .ok file is written only after its set has been closed.
      new FileOutputStream(dir + names[k] + ".ok").close();
    }
  }

  /** DSSP files of single chains and a small fold library (backbone atoms), for the tests; a file
   ** whose chains were not kept (other structures given, or dropped as duplicates) is left as it is. */
  static void writeTestFiles(Map<String, String> atoms) throws Exception {
    Files.createDirectories(Paths.get(TEST));
    for (String name : TEST_CHAINS)
      if (atoms.containsKey(name))
        mkdssp(name.substring(0, name.length() - 1), CRYST1, atoms.get(name), Paths.get(TEST + name + ".dssp"));
    // The fold library is written only when all three fold chains were kept.
    if (!atoms.keySet().containsAll(Arrays.asList(FOLD_CHAINS))) return;
    try (PrintStream o = new PrintStream(TEST + "folds.pdb")) {
      for (String name : FOLD_CHAINS) {
        // Padding with underscores and cutting to four characters gives il2_ for il2A and 1hpv for
        // 1hpvA.
        String id = (name.substring(0, name.length() - 1) + "____").substring(0, 4);  // columns 73-76 name it
        for (String s : atoms.get(name).split("\n")) {
          String a = s.substring(12, 16);
          if (a.equals(" N  ") || a.equals(" CA ") || a.equals(" C  "))
            o.printf("%-72s%s\n", s.substring(0, Math.min(66, s.length())), id);
        }
        // END closes each chain's entry in the library.
        o.print("END\n");
      }
    }
  }
}
