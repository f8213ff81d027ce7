package cohen.net;

import cohen.mol.Protein;

/** Interface to Blast-P through the NCBI web site. */
public class BlastNCBI extends BlastWeb {
  /** Simple constructor. */
  public BlastNCBI() {
    // The server root can be overridden with the cohen.ncbi.url system property; it must end with
    // a slash because CGI paths are appended directly.
    setBaseURL(System.getProperty("cohen.ncbi.url", "http://www.ncbi.nlm.nih.gov/"));
  }

  /** Constructor putting query into sequence form. */
  public BlastNCBI(String sequence) {
    super(sequence);
    setBaseURL(System.getProperty("cohen.ncbi.url", "http://www.ncbi.nlm.nih.gov/"));
  }

  public BlastNCBI(Protein p) {
    super(p);
    setBaseURL(System.getProperty("cohen.ncbi.url", "http://www.ncbi.nlm.nih.gov/"));
  }
}
