/*
 * Runs the external blastall program on one query protein and turns its output into a Profile
 * lined up residue by residue with the query. The query goes out as a temporary FASTA file, the
 * command line comes from arguments(), which subclasses override, and the output file is read back
 * through Profile.readBLAST.
 */
package cohen.local;

import cohen.IO;
import cohen.io.Printf;
import cohen.mol.Monomer;
import cohen.mol.PolymerSet;
import cohen.mol.ProfRes;
import cohen.mol.Profile;
import cohen.mol.Protein;
import cohen.mol.ProteinSet;
import cohen.util.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;

public class BlastP extends BlastPAdapter {

 public String databases="nr"; 
 public boolean filter=true;
 public double e=10;

 public BlastP() {}
 public BlastP(Protein s) {setQuery(s);}
 public BlastP(String sequence) {setQuery(sequence);}

 /**
  * With the defaults this gives "-d nr -e 10.0 -F T"; blastAll appends the input and output file
  * options.
  */
 protected String arguments()
   {
    StringBuffer b=new StringBuffer();
    b.append("-d ");b.append(databases);
    b.append(" -e ");b.append(String.valueOf(e));
    b.append(" -F ");b.append(filter?"T":"F");
    return new String(b);
   }

 public Profile blastAll(Printf pf)
  {
   if(query==null)throw new IllegalArgumentException("Set query protein first.");
   String fastaf=StringUtil.tmpnam(),outf=StringUtil.tmpnam();
   Profile prof=null;
   try
    {
     PolymerSet fs=new ProteinSet();
     fs.add(query);
     fs.writeFasta(fastaf);
     run(arguments()+" -i "+fastaf+" -o "+outf);
     BufferedReader br=IO.openReader(outf);
     prof=new Profile();
     prof.readBLAST(br,null);
     br.close();
    }
   catch (IOException e)
    {
     System.out.println("IO exception:  "+e.getMessage());
     prof=null;
    }
   // Temporary files are removed whether or not the run or the parse failed; error.log is deleted
   // from the working directory.
   new File(fastaf).delete(); new File(outf).delete(); new File("error.log").delete();
   if(prof==null||prof.residues()==0) return null;
   else
    {
     prof.quickAlign(query);
     prof.pad(query.residues());
     // After padding to the query length, a gap or X in the profile takes the query's residue
     // type, and any other mismatch is only printed.
     for (int i=0;i<query.residues();i++)
       {
        Monomer qa=query.AA(i);
        ProfRes pr=(ProfRes)prof.monomer(i);
        if(pr.type!=qa.type)
          if(pr.isGap()||pr.type=='X')  {pr.type=qa.type;pr.seq[0]=qa.type;}
          else System.out.println("residue mismatch:  query "+qa.n+" = "+qa.type+", blast result = "+pr.type);
       }
     query.stripGaps();
     prof.stripGaps();
     return prof;
   }
  }

 public String programName() {return "blastall -p blastp";}


}
