/*
 * Keeps a profile whose residues are ProfResPSI objects, created through the newMonomer overrides.
 * Position-specific scores come from a PSI-BLAST run, from YAPF PSIBLAST records, or from negated
 * BLOSUM62 rows, and backbone potentials are built residue by residue. Property flags 128 and 256
 * record whether scores and potentials were set, and writeYAPFInfo checks flag 128 before writing
 * PSIBLAST records.
 */
package cohen.mol;

import cohen.io.Printf;
import cohen.math.DVector;
import cohen.math.IMatrix;
import cohen.mol.lib.BackbonePotential;
import cohen.mol.lib.Blast;
import cohen.mol.lib.BlastConstants;
import cohen.mol.lib.PSIBlast;
import cohen.mol.lib.PSIBlastMatrices;
import cohen.util.StringUtil;

import java.io.IOException;

/** An extended profile to store additional position-specific data 
	(PSI-BLAST scores and backbone potentials).
*/
public class ProfilePSI extends Profile {

	public ProfilePSI() {
		super();
	}
		
	public ProfilePSI(Protein p) {
		super(p);
	}
		
	public ProfilePSI(Profile p) {
		super(p);
	}

	public ProfilePSI(ProteinSet s) {
		super(s);
	}
		
	public void blast(Printf f,Blast blaster) {
		super.blast(f,blaster);
		// Only a PSIBlast search supplies per-position matrices; any other Blast search leaves the
		// scores untouched.
		if(blaster instanceof PSIBlast) {
			PSIBlastMatrices psi = ((PSIBlast)blaster).getPSIBlastMatrices();
			if(psi != null && psi.isInitialized())
				this.setupPSIBlastMatrix(psi);
		}
	}

  public Polymer copy()	{ return new ProfilePSI(this); }

	// Property 256 marks backbone potentials, 128 marks PSI-BLAST scores.
	public final void deleteBackbonePotential(boolean alphaTau) {
		for(ProfResPSI p=(ProfResPSI)firstRes();p!=null;p=(ProfResPSI)p.next())
			p.deleteBackbonePotential(alphaTau);
		// The flag is cleared whichever of the two potentials was deleted.
		clearProperty(256);
	}
  
  public final void deletePSIBlastMatrix() {
  	for(ProfResPSI p=(ProfResPSI)firstRes();p!=null;p=(ProfResPSI)p.next()) 
      p.posScore = null;
    clearProperty(128);
  }

  public Monomer newMonomer() {
  	ProfResPSI r = new ProfResPSI();
  	// The new residue gets one '-' slot for each aligned sequence already in the profile.
  	r.allocSeqs(sequences());
    return r;
  }
  
  public Monomer newMonomer(char c) {
  	ProfResPSI r = new ProfResPSI(c);
  	r.allocSeqs(sequences());
    return r;
  }
  
  public Monomer newMonomer(String s) {
  	ProfResPSI r = new ProfResPSI(s);
  	r.allocSeqs(sequences());
    return r;
  }
  
  public void processYAPF(String record) throws IOException {
    // 'PSIBLAST ' is 9 characters, so the residue number is parsed from columns 9..14, the %5d
    // field written by writePSIBlastRecord.
    if(record.indexOf("PSIBLAST ") == 0) {
      ((ProfResPSI)YAPFGetNextMonomer(StringUtil.atoi(record,9,14)))
      .	readPSIBlastRecord(record);
      setProperty(128);
    } else super.processYAPF(record);
  }
  
	public final void setupBackbonePotential(boolean alphaTau,BackbonePotential bbPotential) {
		double	avg,inverseSD;
		if(alphaTau) {
			// A fixed average and inverse-SD pair for each potential kind is passed on to every
			// residue's histogram.
			avg = 0.387;
			inverseSD = 0.839;
		} else {
			avg = -0.39;
			inverseSD = 0.971;
		}
		this.setupBackbonePotential(alphaTau,bbPotential,avg,inverseSD);
	}
	
	public final void setupBackbonePotential(boolean alphaTau,BackbonePotential bbPotential,
		double avg,double inverseSD) {
		for(ProfResPSI p=(ProfResPSI)firstRes();p!=null;p=(ProfResPSI)p.next())
			p.setupBackbonePotential(alphaTau,bbPotential,avg,inverseSD);
		setProperty(256);
	}
  
  public final void setupFakePSIBlastMatrix() {
  	IMatrix blosum = BlastConstants.blosum62();
  	ProfResPSI r = (ProfResPSI)firstRes();
  	while(r != null) {
  		// Gap and invalid residues keep whatever posScore they already had.
  		if(r.isValidNonGap()) {
	  		int index = Residue.res2Num(r.type)-1;
	  		// Row res2Num-1 of BLOSUM62 is negated, the same sign change that setupPSIBlastMatrix
	  		// applies.
	  		r.posScore = new DVector(blosum.data[index]);
	  		r.posScore.multiply(-1.0);
  		}
	  	r = (ProfResPSI)r.next();	
  	}
    setProperty(128);
  }
  
  public final void setupPSIBlastMatrix(PSIBlastMatrices scores) {
		// n counts only valid non-gap residues, so matrix rows follow the ungapped sequence: for
		// residues A, gap, C, A gets row 0 and C gets row 1.
		int n = 0;
		ProfResPSI r = (ProfResPSI)firstRes();
		while(r != null) {
			if(r.isValidNonGap()) {
				r.posScore = new DVector(scores.posMatrix.data[n]);
				r.posScore.multiply(-1.0);
				n++;
			}
			r = (ProfResPSI)r.next();			
		}
    setProperty(128);
  }
  
  /**
   * Supplies an empty ProfilePSI, keeping the subclass rather than a plain Profile.
   */
  protected Polymer splitCopy() { return new ProfilePSI(); }

  //--- Write the profile to os in YAPF.
  protected void writeYAPFInfo(Printf os) throws IOException {
    super.writeYAPFInfo(os);
    // Gap residues are skipped, and a non-gap residue without scores writes nothing.
    if(getProperty(128)) {
      for(ProfResPSI p=(ProfResPSI)firstRes();p!=null;p=(ProfResPSI)p.next())
        if(!p.isGap()) p.writePSIBlastRecord(os);
    }
  }

}
