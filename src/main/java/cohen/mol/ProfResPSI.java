/*
 * Adds to a profile residue a 20-entry position-specific score vector and two binned
 * backbone-energy matrices, one over phi/psi and one over alpha/tau. Scores are read from and
 * written to PSIBLAST text records that share one column layout. The matrices are built from a
 * BackbonePotential using the residue's type and predicted helix/strand values, and are then
 * looked up by angle.
 */
package cohen.mol;

import cohen.io.Printf;
import cohen.math.DMatrix;
import cohen.math.DVector;
import cohen.mol.lib.BackbonePotential;
import cohen.util.DLinkedList;
import cohen.util.StringUtil;

import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/** Profile residue with position-specific information
    (PSI-BLAST scores and backbone potentials).
*/
public class ProfResPSI extends ProfRes {
	/**
	 * Either matrix may be null, and the scoring methods below throw IllegalArgumentException
	 * until setupBackbonePotential has filled the one asked for.
	 */
	public DMatrix 	JMCPhiPsi,
									JMCAlphaTau;
	/**
	 * Entry i holds the score for residue number i+1, numbered as by Residue.res2Num.
	 */
	public DVector posScore;

  public ProfResPSI() {
    super();
  }
  
	public ProfResPSI(char type) {
		super(type);
	}	

  public ProfResPSI(ProfResPSI r) { copyDataFrom(r); }

  public ProfResPSI(String s) { super(s); }
  
  public void copyDataFrom( Monomer m ) {
    super.copyDataFrom(m);
    // Each extra field is replaced only when the source has it, so a null field on the source
    // leaves this object's value as it was.
    if(m instanceof ProfResPSI) {
      ProfResPSI p = (ProfResPSI)m;
      if(p.JMCPhiPsi != null) JMCPhiPsi = new DMatrix(p.JMCPhiPsi);
      if(p.JMCAlphaTau != null) JMCAlphaTau = new DMatrix(p.JMCAlphaTau);
      if(p.posScore != null) posScore = new DVector(p.posScore);
    }
  }
  
  public DLinkedList.Node copyNode() { return new ProfResPSI(this); }

  public final void deleteBackbonePotential(boolean alphaTau) {
  	if(alphaTau)
  		JMCAlphaTau = null;
  	else
  		JMCPhiPsi = null;
  }

  public final double positionSpecificScore(char c) {
		return posScore.data[Residue.res2Num(c)-1];
  }
  
  public final double positionSpecificScore(int index) {
  	return posScore.data[index-1];
  }
  
  public void readPSIBlastRecord(String record) throws IOException {
    // The written prefix 'PSIBLAST %5d ' is 15 characters, so the residue letter sits at index 15
    // and the 20 integer scores start at index 17.
    char c = record.charAt(15);
    if (type != c && Residue.isRes (c))
      throw new IOException ("PSIBLAST record '" + c + "' for residue " + n
         + " doesn't match '" + type + "' in sequence");
        
    StringTokenizer str = new StringTokenizer(record.substring(17)," ");
    try {
    	posScore = new DVector(20);
      for(int i=0;i<20;i++)
        posScore.data[i] = StringUtil.atoi(str.nextToken());
    } catch(NoSuchElementException e) {
    	// Reset so that a record with fewer than 20 scores leaves no half-filled vector behind.
    	posScore = null;
      throw new IOException("ProfResPSI::readPSIBlast : bad PSIBLAST record : " + record);
    }
  }
  
  // Angles are in radians; bins are in degrees.
  public final double scoreBackboneAlphaTau(double alpha,double tau) {
  	if(JMCAlphaTau != null) {
  		// 57.29577951308232 converts radians to degrees; alpha is taken as 0..180 and tau is
  		// shifted to 0..360. With 36 rows the bins are 5 degrees, so alpha 1.0 rad gives 57, which
  		// is bin 11, and tau -1.0 rad gives 122, which is bin 24. An index past the end, as for
  		// exactly 180 degrees, is clamped to the last bin.
  		int binSize = 180/JMCAlphaTau.rows();
  		int	iAlpha = ((int)(57.29577951308232*alpha))/binSize;
  		if(iAlpha >= JMCAlphaTau.rows())
  			iAlpha = JMCAlphaTau.rows()-1;
  		int	iTau = ((int)(57.29577951308232*tau+180.0))/binSize;
  		if(iTau >= JMCAlphaTau.cols())
  			iTau = JMCAlphaTau.cols()-1;
  		return JMCAlphaTau.data[iAlpha][iTau];
  	} else {
  		throw new IllegalArgumentException("Uninitialized backbone potential");
  	}
  }
  
  public final double scoreBackbonePhiPsi(double phi,double psi) {
  	if(JMCPhiPsi != null) {
  		// Both angles are shifted from -180..180 to 0..360 degrees. With 36 rows each bin is 10
  		// degrees, so a phi of -60 degrees becomes 120, which is bin 12; an index past the end is
  		// clamped to the last bin.
  		int binSize = 360/JMCPhiPsi.rows();
  		int iPhi = ((int)(57.29577951308232*phi+180.0))/binSize;
  		if(iPhi >= JMCPhiPsi.cols())
  			iPhi = JMCPhiPsi.cols()-1;
  		int iPsi = ((int)(57.29577951308232*psi+180.0))/binSize;
  		if(iPsi >= JMCPhiPsi.rows())
  			iPsi = JMCPhiPsi.rows()-1;
  		return JMCPhiPsi.data[iPhi][iPsi];
  	} else {
  		throw new IllegalArgumentException("Uninitialized backbone potential");
  	}
  }
  
  public final void setupBackbonePotential(boolean alphaTau,BackbonePotential bbPotential) {
  	// Uses an average of 0 and an inverse SD of 1 as the normalisation parameters.
  	this.setupBackbonePotential(alphaTau,bbPotential,0.0,1.0);
  }
  
  public final void setupBackbonePotential(boolean alphaTau,BackbonePotential bbPotential,double avg,double inverseSD) {
  	// The histogram depends on this residue's type, predH and predE, so these must be set (for
  	// example by readProf) before this is called.
  	DMatrix	jmc = bbPotential.makeEnergyHist(type,predH,predE,avg,inverseSD);	
  	if(alphaTau)
  		JMCAlphaTau = jmc;
  	else
  		JMCPhiPsi = jmc;
  }

	public void writePSIBlastRecord(Printf os) throws IOException {
    // A residue without scores writes no line.
    if (posScore == null)
      return;
    os.printf("PSIBLAST %5d ",n);
    os.printf("%c", type);
    for(int i=0;i<20;i++)
      os.printf(" %d",(int)(posScore.data[i]));
    os.printf("\n");
	}

}
