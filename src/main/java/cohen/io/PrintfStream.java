package cohen.io;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** A <code>BufferedOutputStream</code> that also implements the
 *  <code>cohen.io.Printf</code> interface. Not all of <code>PrintfStream</code>'s
 *  methods will properly translate / handle non-ASCII character input.
 */
public class PrintfStream extends BufferedOutputStream implements Printf {
	
	/** 
	 *  End-Of-Line string for this platform.
	 */
     public static final byte[] EOL = System.getProperty("line.separator").getBytes();
     
	/**
	 * The <code>char</code> value indicating a conversion specification,
	 * value of this constant is '%'.
	 */
     static final byte PERCENT = (byte) '%';
	
	/**
	 * The <code>char</code> value indicating a floating point precision follows,
	 * value of this constant is '.'.
	 */
     static final byte DOT = (byte) '.';
	
	/**
	 * Indicates the '0' digit.
	 */
     static final byte ZERO = (byte) '0';
	
	/**
	 * Indicates the '9' digit.
	 */
     static final byte NINE = (byte) '9';
	
	/**
	 * Indicates a left-justified field, value of this constant is '-'.
	 */
     static final byte DASH = (byte) '-';
	
	/**
	 * Pad-character, ' '.
	 */
     static final byte SPACE = (byte) ' ';
	
	/**
	 * Supposed Linux-Unix End-Of-Line, '\n'.
	 */
     static final byte LF = (byte) '\n';

	/**
	 * Scratch space for the numeric conversions. Digits are written leftward from index 5119, so
	 * the finished text always ends in the last slot. It is instance state, which is why the
	 * numeric overloads are synchronized.
	 */
	private byte[] charbuffer = new byte[5120];
	
	// scale factors for precisions 1 through 9
     private static final double[] tens = {10.0, 100.0, 1000.0, 10000.0, 100000.0, 1000000.0, 10000000.0, 100000000.0, 1000000000.0};
	/**
	 * Float counterparts of tens. Index precision - 1 gives 10 to the power precision, and
	 * precisions above 9 fall back to Math.pow.
	 */
	private static final float[] ftens = {10F, 100F, 1000F, 10000F, 100000F, 1000000F, 10000000F, 100000000F, 1000000000F};

	/**
	 * Allocates a new <code>PrintfStream</code> that writes with a 16K buffer.
	 *
	 * @param out the output stream to actually write to when this
	 *  buffer is full.
	 */
	public PrintfStream(OutputStream out) throws IOException {
		// Up to 16384 bytes are buffered before anything reaches out.
		super(out, 16384);
	}
	
	/** Creates a <code>FileOutputStream</code> for the given
	 *  <code>java.lang.String</code> <i><b>file name</b></i> and opens it for writing.
	 *  @throws java.io.IOException 
	 */
	public PrintfStream(String fileName) throws IOException {
		// Without an append flag, an existing file is truncated on open.
		super(new FileOutputStream(fileName), 16384);
	}

	/** Creates a <code>FileOutputStream</code> for the given
	 *  <code>java.lang.String</code> <i><b>file name</b></i>.
	 *
	 *  @param append if <code>true</code>, will add to the end of
	 *  any existing file, otherwise it is cleared and written from beginning.
	 * @throws java.io.IOException 
	 */
	public PrintfStream(String fileName, boolean append) throws IOException {
		super(new FileOutputStream(fileName, append), 16384);
	}

	/**
	 * Writes an EOL character to this stream.
	 * 
	 * @throws java.io.IOException
	 */
	public final void newLine() throws IOException {
		// Writes the platform separator bytes, so one call can emit more than one byte.
		write(EOL);
	}

	/**
	 * Replicates the pure-printf() portion of Printf.printf().
	 *
	 * @param str The formatted string.
	 */
	public final void printf(String str) throws IOException {
		int size = str.length();
		char ch;

		// Plain characters are copied through, and each '\n' becomes EOL.
		for (int decoder = 0; decoder < size; decoder++) {
			ch = str.charAt(decoder);
			if (ch == '%') {
				// Only "%%" produces output. A '%' followed by any other character drops both
				// characters.
				ch = str.charAt(++decoder);
				if (ch == '%')
					write(PERCENT);
			}
			else
				if (ch == '\n')
					write(EOL);
				else
					write(ch);
		}
	}

