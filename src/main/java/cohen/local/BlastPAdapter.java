/*
 * Shared query handling and result filtering for BLAST runs; subclasses supply blastAll and the
 * other methods refine its Profile.
 */
package cohen.local;

import cohen.io.Printf;
import cohen.mol.Profile;
import cohen.mol.Protein;
import cohen.mol.ProteinSet;
import cohen.mol.lib.Blast;

public abstract class BlastPAdapter extends Program implements Blast
{

 protected Protein query;

 public abstract Profile blastAll(Printf pf);

 /**
  * Returns null when blastAll gives null or when removing redundant sequences leaves none.
  */
 public Profile blastProfile(Printf pf) {
  Profile result=blastAll(pf);
  if (result != null) {
	  result.removeRedundantSequences();
	  if (result.sequences()==0)
		  result=null;
  }
  return result;
 }

 public ProteinSet blastProteinSet(Printf pf) {
  Profile result=blastProfile(pf);
  return result == null ? null : new ProteinSet(result);
 }


 /**
  * The query is rebuilt from the argument and stripped of invalid residues and gaps before any
  * search.
  */
 public void setQuery(Protein s) {
  query=new Protein(s);
  query.stripInvalidAndGaps();
 }

 public void setQuery(String sequence) {
  query=new Protein(sequence);
  query.stripInvalidAndGaps();
 }

}
