/*
 * Runs an iterative PSI-BLAST search by posting HTML forms to the psiblast.cgi endpoint under the
 * base URL and returning the server's last page as text. blastRaw clamps the iteration count and
 * calls blastStepN, which recurses down to blastInitial for the first search and then, on the way
 * back up, posts one further iteration per level. Each iteration is built from the previous page:
 * it resends the checked GI values, the hidden PSI matrix and Karlin K fields, and the same query
 * sequence. The converged flag and pbm are state shared across these calls: a page reporting
 * convergence stops all later posts, and each parsed matrix updates pbm. A query and a base URL
 * must be set first, or getBaseURL throws.
 */
package cohen.net;

import cohen.io.EOFStringReader;
import cohen.io.Printf;
import cohen.mol.Protein;
import cohen.mol.lib.PSIBlast;
import cohen.mol.lib.PSIBlastMatrices;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class PSIBlastWeb extends BlastWeb implements PSIBlast {

  /**
   * Clamped by blastRaw to the range 0 to 8 and written back, so 12 becomes 8 and -1 becomes 0.
   */
  public int iterations = 8;

  /**
   * Cleared by blastInitial and blastRaw, and set by blastStepN when a page contains "Converged
   * !!!".
   */
  private boolean converged = false;
  /**
   * Captured in blastInitial and resent in every later iteration.
   */
  private String querySequence;

  /**
   * Null until blastInitial runs with a query whose sequence is not null.
   */
  private PSIBlastMatrices pbm;

  public PSIBlastWeb() {
  }

  public PSIBlastWeb(Protein p) {
    setQuery(p);
  }

  public PSIBlastWeb(String sequence) {
    setQuery(sequence);
  }

  /**
   * Returns null when there is no query or sequence, or on an IOException; otherwise it returns
   * the whole response with each line ending in "\n". A fresh pbm is built here, so matrices from
   * an earlier run are not kept.
   */
  public String blastInitial(Printf pout) {
    String result = null;
    converged = false;
    if (query == null) return result;

    querySequence = query.sequence();
    if (querySequence == null) return result;

    pbm = new PSIBlastMatrices(querySequence);

    try {
      if (pout != null){
        pout.printf("Iteration 0:  contacting server.\n");
        pout.flush();
      }
      URL url = new URL(getBaseURL() + "blast/psiblast.cgi");

      URLConnection con = url.openConnection();
      con.setDoInput(true);
      // Output must be enabled to send the form as the request body.
      con.setDoOutput(true);
      con.setUseCaches(false);

      String parms =
      "PROGRAM=blastp"+
      "&DATALIB=nr"+
      "&GAPPED_ALIGNMENT=is_set"+
      "&INPUT_TYPE=Sequence+in+FASTA+format"+
      "&SEQUENCE=" + URLEncoder.encode(querySequence) +
      "&EXPECT=10"+
      "&FILTER=L"+
      "&ALIGNMENT_VIEW=0"+
      "&DESCRIPTIONS=500"+ //descriptions
      "&ALIGNMENTS=500"+ //max results to return
      "&E_THRESH=0.001"+
      "&MAT_PARAM=BLOSUM62%09+11%09+1"+
      "&OTHER_ADVANCED="
      ;

      PrintWriter out = new PrintWriter(con.getOutputStream());
      out.println(parms);
      out.close();

      if (pout != null){
        pout.printf("Iteration 0:  waiting for response from server.\n");
        pout.flush();
      }

      BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
      String line;

      result = "";
      try {
        while ((line = in.readLine()) != null) {
          result = result + line + "\n";
        }
      } finally {
        in.close();
      }
    } catch (IOException ioe) {ioe.printStackTrace(); result = null;};

    return result;
  }

  public String blastRaw(Printf pout){
    converged = false;
    if (iterations < 0) iterations = 0;
    else if (iterations > 8) iterations = 8;
    // With iterations at 2, the initial search runs, then posts with STEP_NUMBER 1, 2 and 3
    // follow.
    return blastStepN(iterations, pout);
  }

  /**
   * numI must be at least 0, since only 0 ends the recursion. A null result at any level is passed
   * straight up, so a failure at any step makes the final result null.
   */
  public String blastStepN(int numI, Printf pout){
    String tempRes = null;

    if (numI == 0) {
      tempRes = blastInitial(pout);
    } else {
      tempRes = blastStepN(numI-1, pout);
    }

    //now we have a result from the previous recursive step
    //but make sure the previous step wasn't the convergence
    //one, or that there was a problem in the previous step, or there were no chances
    //for a one step search during initial (all identity matrix, no results, etc)

    if ((converged)||(tempRes==null)) return tempRes; //bail out if so.

    String parms = "E_THRESH=0.001" +
    "&STEP_NUMBER=" + (numI+1) +
    "&NEXT_I=Run+PSI-Blast+iteration+"+(numI+1);

    String psiMatrix = null;
    String karlinK = null;

    try {
      BufferedReader tempIn = new BufferedReader(new EOFStringReader(tempRes));
      while (tempIn.ready()) { //goes through the lines
        String ln = tempIn.readLine();
        if (ln == null) ln = "";

        // Scanning continues after convergence, so the page's matrix still reaches pbm before the
        // early return below.
        if (ln.indexOf("Converged !!!") != -1) {
          converged = true;
          if (pout != null){
            pout.printf("PSI-BLAST converged!\n");
            pout.flush();
          }
          continue;
        }

        //test for MAX_ENTRY
        //<INPUT TYPE="checkbox" NAME="checked_GI" VALUE="25013044" CHECKED> <A HREF="/Entrez/m.fcgi?DB=protein&Cmd=Link&Form=DocSum&MaxEntry=1&Id=25013044">correspondence</A>

        //if "CHECKED present, then read it's value and put it back in.
        //This is an undocumented side-effect, but it works!
        if ((ln.indexOf("<INPUT TYPE=\"checkbox\" NAME=\"checked_GI\" VALUE=") != -1) &&
        (ln.indexOf("CHECKED") != -1)) {
          // Both valid+7 and valid+1+6 point just past VALUE=" and the value runs up to the next
          // quote. An empty value is skipped, and each kept value is sent as both checked_GI and
          // good_GI.
          int valid = ln.indexOf("VALUE=\"");
          if (valid > 0) {
            int lastIndex = ln.indexOf('\"', valid+7);
            if (lastIndex > (valid+1+6)) {
              String value =
              ln.substring(valid+1+6, lastIndex);
              parms = parms + "&checked_GI=" + value + "&good_GI=" + value;
            }
          }
          continue;
        }

        // The field must start the line and match this exact spacing. valid+9 is the position just
        // past VALUE = " and later matches overwrite earlier ones, so the last matrix on the page
        // wins.
        if (ln.indexOf("<INPUT TYPE=\"hidden\" NAME= \"PSI_MATRIX\" VALUE = ") == 0){
          int valid = ln.indexOf("VALUE = \"");
          if (valid > 0) {
            int lastIndex = ln.indexOf('\"', valid+9);
            if (lastIndex > (valid+1+8)) {
              psiMatrix = ln.substring(valid+1+8, lastIndex);
              pbm.stringToScores(psiMatrix);
            }
          }
          continue;
        }

        if (ln.indexOf("<INPUT TYPE=\"hidden\" NAME= \"PSI_KARLIN_K\" VALUE = ") == 0){
          int valid = ln.indexOf("VALUE = \"");
          if (valid > 0) {
            int lastIndex = ln.indexOf('\"', valid+9);
            if (lastIndex > (valid+1+8)) {
              // Only sent back to the server; pbm does not use it.
              karlinK = ln.substring(valid+1+8, lastIndex);
            }
          }
          continue;
        }
      }
      tempIn.close();
    } catch(IOException e){
      System.out.println("PSI-BLAST may have failed!");
      // A read failure returns the previous page without posting another iteration.
      return tempRes; //bail out and return what you got
    }

  if (converged) return tempRes; //no reason to repeat

  //add sequence and such
  parms = parms + "&PROGRAM=blastp"+
  "&DATALIB=nr"+
  "&GAPPED_ALIGNMENT=is_set"+
  "&INPUT_TYPE=Sequence+in+FASTA+format"+
  "&SEQUENCE=" + URLEncoder.encode(querySequence)+
  "&EXPECT=10"+
  "&FILTER=L"+
  "&ALIGNMENT_VIEW=0"+
  "&DESCRIPTIONS=500"+ //descriptions
  "&ALIGNMENTS=500"+ //max results to return
  "&MAT_PARAM=BLOSUM62%09+11%09+1"+
  "&OTHER_ADVANCED=%0A";

  if (psiMatrix != null) parms =  parms + "&PSI_MATRIX=" + psiMatrix;
  if (karlinK != null) parms = parms + "&PSI_KARLIN_K=" + karlinK;

  String result = null;
  try {
    if (pout != null){
      pout.printf("Iteration %d:  contacting server.\n", numI+1);
      pout.flush();
    }
    // The path carries numI, so the post for iteration 1 goes to ".../step0".
    URL url = new URL(getBaseURL() + "blast/psiblast.cgi/step" + numI);
    URLConnection con = url.openConnection();
    con.setDoOutput(true);
    con.setDoInput(true);
    con.setUseCaches(false);

    PrintWriter out = new
    PrintWriter(con.getOutputStream());

    out.println(parms);
    out.close();

    if (pout != null) {
      pout.printf("Iteration %d:  waiting for response from server.\n",
      numI+1);
      pout.flush();
    }

    BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
    String line;
    result = "";

    try {
      while ((line = in.readLine()) != null) {
        result = result + line + "\n";
      }
    } finally {
      in.close();
    }
  } catch (IOException ioe) {System.out.println(ioe.getMessage()); ioe.printStackTrace(); result=null;};
  return result;

}

/**
 * Holds the matrices from the most recent run, updated with each PSI matrix parsed; null before
 * blastInitial.
 */
public PSIBlastMatrices getPSIBlastMatrices(){
  return pbm;
}
}