	/**
	 * Supports printing <code>char</code>s with field-width and left-justification.
	 *
	 * @param str The formatted field only supports %c's.
	 * @param field The character constant to print.
	 * 
	 * @throws java.io.IOException
	 */
	public final void printf(final String str, final char field) throws IOException {
		int size = str.length();
		char ch, cwidth;
		int padding, width, decoder;
		boolean leftjustify, widthDone;
		
		for (decoder = 0; decoder < size; decoder++) {
			ch = str.charAt(decoder);
			if (ch == '%') {
				// Every %c in str prints the same field, because a call carries exactly one value.
				cwidth = str.charAt(++decoder);
				if (cwidth == '%') {
					write(PERCENT);
					continue;
				}
				width = 0;
				leftjustify = false;
				widthDone = false;
				// read flags and width up to the conversion character
				for (; cwidth != 'c'; cwidth = str.charAt(decoder)) {
					// Digits before '.' form the width. Digits after it are ignored here, and any
					// other character between '%' and 'c' is skipped.
					if ((cwidth >= ZERO) && (cwidth <= NINE)) {
						if (!widthDone)
							width = width * 10 + (cwidth - ZERO);
					}
					else if (cwidth == DASH)
						leftjustify = true;
					else if (cwidth == DOT)
						widthDone = true;
					decoder++;
				}
				// A char takes one column, so "%5c" adds 4 spaces.
				padding = width - 1;
				// do formatting right here
				if (padding <= 0)
					write(field);
				else
					if (leftjustify) {
						write(field);
						for (int k = 0; k < padding; k++)
							write(SPACE);
					}
					else {
						for (int k = 0; k < padding; k++)
							write(SPACE);
						write(field);
					}
			}
			else {
				// Characters go through write(int), which keeps only the low 8 bits of each char.
				if (ch == '\n')
					write(EOL);
				else
					write(ch);
			}
		}
	}

	/**
	 * Supports printing <code>double</code> variables with field-width, left-justification,
	 * but no exponential expression.
	 *
	 * @param str The formatted string with %f's, float specifiers.
	 * @param field The variable associated with the first field in the string.
	 * 
	 * @throws java.io.IOException
	 */
	public final synchronized void printf(final String str, final double field) throws IOException {
		// Each conversion in str formats the same field, so "%f / %f" prints the value twice.
		int size = str.length();
		char ch, cwidth;
		int i, width, precision, decoder;
		boolean neg = (field < 0), dash, widthDone;
		long d, q;
		double num;
		
		for (decoder = 0; decoder < size; decoder++) {
			ch = str.charAt(decoder);
			if (ch == '%') {
				cwidth = str.charAt(++decoder);
				if (cwidth == '%') {
					write(PERCENT);
					continue;
				}
				width = 0;
				precision = 0;
				dash = false;
				widthDone = false;
				// read flags, width and precision up to the conversion character
				for (; cwidth != 'f'; cwidth = str.charAt(decoder)) {
					// Digits before '.' accumulate into width and digits after it into precision.
					// A '-' anywhere sets left justification. For example, "%-8.2f" gives width 8
					// and precision 2.
					if ((cwidth >= ZERO) && (cwidth <= NINE)) {
						if (widthDone)
							precision = precision * 10 + (cwidth - ZERO);
						else
							width = width * 10 + (cwidth - ZERO);
					}
					else if (cwidth == DASH)
						dash = true;
					else if (cwidth == DOT)
						widthDone = true;
					decoder++;
				}
				// With no '.', precision defaults to 6. A '.' with no digits keeps 0, which prints
				// no decimal point.
				if (!widthDone)
					precision = 6;
				// scale so that the wanted decimals become integer digits
				if (precision > 0)
					num = (precision <= tens.length ? tens[precision - 1] : Math.pow(10, precision)) * field;
				else
					num = field;
				// Rounds half away from zero on the scaled value. For "%.0f" of -2.5, d starts at
				// 2 and num + d is -0.5, so d becomes 3 and "-3" is printed.
				if (neg) {
					d = (long)(0.0 - num);
					if (num + d <= -0.5)
						d++;
				}
				else {
					// For 3.14159 at precision 2, num is 314.159 and d is 314. The remainder 0.159
					// leaves d unchanged.
					d = (long)num;
					if (num - d >= 0.5)
						d++;
				}
				
				// digits are written right to left from the end of the buffer
				i = 5119;
				// Emits exactly precision fraction digits, including leading zeros. For example,
				// 0.05 at precision 2 scales to 5 and prints "0.05".
				for (int j = precision; j > 0; j--) {
					q = d / 10;
					charbuffer[i--] = (byte)(d - 10 * q + ZERO);
					d = q;
				}
				if (precision > 0)
					charbuffer[i--] = DOT;
				// convert integer digits to string
				if (d != 0)
					for (; d != 0; d = q) {
						q = d / 10;
						charbuffer[i--] = (byte)(d - 10 * q + ZERO);
					}
				else
					charbuffer[i--] = ZERO;
				if (neg)
					charbuffer[i--] = DASH;
				
				// counting part
				int curlength = 5119 - i;
				// A width smaller than the text writes the number unpadded, never truncated.
				int padding = width - curlength;
				// Moves i onto the first character for the write calls.
				i++;
				// do formatting right here
				if (padding <= 0)
					write(charbuffer, i, curlength);
				else
					if (dash) {
						write(charbuffer, i, curlength);
						for (int k = 0; k < padding; k++)
							write(SPACE);
					}
					else {
						for (int k = 0; k < padding; k++)
							write(SPACE);
						write(charbuffer, i, curlength);
					}
			}
			else {
				if (ch == '\n')
					write(EOL);
				else
					write(ch);
			}
		}
	}

