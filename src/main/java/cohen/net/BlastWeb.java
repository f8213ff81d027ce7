package cohen.net;

import cohen.io.EOFStringReader;
import cohen.io.Printf;
import cohen.mol.Monomer;
import cohen.mol.ProfRes;
import cohen.mol.Profile;
import cohen.mol.Protein;
import cohen.mol.lib.BlastAdapter;
import cohen.util.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

/** An interface for BLAST searches conducted through a
CGI interface.  This user should be careful about the volume of requests they make,
since extravagant use of a server, particularly by automated programs, is
planned out by the site managers.  Most sites discourage, or even ban, individuals
who put unreasonable strains on their server.  You have been warned. */

public class BlastWeb extends BlastAdapter {
  private String baseURL;

  /** Empty constructor.  Before executing any of the blast methods,
      a query must be supplied, with either setQuery or the constructor. */
  public BlastWeb() {
  }

  /** A query is created with the supplied sequence.
      @param sequence is an amino acid sequence representing the query.  */
  public BlastWeb(String sequence) {
    setQuery(sequence);
  }

  /** A query is created with a sequence describing the supplied protein.
      @param p is a protein to be labeled the query. */
  public BlastWeb(Protein p) {
    setQuery(p);
  }

  /** Gets the base url of the CGI interface which will be contacted. */
  public String getBaseURL() {
    // This is unchecked, so the blast methods pass it to the caller instead of turning it into a
    // null result.
    if (baseURL == null) {
      throw new IllegalArgumentException("setBaseURL needs to be run to set a site.");
    }
    return baseURL;
  }

  /** Sets the base url of the CGI interface which will be contacted. */
  public void setBaseURL(String url) {
    if (url == null) {
      baseURL = null;
    } else {
      baseURL = new String(url);
    }
  }

  /** Contact the server the first time for this BLAST search.
      @param pout is an optional place to send output describing the progress of this search. */
  public String blastGetInitial(Printf pout) {
    String result = null;

    // With no query or no sequence, null is returned and the server is never contacted.
    if (query == null) return result;
    String seq = query.sequence();
    if (seq == null) return result;

    try {
    if (pout != null){
      pout.printf("Contacting BLAST server.\n");
      pout.flush();
    }

    // The base URL must end with '/' because the CGI path is concatenated without a separator.
    URL url = new URL(getBaseURL() + "blast/blast.cgi");

    URLConnection con = url.openConnection();
    con.setDoOutput(true);
    con.setUseCaches(false);

    String parms =
    "ADV_LAB=++"+
    "&PROGRAM=blastp"+
    "&DATALIB=nr"+
    "&FILTER=L"+
    "&INPUT_TYPE=Sequence+in+FASTA+format"+
    "&SEQUENCE=" + URLEncoder.encode(seq) +
    "&ALIGNMENT_VIEW=0"+ //(optional)
    "&DESCRIPTIONS=100"+ //descriptions
    "&ALIGNMENTS=50"+ //max results to return
    "&PATH="
    ;

    // The parameters go out as the request body; closing the writer completes the request before
    // the response is read.
    PrintWriter out = new PrintWriter(con.getOutputStream());
    out.println(parms);
    out.close();

    if (pout != null){
      pout.printf("Waiting for response from server.\n");
      pout.flush();
    }
    BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
    String line;

    // The whole page is kept, with one newline per line, so it can be rescanned for the RID and
    // the wait estimate.
    result = "";
    try {
      while ((line = in.readLine()) != null) {
        result = result + line + "\n";
      }
    } finally {
      in.close();
    }
    } catch (IOException ioe) {result = null;};

    return result;
  }

