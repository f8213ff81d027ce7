package cohen.local;

/**

<p>To install, download the program, read the READ_ME, and follow the guidelines as you would with any software.

**/


public class VarTom extends Program
{

 /**
  * Command name; exists() checks it against the PATH.
  */
 public final String programName() { return "VarTom"; }

}
