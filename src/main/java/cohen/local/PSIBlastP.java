/*
 * Runs blastpgp through BlastP's workflow, adding iteration options and a checkpoint file whose
 * contents are loaded into PSIBlastMatrices after the search.
 */
package cohen.local;

import cohen.io.Printf;
import cohen.mol.Profile;
import cohen.mol.Protein;
import cohen.mol.lib.PSIBlast;
import cohen.mol.lib.PSIBlastMatrices;
import cohen.util.StringUtil;

import java.io.File;
import java.io.IOException;

public class PSIBlastP extends BlastP implements PSIBlast{

 public String programName() {return "blastpgp";}
 public double includeThreshold=0.001;
 public int rounds=10;

 private PSIBlastMatrices pbm;
 private String checkpointName;
 public PSIBlastMatrices getPSIBlastMatrices() {return pbm;}
 public PSIBlastP() {}
 public PSIBlastP(String sequence) {setQuery(sequence);}
 public PSIBlastP(Protein s) {setQuery(s);}

 /**
  * With the defaults this gives "-d nr -e 10.0 -h 0.001 -j 10 -C <checkpoint> -F T".
  */
 protected String arguments()
   {
    StringBuffer b=new StringBuffer();
    b.append("-d ");b.append(databases);
    b.append(" -e ");b.append(String.valueOf(e));
    b.append(" -h ");b.append(String.valueOf(includeThreshold));
    b.append(" -j ");b.append(String.valueOf(rounds));
    b.append(" -C ");b.append(checkpointName);
    b.append(" -F ");b.append(filter?"T":"F");
    return new String(b);
   }

 public Profile blastAll(Printf pf)
  {
   // The checkpoint name must be set before super.blastAll, because that call builds its command
   // line from this class's arguments().
   checkpointName=StringUtil.tmpnam();
   Profile prof=super.blastAll(pf);
   try
    {
     pbm=new PSIBlastMatrices(query);
     pbm.loadCheckpoint(checkpointName);
    }
   catch(IOException ioe) {pbm=null;}
   new File(checkpointName).delete();
   return prof;
  }

}
