package cohen.util.db;

import cohen.mol.Protein;

/**
 * @see cohen.util.db.Info
 * @see cohen.util.db.Data
 */
public class ProteinInfo extends Info
{
	/**
	 * Not read or written as YAPF, because this class inherits the no-op processYAPF and
	 * writeYAPF.
	 */
	public Protein protein;
}
