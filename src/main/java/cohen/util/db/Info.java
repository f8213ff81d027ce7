package cohen.util.db;

import cohen.io.Printf;

import java.io.IOException;

/**
 * Base class of programmer-defined data which can be stored in a
 * <code>Data</code> collection together with other info objects.
 * Note that the <code>Info</code> classes do not provide any setters or
 * getters.
 * @see cohen.util.db.Data.InfoEnumeration
 */
public class Info
{
	public Data related;
	/**
	 * Only classes in cohen.util.db can be found, so YAPF class tokens must be simple names from
	 * this package. Returns null when not found.
	 */
	public static Class getClass(String name)
	{
		try {
			return Class.forName("cohen.util.db." + name);
			}
		catch (ClassNotFoundException e) {
			return null;
			}
	}
	/**
	 * The defaults do nothing, so a subclass that does not override them is neither read nor
	 * written.
	 */
	public void processYAPF(String yapf) {}
	public void writeYAPF(Printf out) throws IOException {}
}
