/*
 * Starts a local Python server and points cohen.ncbi.url at the address it prints. It then runs a
 * BLAST search and a PSI-BLAST profile search for one entry, checking the log10 E-values of known
 * hits and the row count of the position matrix.
 */
package cohen.net;

import static cohen.local.BlastPTest.entry;
import static cohen.local.BlastPTest.log10E;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cohen.mol.Profile;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import org.junit.Test;

/** The NCBI web BLAST through the stand-in server stubs/blast_server.py on a free local port. */
public class BlastNCBITest {

  @Test
  public void blastAndPsiBlastThroughTheLocalServer() throws Exception {
    Process server = new ProcessBuilder("python3", "stubs/blast_server.py", "0")
      .redirectError(ProcessBuilder.Redirect.INHERIT).start();
    try {
      String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
      System.setProperty("cohen.ncbi.url", line.substring(line.indexOf("http://")));

      Profile p = new Profile(entry("FLAV_ANASO"));
      p.blast(null); // BlastNCBI by default
      assertTrue(log10E(p, "FLAV_SYNE7") < -50);

      PSIBlastNCBI psi = new PSIBlastNCBI(entry("FLAV_ANASO"));
      Profile pp = psi.blastProfile(null);
      assertTrue(log10E(pp, "FLAV_MEGEL") < -20);
      assertEquals(170, psi.getPSIBlastMatrices().posMatrix.data.length);
    } finally {
      // The property is cleared and the server stopped even when an assertion fails.
      System.clearProperty("cohen.ncbi.url");
      server.destroy();
    }
  }
}
