package cohen.local;

import cohen.IO;

import java.io.File;
import java.io.IOException;

public abstract class Program
{
  public abstract String programName();

  /**
   * Only the first word is looked up, so names with flags like "blastall -p blastp" work.
   */
  public boolean exists() {return IO.inPath(programName().split(" ")[0]);}

  public void clean(String s) {/*clean temporary files, if any*/}

  /**
   * Blocks until exit; IO errors are swallowed, so callers see failure only as missing output
   * files.
   */
  public void run(String args)
  {
   Process p=null;
   try
    {
     String x=programName();
     if(args!=null) x+=(" "+args);
     // nothing reads its output: send it to /dev/null, lest a full pipe stop the program
     p=new ProcessBuilder("sh", "-c", x).redirectErrorStream(true).redirectOutput(new File("/dev/null")).start();
     p.waitFor();
     p=null;
    }
   catch (InterruptedException e)
   {
    if(p!=null) p.destroy();
    // Kills the child and keeps the interrupt status for the caller.
    Thread.currentThread().interrupt();
   }
   catch (IOException e)
    {
     if(p!=null) p.destroy();
    }
  }

 public Process runBackground(String args) throws IOException
   { 
    // starts the program with its arguments in the background
    // best to suppress output
    Runtime r=Runtime.getRuntime();
    Process p;
    if(args!=null)
      p=r.exec(new String[] {"sh", "-c", programName()+" "+args+" >/dev/null"});
    else p=r.exec(new String[] {"sh", "-c", programName()+" >/dev/null"});
    return p;
   }
 
 /**
  * The redirect works only because run hands the whole line to sh -c.
  */
 public void runSilent(String args)
 {
  if(args==null) run(" >/dev/null");
  else run(args+" >/dev/null");
 }

}