	/**
	 * Supports printing <code>float</code> variables with field-width, left-justification,
	 * but no exponential expression, no %E.
	 *
	 * @param str The formatted string with %f's, float specifiers.
	 * @param field The variable associated with the first field in the string.
	 * 
	 * @throws java.io.IOException
	 */
	public final synchronized void printf(final String str, final float field) throws IOException {
		// Same algorithm as the double overload, but scaling and rounding run in float arithmetic,
		// so results carry float precision.
		int size = str.length();
		char ch, cwidth;
		int i, width, precision, decoder;
		boolean neg = (field < 0), dash, widthDone;
		long d, q;
		float num;
		
		for (decoder = 0; decoder < size; decoder++) {
			ch = str.charAt(decoder);
			if (ch == '%') {
				cwidth = str.charAt(++decoder);
				if (cwidth == '%') {
					write(PERCENT);
					continue;
				}
				width = 0;
				precision = 0;
				dash = false;
				widthDone = false;
				// read flags, width and precision up to the conversion character
				for (; cwidth != 'f'; cwidth = str.charAt(decoder)) {
					if ((cwidth >= ZERO) && (cwidth <= NINE)) {
						if (widthDone)
							precision = precision * 10 + (cwidth - ZERO);
						else
							width = width * 10 + (cwidth - ZERO);
					}
					else if (cwidth == DASH)
						dash = true;
					else if (cwidth == DOT)
						widthDone = true;
					decoder++;
				}
				// As with double, no '.' means 6 decimals.
				if (!widthDone)
					precision = 6;
				// scale so that the wanted decimals become integer digits
				if (precision > 0)
					num = (precision <= ftens.length ? ftens[precision - 1] : (float)Math.pow(10, precision)) * field;
				else
					num = field;
				if (neg) {
					d = (long)(0.0 - num);
					if (num + d <= -0.5)
						d++;
				}
				else {
					d = (long)num;
					if (num - d >= 0.5)
						d++;
				}
				
				// digits are written right to left from the end of the buffer
				i = 5119;
				for (int j = precision; j > 0; j--) {
					q = d / 10;
					charbuffer[i--] = (byte)(d - 10 * q + ZERO);
					d = q;
				}
				if (precision > 0)
					charbuffer[i--] = DOT;
				// convert integer digits to string
				if (d != 0)
					for (; d != 0; d = q) {
						q = d / 10;
						charbuffer[i--] = (byte)(d - 10 * q + ZERO);
					}
				else
					charbuffer[i--] = ZERO;
				if (neg)
					charbuffer[i--] = DASH;
				
				// counting part
				int curlength = 5119 - i;
				int padding = width - curlength;
				i++;
				// do formatting right here
				if (padding <= 0)
					write(charbuffer, i, curlength);
				else
					if (dash) {
						write(charbuffer, i, curlength);
						for (int k = 0; k < padding; k++)
							write(SPACE);
					}
					else {
						for (int k = 0; k < padding; k++)
							write(SPACE);
						write(charbuffer, i, curlength);
					}
			}
			else {
				if (ch == '\n')
					write(EOL);
				else
					write(ch);
			}
		}
	}

