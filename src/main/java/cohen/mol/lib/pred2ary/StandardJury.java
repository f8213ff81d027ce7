/*
 * Opens a jury's network set as a gzip-compressed resource looked up relative to the runtime
 * class, and checks a companion ".ok" resource to tell whether the set is present.
 */
package cohen.mol.lib.pred2ary;

import cohen.util.StringUtil;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public class StandardJury extends Jury {
  public StandardJury(String networkFile) {
    super(networkFile);
  }

  public boolean exists() {
    // Only the marker resource is probed, for example "small.bin" becomes "small.ok"; the stream
    // is closed at once and close errors are ignored.
    String file = StringUtil.replace(getName(), ".bin", ".ok");
    InputStream is = null;
    is = getClass().getResourceAsStream(file);
    if (is == null) {
      return false;
    } else {
      try {
        is.close();
      } catch(IOException e) {
      };
    }
    return true;
  }

  public DataInputStream getBinaryData() throws IOException{
    InputStream is = getClass().getResourceAsStream(fileName);
    if (is == null) {
      throw new IOException("Network set '"+fileName+"' not found.");
    }
    // The caller owns the returned stream and must close it.
    DataInputStream dis = new DataInputStream(new BufferedInputStream(new GZIPInputStream(is)));
    if (dis == null) {
      throw new IOException("Error opening network set.");
    }

    return dis;
  }
}
