/*
 * Holds a code plus growing lists of compound, title and source strings, saved as fields of the
 * form "KEY length value " so that values may contain spaces. addString grows an array by copying
 * it into one that is a single slot larger; a null array starts at one slot and a null string is
 * ignored. processYAPF reads fields in any order, using each stated length to cut out the value
 * exactly as writeYAPF wrote it.
 */
package cohen.util.db;

import cohen.io.Printf;
import cohen.util.StringUtil;

import java.io.IOException;

public class PDBInfo extends ProteinStructureInfo
{
   public String       code;
   public String[]     compound;
   public String[]     title;
   public String[]     source;

	public void addCompound(String compound) {
		this.compound = addString(this.compound, compound);
	}
	public void addSource(String source) {
		this.source = addString(this.source, source);
	}
	private String[] addString(String[] array, String string) {
		if (string == null)
			return array;
		String[] newArray;
		if (array == null)
			newArray = new String[1];
		else {
			newArray = new String[array.length + 1];
			System.arraycopy(array, 0, newArray, 0, array.length);
		}
		newArray[newArray.length - 1] = string;
		return newArray;
	}
	public void addTitle(String title) {
		this.title = addString(this.title, title);
	}

	public void processYAPF(String yapf) {
		// Starts at offset 13, the length of the "DATA PDBInfo " prefix.
		int i = 13, len, curPos;
		String prefix;

		while (i < yapf.length()) {
			// go ahead and make prefix once so we don't do so repeatedly
			prefix = yapf.substring(i);
			curPos = 0;
			if (prefix.startsWith("CODE ")) {
				// second space char
				curPos = prefix.indexOf(' ', 5) + 1;
				// just wanted code length
				len = StringUtil.atoi(prefix, 5);
				// Example: for "CODE 4 1abc ", the space after the number is at index 6, so curPos
				// is 7 and len is 4, giving "1abc"; i then advances by 7+4+1=12.
				code = prefix.substring(curPos, curPos + len);
			} else if (prefix.startsWith("COMPOUND")) {
				// The offset 9 is the length of "COMPOUND ", where the length number begins; 6 and
				// 7 below serve the same purpose for TITLE and SOURCE.
				curPos = prefix.indexOf(' ', 9) + 1;
				len = StringUtil.atoi(prefix, 9);
				addCompound(prefix.substring(curPos, curPos + len));
			} else if (prefix.startsWith("TITLE")) {
				curPos = prefix.indexOf(' ', 6) + 1;
				len = StringUtil.atoi(prefix, 6);
				addTitle(prefix.substring(curPos, curPos + len));
			} else if (prefix.startsWith("SOURCE")) {
				curPos = prefix.indexOf(' ', 7) + 1;
				len = StringUtil.atoi(prefix, 7);
				addSource(prefix.substring(curPos, curPos + len));
			} else {
				System.err.println("error processing pdb yapf:");
				System.err.println(yapf);
				System.err.println(prefix);
				System.err.println(i + " pos; len = " + yapf.length());
				System.err.flush();
				// An unknown key stops parsing but keeps the fields already read.
				return;
			}
			// now advance over all the string read, plus one for the space
			i += curPos + len + 1;
		}

	}

	public void writeYAPF(Printf out) throws IOException
	{
		out.printf("DATA PDBInfo ");
		if (code != null) {
			// The stated length must equal the value's length, since the reader takes exactly that
			// many characters.
			out.printf("CODE %d ",code.length());
			out.printf("%s ",code);
		}
		if (compound != null) {
			for (int i = 0; i < compound.length; i++){
				out.printf("COMPOUND %d ",compound[i].length());
				out.printf("%s ",compound[i]);
			}
		}
		if (title != null) {
			for (int i = 0; i < title.length; i++){
				out.printf("TITLE %d ",title[i].length());
				out.printf("%s ",title[i]);
			}
		}
		if (source != null) {
			for (int i = 0; i < source.length; i++){
				out.printf("SOURCE %d ",source[i].length());
				out.printf("%s ",source[i]);
			}
		}
		out.printf("\n");
	}
}
