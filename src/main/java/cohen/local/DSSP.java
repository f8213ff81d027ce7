package cohen.local;

/** The <i>DSSP</i> program<br>
It does many things, it's a secondary structure assignement program but other features are available.
<p>To install, go to the download page <a href="ftp://ftp.embl-heidelberg.de/pub/databases/dssp/">ftp://ftp.embl-heidelberg.de/pub/databases/dssp/</a>.

**/



public class DSSP extends Program
{

 /**
  * Command name; exists() checks its first word against the PATH.
  */
 public final String programName() { return "dssp"; }

}
