package cohen.net;

import cohen.mol.Protein;

/** Interface to PSI-Blast through the NCBI web site. */
public class PSIBlastNCBI extends PSIBlastWeb {
  /** Simple constructor. */
  public PSIBlastNCBI() {
    // Same default as BlastNCBI and overridable through the cohen.ncbi.url system property; paths
    // are appended to it directly.
    setBaseURL(System.getProperty("cohen.ncbi.url", "http://www.ncbi.nlm.nih.gov/"));
  }

  /** Constructor putting query into Protein form. */
  public PSIBlastNCBI(Protein p) {
    super(p);
    setBaseURL(System.getProperty("cohen.ncbi.url", "http://www.ncbi.nlm.nih.gov/"));
  }

  /** Constructor putting query into sequence form. */
  public PSIBlastNCBI(String sequence) {
    super(sequence);
    setBaseURL(System.getProperty("cohen.ncbi.url", "http://www.ncbi.nlm.nih.gov/"));
  }
}
