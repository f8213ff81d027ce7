/*
 * Opens files and classpath resources as buffered character readers or byte streams, unzipping
 * gzip data on the way. A name ending in ".gz" is always unzipped. Any other name is tried as
 * given first, and if it is not found, the same name with ".gz" appended is opened and unzipped.
 * Resource names are looked up relative to the runtime class of a qualifier object. inPath
 * separately checks the directories listed in PATH for a file.
 */
package cohen;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;
import java.util.zip.GZIPInputStream;

public final class IO {

    /**
     * Returns true at the first PATH directory holding a readable file with this name. It tests
     * readability, not whether the file can be executed.
     */
    public static final boolean inPath(String command) {
	String pathsep = System.getProperty("path.separator");
	String pathlist = System.getenv("PATH");
	for (StringTokenizer toks = new StringTokenizer(pathlist, pathsep);
	     toks.hasMoreElements();) {
	    String path = toks.nextToken();
	    File f = new File(path, command);
	    if (f.canRead()) return true;
	}
	return false;
    }

    /** A <code>GZIPInputStream</code> on <code>in</code>; <code>in</code> is closed if it holds no gzip data. */
    private static GZIPInputStream gunzip(InputStream in) throws IOException {
	try {
	    return new GZIPInputStream(in);
	} catch (IOException ex) {
	    // The caller never gets this stream when construction fails, so it is closed here to
	    // release the underlying file.
	    in.close();
	    throw ex;
	}
    }

    public static final BufferedReader openReader(String filename)
	throws IOException {
	BufferedReader ret = null;
	// An explicit ".gz" name gets no plain-file fallback.
	if (filename.endsWith(".gz")) 
	    ret = new BufferedReader
		(new InputStreamReader
		    (gunzip
			(new FileInputStream(filename))));
	else try {
	    return new BufferedReader(new FileReader(filename));
	} catch (FileNotFoundException ex) {
	    // For example, a missing "data.txt" is retried as "data.txt.gz". If that is also missing,
	    // its FileNotFoundException reaches the caller.
	    ret = new BufferedReader
		(new InputStreamReader
		    (gunzip
			(new FileInputStream
			    (filename + ".gz"))));
	}
	
	return ret;
    }

    /**
     * Uses the same lookup as openReader but returns bytes instead of characters.
     */
    public static final BufferedInputStream openStream(String filename)
	throws IOException {
	BufferedInputStream ret = null;
	if (filename.endsWith(".gz")) ret = new BufferedInputStream
				          (gunzip
					      (new FileInputStream
						  (filename)));
	else try {
	    return new BufferedInputStream
		(new FileInputStream(filename));
	} catch (FileNotFoundException ex) {
	    ret = new BufferedInputStream
		(gunzip
		    (new FileInputStream
			(filename + ".gz")));
	}
	
	return ret;
    }

    public static final BufferedInputStream openStreamResource
	(String filename, Object qualifier)
	throws IOException {
	BufferedInputStream ret = null;
	InputStream input = null;
	// The qualifier must be non-null, and relative names resolve against its class's package.
	Class resource = qualifier.getClass();
	input = resource.getResourceAsStream(filename);
	if (input == null && !filename.endsWith(".gz")) {
	    filename = filename + ".gz";
	    input = resource.getResourceAsStream(filename);
	}
	// The exception names the last name tried, which is the ".gz" form when the fallback ran.
	if (input == null) throw new FileNotFoundException(filename);
	// Tests the possibly extended name, so a resource found through the fallback is unzipped.
	if (filename.endsWith(".gz")) 
	    ret = new BufferedInputStream(gunzip(input)); 
	else ret = new BufferedInputStream(input);
	return ret;
    }

    /**
     * Uses the same resource lookup as openStreamResource, decoding bytes with the platform
     * default charset.
     */
    public static final BufferedReader openReaderResource
	(String filename, Object qualifier)
	throws IOException {
	BufferedReader ret = null;
	InputStream input = null;
	Class resource = qualifier.getClass();
	input = resource.getResourceAsStream(filename);
	if (input == null && !filename.endsWith(".gz")) {
	    filename = filename + ".gz";
	    input = resource.getResourceAsStream(filename);
	}
	if (input == null) throw new FileNotFoundException(filename);
	if (filename.endsWith(".gz")) 
	    ret = new BufferedReader
		(new InputStreamReader
		    (gunzip(input)));
	else ret = new BufferedReader
		 (new InputStreamReader(input));
	
	return ret;
    }
}
