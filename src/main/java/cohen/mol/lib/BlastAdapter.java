/*
 * Builds blastProfile and blastProteinSet on top of the abstract blastAll. Redundant sequences are
 * removed from the profile, and an empty or null result yields null.
 */
package cohen.mol.lib;

import cohen.io.Printf;
import cohen.mol.Profile;
import cohen.mol.Protein;
import cohen.mol.ProteinSet;

public abstract class BlastAdapter implements Blast {

    protected Protein query;

    public void setQuery(Protein query) {
	// The stored query is a new Protein with invalid residues and gaps stripped before any search.
	this.query = new Protein( query );
	this.query.stripInvalidAndGaps();
    }

    public void setQuery(String query) {
	this.query = new Protein( query );
	this.query.stripInvalidAndGaps();
    }


    /**
     *  Blastes the query, and returns the resulting profile
     */
    public Profile blastProfile(Printf msg) {
	Profile pf = blastAll(msg);

	if (pf != null) {
	    pf.removeRedundantSequences();
	    if (pf.sequences() == 0) { pf = null; }
	}

	return pf;
    }

    public ProteinSet blastProteinSet(Printf msg) {

	Profile pf = blastProfile(msg);

	if (pf == null) { return null; }

	return new ProteinSet( pf );
    }

    public abstract Profile blastAll(Printf msg);
}
