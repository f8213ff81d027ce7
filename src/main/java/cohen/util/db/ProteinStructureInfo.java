package cohen.util.db;

/**
 * @see cohen.util.db.Info
 * @see cohen.util.db.Data
 */
public class ProteinStructureInfo extends ProteinInfo
{
}
