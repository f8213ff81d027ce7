package cohen.local;

/** <img src="doc-files/access.png">
The <i>access</i> program takes a pdb file as input.<br>
<tt>% access file.pdb</tt><br>
The file "file.asa" will appear and it'll be in Cohen format.

**/


public class Access extends Program
{

    /**
     * Command name; exists() looks only for its first word in the PATH.
     */
    public final String programName() { return "access"; }

}
