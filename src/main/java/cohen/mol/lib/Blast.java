/*
 * Defines a BLAST search: set the query from a protein or a string, then run it for a profile or a
 * protein set.
 */
package cohen.mol.lib;

import cohen.io.Printf;
import cohen.mol.Profile;
import cohen.mol.Protein;
import cohen.mol.ProteinSet;

public interface Blast {

    void setQuery(Protein query);
    void setQuery(String query);

    Profile     blastAll(Printf msg);
    Profile     blastProfile(Printf msg);
    ProteinSet  blastProteinSet(Printf msg);
}
