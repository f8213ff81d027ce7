/*
 * Holds a domain code, a dot-separated classification number and an optional residue range, and
 * reads and writes them as one space-separated "DATA CATHInfo" line. getLevel splits the number on
 * dots and returns the token at a zero-based index, with 0 meaning absent. getC, getA, getT, getH,
 * matchesLevel and matchesUpTo are all built on getLevel.
 */
package cohen.util.db;

import cohen.io.Printf;
import cohen.util.StringUtil;

import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class CATHInfo extends ProteinStructureInfo
{
	public String domainCode;
	public String number;
	public int startRes, endRes;

	public CATHInfo() {
		super();
		// -1 marks "no residue range"; writeYAPF tests startRes against it to decide whether to
		// emit the range.
		startRes = endRes = -1;
	}
	public int getA() {return getLevel(1);}
	public int getC() {return getLevel(0);}
	public int getH() {return getLevel(3);}
	/**
	 * Level 0 is the first token. For "3.40.50", level 1 skips "3" and returns the atoi value of
	 * "40". Level 3 skips all three tokens, and the next nextToken throws, so the method returns
	 * 0.
	 */
	public int getLevel(int level)
	{
		if (number == null)
			return 0;
		if (level < 0)
			throw
			new IllegalArgumentException
				("CATHInfo::getLevel - Level must be positive.");
		StringTokenizer st = new StringTokenizer(number,".");
		int i, result = 0;
		try {
			for (i = 0;i < level;i++)
				st.nextToken();
			result = StringUtil.atoi(st.nextToken());
		}
		catch (NoSuchElementException e) {}
		return result;
	}
	public int getT() {return getLevel(2);}
	/**
	 * Returns the deepest index at which both numbers are nonzero and equal, or -1 if level 0
	 * already differs. Example: "3.40.50" against "3.40.60" matches at levels 0 and 1, stops at 2,
	 * and returns 1. A level parsed as 0 also stops the scan.
	 */
	public int matchesLevel(CATHInfo cathInfo)
	{
		int i = 0,n,m;
		while (true)
			{
			n = getLevel(i);
			m = cathInfo.getLevel(i);
			if ((n == 0) || (m == 0) || (n != m))
				break;
			i++;
			}
		return i - 1;
	}
	/**
	 * True only if every level from 0 to level is nonzero and equal in both; a negative level
	 * skips the loop and gives true.
	 */
	public boolean matchesUpTo(CATHInfo cathInfo,int level)
	{
		int i,n,m;
		for (i = 0;i <= level;i++)
			{
			n = getLevel(i);
			m = cathInfo.getLevel(i);
			if ((n == 0) || (m == 0) || (n != m))
				return false;
			}
		return true;
	}
	public void processYAPF(String yapf)
	{
		StringTokenizer st = new StringTokenizer(yapf," ");
		try {
			// Skips "DATA" and the class name, because Data passes the whole line here.
			st.nextToken();
			st.nextToken();
			domainCode = st.nextToken();
			number = st.nextToken();
			if (st.hasMoreTokens())
				{
				startRes = StringUtil.atoi(st.nextToken());
				// If a start is present but no end, this throws after startRes is already set;
				// fields assigned before a failure are kept.
				endRes = StringUtil.atoi(st.nextToken());
				}
			}
		catch (NoSuchElementException e) {
			System.err.println("error processing YAPF:");
			System.err.println(yapf);
			System.err.flush();
			}
	}
	/**
	 * Requires a non-null number. Each dot-separated token is replaced by String.valueOf of its
	 * atoi value and the tokens are rejoined with dots. A number with no tokens leaves number
	 * null.
	 */
	public void stripLeading0()
	{
		String strippedNumber = null;
		StringTokenizer st = new StringTokenizer(number,".");
		int i;
		try {
			while (st.hasMoreTokens())
				{
				i = StringUtil.atoi(st.nextToken());
				if (strippedNumber == null)
					strippedNumber = String.valueOf(i);
				else
					strippedNumber += "." + String.valueOf(i);
				}
			}
		catch (NoSuchElementException e) {}
		number = strippedNumber;
	}
	public void writeYAPF(Printf out) throws IOException
	{
		out.printf("DATA CATHInfo ");
		out.printf("%s ",domainCode);
		out.printf("%s",number);
		// Emits the range only when it was set, mirroring the optional tokens processYAPF accepts.
		if (startRes != -1)
			{
			out.printf(" %d ",startRes);
			out.printf("%d\n",endRes);
			}
		else
			out.printf("\n");
	}
}
