package cohen.local;

import cohen.IO;
import cohen.io.Printf;
import cohen.util.db.PDBInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;

/** The local copy of the PDB: the directory named by the setting
    <code>cohen.pdb.dir</code> (default: the current directory), holding
    files <code>code.pdb</code> or <code>pdbcode.ent</code>, each maybe gzipped.
**/
public class PDB
{
 /** Path of the PDB file for id (its first 4 characters are the PDB
     code), or null when there is none. */
 public static String findPDBName(String id, Printf msg)
  {
   // The code is the first 4 characters in lower case; a shorter id is used whole, so "il2" looks
   // for il2.pdb.
   String code = id.substring(0, Math.min(4, id.length())).toLowerCase();
   String dir = System.getProperty("cohen.pdb.dir", ".");
   String[] names = { code + ".pdb", "pdb" + code + ".ent" };
   // Tries code.pdb, code.pdb.gz, pdbcode.ent and then pdbcode.ent.gz, and returns the first that
   // exists.
   for (int i = 0; i < names.length; i++)
     for (int gz = 0; gz < 2; gz++)
      {
       File f = new File(dir, names[i] + (gz == 1 ? ".gz" : ""));
       if (f.isFile()) return f.getPath();
      }
   if (msg != null)
    {
     // A failed message write is ignored, because the null return already reports the missing
     // file.
     try { msg.printf("PDB file for %s not found in " + dir + "\n", code); }
     catch (IOException e) {}
    }
   return null;
  }

 /** Header data (code, compound, title, source) of the PDB file for
     name, or null when there is no file. */
 public static PDBInfo getInfo(String name, Printf msg) throws IOException
  {
   String file = findPDBName(name, msg);
   if (file == null) return null;
   PDBInfo inf = new PDBInfo();
   inf.code = name.substring(0, Math.min(4, name.length())).toLowerCase();
   BufferedReader br = IO.openReader(file);
   try
    {
     // Header records come before the coordinates, so reading stops at the first ATOM line.
     for (String l = br.readLine(); l != null; l = br.readLine())
      {
       // Only columns 11-72 are text; columns 73-80 are left out, so a line padded to 72 with
       // "2HHB   4" after it gives just the header text.
       String text = l.length() > 10 ? l.substring(10, Math.min(72, l.length())).trim() : "";
       if (l.startsWith("COMPND")) inf.addCompound(text);
       else if (l.startsWith("TITLE")) inf.addTitle(text);
       else if (l.startsWith("SOURCE")) inf.addSource(text);
       else if (l.startsWith("ATOM")) break;
      }
    }
   finally
    {
     br.close();
    }
   return inf;
  }
}
