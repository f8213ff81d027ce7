/*
 * A Vector of Info objects stored in a line-based text form, one object per "DATA <ClassName> ..."
 * line. processYAPF resolves the name through Info.getClass within cohen.util.db, creates an
 * instance with its no-argument constructor and hands it the whole line to parse. The lookups
 * match with isAssignableFrom, so subclasses count. InfoEnumeration walks the same elements
 * lazily, skipping those that don't match.
 */
package cohen.util.db;

import cohen.IO;
import cohen.io.Printf;
import cohen.io.PrintfWriter;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * @see cohen.util.db.Info
 * @see cohen.util.db.Data.InfoEnumeration
 */
public class Data extends Vector
{
	public void addInfo(Info info) {addElement(info);}
	public void clear() {removeAllElements();}
	/**
	 * Clear all info objects of the given class.  Any info object of the given
	 * class or of a subclass of the given class is removed.  The number of
	 * info objects removed is returned.
	 */
	public int clearInfo(Class infoClass)
	{
		if (infoClass == null)
			throw new IllegalArgumentException
				("Data.clearInfo called with null class");
		int i,n = n(),count = 0;
		Object info;
		for (i = 0;i < n;i++)
			{
			info = elementAt(i);
			if (infoClass.isAssignableFrom(info.getClass()))
				{
				// After removing, i and n both step back so that the element shifted into slot i
				// is tested too. Example: [A, A, B] clearing A removes index 0 twice, then keeps
				// B, and returns 2.
				removeElementAt(i);
				i--;
				n--;
				count++;
				}
			}
		return count;
	}
	public Enumeration getAllInfo() {return elements();}
	public Info getFirstInfo(Class infoClass)
	{
		int i = 0,n = n();
		Object obj;
		while (i < n)
			{
			obj = elementAt(i);
			if (infoClass.isAssignableFrom(obj.getClass()))
				return (Info)obj;
			i++;
			}
		return null;
	}
	/**
	 * Return an <code>Enumeration</code> of all the <code>Info</code> objects
	 * of the given class.
	 */
	public Enumeration getInfo(Class infoClass)
	{
		if (infoClass == null)
			throw new IllegalArgumentException
				("Data.getInfo called with null class");
		return new InfoEnumeration(this,infoClass);
	}
	public boolean hasInfo(Class infoClass)
	{
		if (infoClass == null)
			throw new IllegalArgumentException
				("Data.hasInfo called with null class");
		int i,n = n();
		for (i = 0;i < n;i++)
			if (infoClass.isAssignableFrom(elementAt(i).getClass()))
				return true;
		return false;
	}
	/**
	 * Returns the number of info objects held.
	 */
	public int n() {return size();}
	public void processYAPF(String yapf)
	{
		// A null line, such as the end of a reader, or a non-DATA line is ignored.
		if ((yapf == null) || (!yapf.startsWith("DATA ")))
			return;
		StringTokenizer st = new StringTokenizer(yapf," ");
		Class infoClass;
		Info info;
		try {
			st.nextToken();
			infoClass = Info.getClass(st.nextToken());
			// Unknown names and classes that aren't Info subclasses are dropped silently, as are
			// instantiation failures below.
			if ((infoClass == null) || (!Info.class.isAssignableFrom(infoClass)))
				return;
			info = (Info)infoClass.newInstance();
			// The full line, including its "DATA <ClassName>" prefix, is passed on, so each Info
			// subclass must skip those tokens itself.
			info.processYAPF(yapf);
			addInfo(info);
			}
		catch (NoSuchElementException e) {}
		catch (IllegalAccessException e) {}
		catch (InstantiationException e) {}
	}
	public void readYAPF(BufferedReader in) throws IOException
	{
		// Reads only while the reader reports input ready, so reading may stop before the end of a
		// stream whose data is not yet available.
		while (in.ready())
			processYAPF(in.readLine());
	}
	public void readYAPF(String fileName) throws IOException
	{
		BufferedReader in = IO.openReader(fileName);
		try {
			readYAPF(in);
			}
		finally {
			// Closes the reader even if reading throws.
			in.close();
			}
	}
	public void writeYAPF(Printf out) throws IOException
	{
		// Each Info writes its own line, in list order.
		for (int i = 0;i < n();i++)
			((Info)elementAt(i)).writeYAPF(out);
	}
	public void writeYAPF(String fileName) throws IOException
	{
		PrintfWriter out = new PrintfWriter(fileName);
		writeYAPF(out);
		out.close();
	}
	public static class InfoEnumeration implements Enumeration
	{
		public Class cl;
		public Enumeration allElements;
		/**
		 * Holds one element found in advance by hasMoreElements; null means nothing is held and
		 * the next call must search.
		 */
		public Object nextElement;
		public InfoEnumeration(Data data,Class cl)
		{
			this.cl = cl;
			allElements = data.elements();
		}
		private boolean findNextElement()
		{
			try {
				Object element;
				do {
					if (!allElements.hasMoreElements())
						return false;
					element = allElements.nextElement();
				} while (!cl.isAssignableFrom(element.getClass()));
				nextElement = element;
				return true;
				}
			catch (NoSuchElementException e) {
				nextElement = null;
				return false;
				}
		}
		public boolean hasMoreElements()
		{
			if (nextElement == null)
				return findNextElement();
			return true;
		}
		public Object nextElement() throws NoSuchElementException
		{
			if ((nextElement == null) && (!findNextElement()))
				throw new NoSuchElementException("No matching info found.");
			Object result = nextElement;
			// Clearing the held element makes the following call advance instead of returning the
			// same element again.
			nextElement = null;
			return result;
		}
	}
}
