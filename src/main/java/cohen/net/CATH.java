package cohen.net;

import cohen.io.Printf;
import cohen.util.db.CATHInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Vector;

/** The CATH domain list (CATH List File format), read from the URL in
    the setting <code>cohen.cath.url</code>. */
public class CATH {
  public static final String DEFAULT_URL =
    "http://download.cathdb.info/cath/releases/latest-release/cath-classification-data/cath-domain-list.txt";

  /** The CATH domains whose names start with code (a 4-character PDB
      code, or 5 with the chain), or null when there are none. */
  public static CATHInfo[] getInfo(String code, Printf msg) throws IOException {
    // Only the first word counts, so "1abcA some text" is looked up as "1abcA".
    if (code != null) code = code.trim().split("\\s+")[0];   // the name's first word
    // Shorter than a PDB code: returns null without fetching the list.
    if (code == null || code.length() < 4) return null;
    String url = System.getProperty("cohen.cath.url", DEFAULT_URL);
    // The whole list is downloaded again on every call.
    BufferedReader br = new BufferedReader(new InputStreamReader(new URL(url).openStream()));
    Vector found = new Vector();
    try {
      for (String l = br.readLine(); l != null; l = br.readLine()) {
        String[] f = l.trim().split("\\s+");
        // Case-insensitive prefix match, so "1abc" finds both 1abcA01 and 1abcB00; comment lines
        // and lines with fewer than 5 fields are skipped.
        if (l.startsWith("#") || f.length < 5 || !f[0].regionMatches(true, 0, code, 0, code.length()))
          continue;
        CATHInfo inf = new CATHInfo();
        inf.domainCode = f[0];
        inf.number = f[1] + "." + f[2] + "." + f[3] + "." + f[4];
        found.addElement(inf);
      }
    } finally {
      br.close();
    }
    if (found.size() == 0) {
      if (msg != null) msg.printf("No CATH domain for %s\n", code);
      return null;
    }
    CATHInfo[] ret = new CATHInfo[found.size()];
    found.copyInto(ret);
    return ret;
  }
}
