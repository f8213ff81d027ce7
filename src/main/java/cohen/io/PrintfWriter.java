package cohen.io;

import cohen.util.StringUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

/**
 * A <code>BufferedWriter</code> that also implements the <code>cohen.io.Printf</code> interface.
 */
public class PrintfWriter extends BufferedWriter implements Printf {

	/**
	 * Shared output area for StringUtil.sprintf. All printf overloads are synchronized because
	 * each one fills this single array before writing it.
	 */
	private char[] charbuffer = new char[5120];

	/**
	 *  Creates a buffered character-output stream that uses the default
	 *  character encoding.
	 *
	 *  @param  out  A File object to use as the base stream.
	 *  
	 *  @exception java.io.IOException
	 */
	public PrintfWriter(File out) throws IOException {
		// FileWriter encodes with the default charset and replaces any existing file content.
		super(new FileWriter(out));
	}

	/**
	 *  Creates a buffered character-output stream using the default
	 *  character encoding and the default buffer size.
	 *
	 *  @param  out  A FileDescriptor object to use as the base stream.
	 *  
	 *  @exception java.io.IOException
	 */
	public PrintfWriter(FileDescriptor out) throws IOException {
		// Wraps an already open descriptor, for example FileDescriptor.out for console output.
		super(new FileWriter(out));
	}

	/**
	 *  Creates an buffered character-output stream using the default
	 *  character encoding and the default buffer size.
	 *
	 *  @param  out  A FileWriter object to use as the base stream.
	 *  
	 *  @exception java.io.IOException
	 */
	public PrintfWriter(FileWriter out) throws IOException {
		// Closing this writer also closes out.
		super(out);
	}

	/**
	 *  Creates and buffered character-output stream using the default
	 *  character encoding and the default buffer size.
	 *
	 *  @param  out  An OutputStream that will be wrapped by the writer.
	 *  
	 *  @exception java.io.IOException
	 */
	public PrintfWriter(OutputStream out) throws IOException {
		// Characters are encoded to bytes for out with the default charset.
		super(new OutputStreamWriter(out));
	}

	/** Creates a <code>FileWriter</code> for the given
	 *  <code>java.lang.String</code> <i><b>file name</b></i>.
	 *  
	 *  @param  fileName String representing the file name.
	 *  
	 *  @exception java.io.IOException
	 */
	public PrintfWriter(String fileName) throws IOException {
		super(new FileWriter(fileName));
	}

	/** Creates a <code>FileWriter</code> for the given
	 *  <code>java.lang.String</code> <i><b>file name</b></i>.
	 *
	 *  @param  fileName String representing the file name.
	 *
	 *  @param append if <code>true</code>, will add to the end of
	 *  any existing file, otherwise it is cleared and written from beginning.
	 *  
	 *  @exception java.io.IOException
	 */
	public PrintfWriter(String fileName, boolean append) throws IOException {
		// When append is true, existing content is kept and new text follows it.
		super(new FileWriter(fileName, append));
	}

	/**
	 * Passes a String to StringUtil.sprintf() and writes the formatted String
	 * to the underlying output stream. Do not pass into it any format
	 * specifiers for variables.
	 *
	 * <i>For example, use "You have instructed the program." instead
	 *  of "You have instructed me to %s it." You should not pass in a format
	 *  such as "Are you %s sure to terminate program?". Use an operation like
	 * "sure = sure.toLowerCase();" to convert variable==String to lowercase.</i>
	 *
	 * @param str The formatted string, without format specifiers for variables.
	 *
	 *  @throws java.io.IOException
	 */
	public final synchronized void printf(String str) throws IOException {
		// Only the first ll chars of charbuffer belong to this call. Later slots may still hold
		// text from earlier calls.
		int ll = StringUtil.sprintf(charbuffer, str, true);
		write(charbuffer, 0, ll);
	}

	/**
	 * Passes a String to StringUtil.sprintf() and writes the formatted String
	 * to the underlying output stream. Do not pass into it any format
	 * specifiers for more than one variable, any argument beyond ignored.
	 *
	 * @param str The formatted string, containing the conversion specification for only one variable.
	 *
	 * @throws java.io.IOException
	 */
	public final synchronized void printf(String str, char field) throws IOException {
		// Formatting and writing happen under the same lock, so concurrent calls cannot overwrite
		// charbuffer between the two steps.
		int ll = StringUtil.sprintf(charbuffer, str, field, true);
		write(charbuffer, 0, ll);
	}

	/**
	 * Passes a String to StringUtil.sprintf() and writes the formatted String
	 * to the underlying output stream. Do not pass into it any format
	 * specifiers for more than one variable, any argument beyond ignored.
	 *
	 * @param str The formatted string, containing the conversion specification for only one variable.
	 *
	 * @throws java.io.IOException
	 */
	public final synchronized void printf(String str, double field) throws IOException {
		int ll = StringUtil.sprintf(charbuffer, str, field, true);
		write(charbuffer, 0, ll);
	}

	/**
	 * Passes a String to StringUtil.sprintf() and writes the formatted String
	 * to the underlying output stream. Do not pass into it any format
	 * specifiers for more than one variable, any argument beyond ignored.
	 *
	 * @param str The formatted string, containing the conversion specification for only one variable.
	 *
	 * @throws java.io.IOException
	 */
	public final synchronized void printf(String str, float field) throws IOException {
		int ll = StringUtil.sprintf(charbuffer, str, field, true);
		write(charbuffer, 0, ll);
	}

	/**
	 * Passes a String to StringUtil.sprintf() and writes the formatted String
	 * to the underlying output stream. Do not pass into it any format
	 * specifiers for more than one variable, any argument beyond ignored.
	 *
	 * @param str The formatted string, containing the conversion specification for only one variable.
	 *
	 * @throws java.io.IOException
	 */
	public final synchronized void printf(String str, int field) throws IOException {
		int ll = StringUtil.sprintf(charbuffer, str, field, true);
		write(charbuffer, 0, ll);
	}

	/**
	 * Passes a String to StringUtil.sprintf() and writes the formatted String
	 * to the underlying output stream. Do not pass into it any format
	 * specifiers for more than one variable, any argument beyond ignored.
	 *
	 * @param str The formatted string, containing the conversion specification for only one variable.
	 *
	 * @throws java.io.IOException
	 */
	public final synchronized void printf(String str, long field) throws IOException {
		int ll = StringUtil.sprintf(charbuffer, str, field, true);
		write(charbuffer, 0, ll);
	}

	/**
	 * Passes a String to StringUtil.sprintf() and writes the formatted String
	 * to the underlying output stream. Do not pass into it any format
	 * specifiers for more than one variable, any argument beyond ignored.
	 *
	 * @param str The formatted string, containing the conversion specification for only one variable.
	 *
	 * @throws java.io.IOException
	 */
	public final synchronized void printf(String str, String field) throws IOException {
		int ll = StringUtil.sprintf(charbuffer, str, field, true);
		write(charbuffer, 0, ll);
	}
}
