/*
 * Runs the Pred2ary command-line program and checks what it prints: in-process with System.out
 * captured, once on a FASTA resource and once with the PSI-BLAST option against a local server
 * started by the test, and once as a separate JVM to check the exit status and error text for an
 * unreadable file.
 */
package cohen.app;

import static cohen.local.BlastPTest.entry;
import static org.junit.Assert.*;

import cohen.mol.ProteinSet;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Scanner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The program's command line. */
public class Pred2aryTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  static String resource(String name) throws Exception {
    return new File(Pred2aryTest.class.getResource(name).toURI()).getPath();
  }

  /** What the program prints for args; checks it predicted a state for each of residues. */
  static String run(int residues, String... args) {
    // The real System.out is kept so the finally block can restore it even when main throws;
    // otherwise later tests would print into a dead buffer.
    PrintStream stdout = System.out;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    System.setOut(new PrintStream(bytes, true));
    try {
      Pred2ary.main(args);
    } finally {
      System.setOut(stdout);
    }
    String out = bytes.toString();
    assertTrue(out, out.contains("Structural class predictions:"));
    // A line counts as one residue's prediction when it is an optional indent, a number, a capital
    // letter, any one character, H, E or '-', and a percentage, as in "  12 K C H 87.5%".
    int predicted = 0;
    for (String line : out.split("\n"))
      if (line.matches("\\s*\\d+ [A-Z] . [HE-] [0-9.]+%.*")) predicted++;
    // Equality, not just a non-zero count, so missing or duplicated residue lines fail; the full
    // output is the failure message.
    assertEquals(out, residues, predicted);
    return out;
  }

  @Test public void printsReportAndPerResiduePrediction() throws Exception {
    run(76, "-small", resource("ubiquitin.fasta"));
  }

  @Test public void psiblastOptionAsksTheServerOfTheSetting() throws Exception {
    Process server = new ProcessBuilder("python3", "stubs/blast_server.py", "0")
      .redirectError(ProcessBuilder.Redirect.INHERIT).start();
    try {
      String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
      System.setProperty("cohen.ncbi.url", line.substring(line.indexOf("http://")));
      ProteinSet query = new ProteinSet();
      query.add(entry("FLAV_ANASO"));
      String file = new File(tmp.getRoot(), "flavodoxin.fasta").getPath();
      query.write(file);
      String out = run(query.protein(0).residues(), "-small", "-psiblast", file);
      assertTrue(out, out.contains("PSI-BLAST converged!"));
    } finally {
      // Cleared and stopped in finally, so no later test reaches a dead server through a left-over
      // setting.
      System.clearProperty("cohen.ncbi.url");
      server.destroy();
    }
  }

  @Test public void unreadableFileFailsWithStatusOne() throws Exception {
    // A separate JVM with this test's class path, so the status comes from waitFor.
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                                   System.getProperty("java.class.path"),
                                   "Pred2ary", "-small", "no-such-file.fasta").start();
    // The "\A" delimiter makes next() return the whole error stream as one token.
    String err = new Scanner(p.getErrorStream()).useDelimiter("\\A").next();
    assertEquals(1, p.waitFor());
    assertTrue(err, err.contains("can't read no-such-file.fasta"));
  }
}