	/**
	 * Supports printing <code>int</code> variables with field-width and left-justification.
	 *
	 * @param str The formatted string with %d's, integer specifiers.
	 * @param field The variable associated with the first field in the string.
	 * 
	 * @throws java.io.IOException
	 */
	public final synchronized void printf(final String str, final int field) throws IOException {
		// Each %d in str formats the same field.
		int size = str.length();
		char ch, cwidth;
		int i, decoder, d, q, width, precision, padding, curlength;
		boolean neg = (field < 0), dash, widthDone;
		
		for (decoder = 0; decoder < size; decoder++) {
			ch = str.charAt(decoder);
			if (ch == '%') {
				cwidth = str.charAt(++decoder);
				if (cwidth == '%') {
					write(PERCENT);
					continue;
				}
				width = 0;
				precision = 0;
				dash = false;
				widthDone = false;
				// read flags, width and precision up to the conversion character
				for (; cwidth != 'd'; cwidth = str.charAt(decoder)) {
					if ((cwidth >= ZERO) && (cwidth <= NINE)) {
						if (widthDone)
							precision = precision * 10 + (cwidth - ZERO);
						else
							width = width * 10 + (cwidth - ZERO);
					}
					else if (cwidth == DASH)
						dash = true;
					else if (cwidth == DOT)
						widthDone = true;
					decoder++;
				}
				// Negating Integer.MIN_VALUE leaves it negative, so d can still be below zero
				// here.
				if (neg)
					d = -field;
				else
					d = field;
				i = 5119;
				while (d != 0) {
					// division by 10, digits written right to left
					q = d / 10;
					// Math.abs turns the negative remainder of a negative d into a proper digit.
					// This is what lets Integer.MIN_VALUE print as its full magnitude.
					charbuffer[i--] = (byte)(Math.abs(d - 10 * q) + ZERO);
					d = q;
				}
				// A zero field writes no digits in the loop, so a single '0' is supplied.
				if (i == 5119) {
					charbuffer[5119] = ZERO;
					i--;
				}
				curlength = 5119 - i;
				// precision gives the minimum number of digits
				int m = precision - curlength;
				while (m > 0) {
					charbuffer[i--] = ZERO;
					m--;
					curlength++;
				}
				// The sign goes outside the zero padding and counts toward the width.
				if (neg) {
					charbuffer[i--] = DASH;
					curlength++;
				}
				
				// do formatting right here
				padding = width - curlength;
				i++;
				if (padding <= 0)
					write(charbuffer, i, curlength);
				else
					if (dash) {
						write(charbuffer, i, curlength);
						for (int k = 0; k < padding; k++)
							write(SPACE);
					}
					else {
						for (int k = 0; k < padding; k++)
							write(SPACE);
						write(charbuffer, i, curlength);
					}
			}
			else {
				if (ch == '\n')
					write(EOL);
				else
					write(ch);
			}
		}
	}