  /** Continue contacting the server for results for this BLAST search, until the search
      has been completed.
      @param pout is an optional place to send output describing the progress of this search. */
  public String blastGetResult(Printf pout) {
    String result = null;
    // The search is first submitted, then polled until a response shows neither an RID nor an
    // in-progress notice; there is no limit on the number of polls.
    result = blastGetInitial(pout);
    if (result == null) {
      return result;
    }
    try {

      boolean run=false; // when true, search is not complete
      String rid = null;
      int waitTime = 0;

    do {
      // This is reset on each pass, so the loop continues only while the latest response still
      // asks for waiting.
      run = false;
      //go through and look for waiting notes and rid's
      BufferedReader tempIn = new BufferedReader(new EOFStringReader(result));
      while (tempIn.ready()) { //goes through the lines
        String ln = tempIn.readLine();
        if (ln == null) ln = "";
        if (ln.indexOf("NAME=\"RID\"") != -1){//check for rid
          int equalsIndex = ln.indexOf("VALUE=");
          int quoteBeginIndex = ln.indexOf('\"', equalsIndex+1);
          int quoteEndIndex = ln.indexOf('\"', quoteBeginIndex+1);
          // All three positions must be found and in order; otherwise the line is ignored.
          if ((equalsIndex > 0) &&
              (quoteBeginIndex > 0) &&
              (quoteEndIndex > quoteBeginIndex)) {
            run=true; //not complete
            rid = ln.substring(quoteBeginIndex+1, quoteEndIndex);
            // If the page gives no estimate, the wait is 5 seconds.
            int secondsWait = 5;
            int minutesWait = 0;
            //got an rid, then parse value for approx time to leave the server alone
            if (ln.indexOf("The results are expected") > 0){
              //received the estimate for when results will be back
              int nSB = ln.indexOf(" <B> ");
              if (nSB > 0) {
                // Minutes follow " <B> " (5 characters) and seconds follow " min <B> " (9
                // characters).
                minutesWait = StringUtil.atoi(ln, nSB+5);
                int nMinB = ln.indexOf(" min <B> ", nSB);
                if (nMinB > 0) {
                  secondsWait = StringUtil.atoi(ln, nMinB+9);
                }
              }
            }
            // For example, 2 minutes and 30 seconds gives 150 seconds of sleep.
            waitTime = 60*minutesWait + secondsWait;
            if (pout != null){
              pout.printf("Waiting " + minutesWait +
              " minutes " + secondsWait + " seconds.\n");
              pout.flush();
            }
          }
        }else{
          // An in-progress page without an RID line leaves rid as found in an earlier response.
          if (ln.indexOf("now is in progress") != -1){
            //search as yet incomplete
            run = true;
            waitTime = 10;
            if (pout != null){
              pout.printf("Waiting 10 seconds.\n");
              pout.flush();
            }
          }
        }
      } //while lines to be read
      if (run) {
        //take a break
        try {
          // The wait is in seconds, hence the factor of 1000; an interruption only shortens the
          // wait.
          Thread.sleep(1000*waitTime);
        } catch (InterruptedException ie) {};

        if (pout != null){
          pout.printf("Contacting BLAST server.\n");
          pout.flush();
        }

        //contact server again
        URL url = new URL(getBaseURL() + "blast/blast.cgi");
        URLConnection con = url.openConnection();
        con.setDoOutput(true);
        con.setUseCaches(false);
        // Follow-up requests send only the RID and display options, not the sequence.
        String parms = "RID=" + rid + //if rid entry is hidden, needs to be added
        "&ALIGNMENT_VIEW=0"+ //(optional)
        "&DESCRIPTIONS=100"+ //descriptions
        "&ALIGNMENTS=50"; //max results to return

        PrintWriter out = new
        PrintWriter(con.getOutputStream());

        out.println(parms);
        out.close();

        if (pout != null){
          pout.printf("Waiting for response from server.\n");
          pout.flush();
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
        String line;

        result = "";
        line = "";
        try {
          while ((line = in.readLine()) != null) {
            result = result + line + "\n";
          }
        } finally {
          in.close();
        }
      }
    } while (run); //until search is complete
    } catch (IOException ioe) {result=null;};
    return result;
  }


  /**  This is the method which operates the BLAST search.  Before calling this method,
    a query should be set, either by using one of the constructors or setQuery. */
  public String blastRaw(Printf pout){
      return blastGetResult(pout);
    }

    /**
     * The BLAST result is turned into a profile aligned to the query, and the query's gaps are
     * stripped. Returns null if the search or the reading fails.
     */
    public Profile blastAll(Printf pout){
      String result = blastRaw(pout);
      if (result == null){
        return null;
      }
      BufferedReader bufr = new BufferedReader(new EOFStringReader(result));
      Profile p = new Profile();
      try {
        p.readBLAST(bufr, null);
        bufr.close();
        p.quickAlign(query);
        // Padding to the query length gives every query index a monomer to compare.
        p.pad(query.residues());
        //fill gaps and unknown residues of the profile from the query
        for (int i=0; i<query.residues(); i++){
          Monomer q = query.AA(i);
          ProfRes m = (ProfRes) p.monomer(i);
          if (m.type != q.type) {
            // Gaps and X positions take the query residue; other mismatches are only reported and
            // kept.
            if (m.isGap() || m.type == 'X') {
              m.seq[0] = m.type = q.type;
            } else {
              System.out.println("residue mismatch:  query " + q.n + " = " +
              q.type + ", blast result = " + m.type);
            }
          }
        } //for each position in query
        // Both are stripped only after the per-position comparison, so their indices still matched
        // during it.
        query.stripGaps();
        p.stripGaps();

        if (query.name != null){
          p.name = new String(query.name);
          p.seqName[0] = new String(query.name);
        }else{
          p.name = null;
          p.seqName[0] = null;
        }


      }catch (IOException e){
        p = null;
      }
      return p;
    }
}
