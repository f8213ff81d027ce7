package cohen.app;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Scanner;
import org.junit.Test;

/** The program's command line. */
public class Pred2aryTest {
  static String resource(String name) throws Exception {
    return new File(Pred2aryTest.class.getResource(name).toURI()).getPath();
  }

  @Test public void printsReportAndPerResiduePrediction() throws Exception {
    PrintStream stdout = System.out;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    System.setOut(new PrintStream(bytes, true));
    try {
      Pred2ary.main(new String[] { "-small", resource("ubiquitin.fasta") });
    } finally {
      System.setOut(stdout);
    }
    String out = bytes.toString();
    assertTrue(out, out.contains("Structural class predictions:"));
    int predicted = 0;
    for (String line : out.split("\n"))
      if (line.matches("\\s*\\d+ [A-Z] . [HE-] [0-9.]+%.*")) predicted++;
    assertEquals(out, 76, predicted);
  }

  @Test public void unreadableFileFailsWithStatusOne() throws Exception {
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                                   "Pred2ary", "-small", "no-such-file.fasta").start();
    String err = new Scanner(p.getErrorStream()).useDelimiter("\\A").next();
    assertEquals(1, p.waitFor());
    assertTrue(err, err.contains("can't read no-such-file.fasta"));
  }
}
