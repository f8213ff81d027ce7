package cohen.mol.lib;

import cohen.io.Printf;
import cohen.mol.Protein;
import cohen.mol.ProteinSet;

import java.io.IOException;

public interface ThreadMethod {
  /** Threads a protein.
   *
   *  @param   out           Where to send output.
   *  @param   pro           The protein to thread.
   *  @return The results of threading this protein.
   */
  public ThreadResults thread(Protein pro, Printf out) throws IOException;

  /**
   * Threads a whole ProteinSet and sends output to out, as the single-protein form does.
   */
  public ThreadResults[] thread(ProteinSet pro, Printf out) throws IOException;
}