	/**
	 * Supports printing <code>long</code> variables with field-width and left-justification.
	 *
	 * @param str The formatted string with %d's, integer specifiers.
	 * @param field The variable associated with the first field in the string.
	 * 
	 * @throws java.io.IOException
	 */
	public final synchronized void printf(final String str, final long field) throws IOException {
		int size = str.length();
		char ch, cwidth;
		int i, decoder, width, precision, padding, curlength;
		boolean neg = (field < 0), dash, widthDone;
		long q, d;
		
		for (decoder = 0; decoder < size; decoder++) {
			ch = str.charAt(decoder);
			if (ch == '%') {
				cwidth = str.charAt(++decoder);
				if (cwidth == '%') {
					write(PERCENT);
					continue;
				}
				width = 0;
				precision = 0;
				dash = false;
				widthDone = false;
				// read flags, width and precision up to the conversion character
				for (; cwidth != 'd'; cwidth = str.charAt(decoder)) {
					if ((cwidth >= ZERO) && (cwidth <= NINE)) {
						if (widthDone)
							precision = precision * 10 + (cwidth - ZERO);
						else
							width = width * 10 + (cwidth - ZERO);
					}
					else if (cwidth == DASH)
						dash = true;
					else if (cwidth == DOT)
						widthDone = true;
					decoder++;
				}
				if (neg)
					d = -field;
				else
					d = field;
				i = 5119;
				while (d != 0) {
					// division by 10, digits written right to left
					q = d / 10;
					// Math.abs keeps digits correct when negating Long.MIN_VALUE left d negative.
					charbuffer[i--] = (byte)(Math.abs(d - 10 * q) + ZERO);
					d = q;
				}
				if (i == 5119) {
					charbuffer[5119] = ZERO;
					i--;
				}
				curlength = 5119 - i;
				// precision gives the minimum number of digits
				int m = precision - curlength;
				while (m > 0) {
					charbuffer[i--] = ZERO;
					m--;
					curlength++;
				}
				if (neg) {
					charbuffer[i--] = DASH;
					curlength++;
				}
				
				// do formatting right here
				padding = width - curlength;
				i++;
				if (padding <= 0)
					write(charbuffer, i, curlength);
				else
					if (dash) {
						write(charbuffer, i, curlength);
						for (int k = 0; k < padding; k++)
							write(SPACE);
					}
					else {
						for (int k = 0; k < padding; k++)
							write(SPACE);
						write(charbuffer, i, curlength);
					}
			}
			else {
				if (ch == '\n')
					write(EOL);
				else
					write(ch);
			}
		}
	}

	/**
	 * Supports printing <code>String</code> variables with field-width, precision
	 * and left-justification.
	 *
	 * @param str The formatted string with %s's, string specifiers.
	 * @param field The variable associated with the first field in the string.
	 * 
	 * @throws java.io.IOException
	 */
	public final void printf(final String str, final String field) throws IOException {
		// Every %s in str prints the same field.
		int size = str.length();
		char ch, cwidth;
		int decoder, width, precision, curlength, padding;
		boolean dash, widthDone;
		
		for (decoder = 0; decoder < size; decoder++) {
			ch = str.charAt(decoder);
			if (ch == '%') {
				cwidth = str.charAt(++decoder);
				if (cwidth == '%') {
					write(PERCENT);
					continue;
				}
				width = 0;
				precision = 0;
				dash = false;
				widthDone = false;
				// read flags, width and precision up to the conversion character
				for (; cwidth != 's'; cwidth = str.charAt(decoder)) {
					if ((cwidth >= ZERO) && (cwidth <= NINE)) {
						if (widthDone)
							precision = precision * 10 + (cwidth - ZERO);
						else
							width = width * 10 + (cwidth - ZERO);
					}
					else if (cwidth == DASH)
						dash = true;
					else if (cwidth == DOT)
						widthDone = true;
					decoder++;
				}
				// do formatting right here
				curlength = field.length();
				// A '.' caps how many characters of field are printed. "%.3s" of "abcdef" gives
				// "abc", "%5.2s" of "xyz" gives "   xy", and "%.s" prints nothing.
				if (widthDone)
					if (precision < curlength)
						curlength = precision;
				// At most 5119 characters of field are written for one conversion.
				curlength = curlength <= 5119 ? curlength : 5119;
				padding = width - curlength;
				if (padding <= 0) {
					// Each char goes through write(int), keeping only its low 8 bits.
					for (int k = 0; k < curlength; k++)
						write(field.charAt(k));
				}
				else
					if (dash) {
						for (int k = 0; k < curlength; k++)
							write(field.charAt(k));
						for (int k = 0; k < padding; k++)
							write(SPACE);
					}
					else {
						for (int k = 0; k < padding; k++)
							write(SPACE);
						for (int k = 0; k < curlength; k++)
							write(field.charAt(k));
					}
			}
			else {
				if (ch == '\n')
					write(EOL);
				else
					write(ch);
			}
		}
	}
}
