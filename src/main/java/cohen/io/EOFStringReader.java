package cohen.io;

import java.io.IOException;
import java.io.StringReader;

/** 
 * A StringReader that tells you when you ran off the
 * end of the string.
 */
public class EOFStringReader extends StringReader {
    /**
     * Set when a read returns -1. Only reset clears it.
     */
    public boolean EOF = false;
    
    public EOFStringReader(String s) {
	super(s);
    }

    public int read() throws IOException {
	int read = super.read();
	if (read == -1) EOF = true;
	return read;
    }

    public int read(char[] cbuf, int off, int len) throws IOException {
	int read = super.read(cbuf, off, len);
	if (read == -1) EOF = true;
	return read;
    }

    public void reset() throws IOException {
	EOF = false;
	super.reset();
    }

    /**
     * Stays true after the last character is consumed, until a read has actually returned -1.
     */
    public boolean ready() {
	if (EOF == true) return false;
	else return true;
    }
}
