package cohen.mol.lib.pred2ary;

import cohen.io.Printf;
import cohen.math.IMatrix;
import cohen.math.SimMatrix;
import cohen.mol.Monomer;
import cohen.mol.Polymer;
import cohen.mol.ProfRes;
import cohen.mol.Profile;
import cohen.mol.ProfilePSI;
import cohen.mol.Protein;
import cohen.mol.ProteinSet;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Random;

/**
 * Profile that carries per-residue helix/sheet predictions, four-class outputs and Q3 similarity
 * matrices.
 */
public class PredClassProfile extends ProfilePSI {
    // data
    int k_class;		// actual class
    /**
     * Slot 0 holds the predicted class; slots 1..4 hold that class number at its own index and
     * zero elsewhere.
     */
    int p_class[] = new int[5];	// predicted class
    int j_class[] = new int[5];
    /**
     * Entries follow class order A, B, A/B, O, as printClass prints them.
     */
    double out4[] = new double[4];	// output unit values for class
    double j_out4[] = new double[4];
    double out1[] = new double[4];
    double j_out1[] = new double[4];
    SimMatrix sm[], t_sm[], r_sm[], rt_sm[]; // Q3 similarity matrix per run
    SimMatrix e_sm;		     // Q3 matrix combining all runs
    int nstats;			// number of sims being tracked; length of sm array
    
    // amino acid composition and prediction inputs
    double pctAA[] = new double[20];
    double pctH, pctE, pctHS, pctES;
    int alts;
    
    // constructors
    public PredClassProfile()   			{ super(); }
    /**
     * findClass runs at once so that k_class and pctAA match the loaded residues; the no-argument
     * constructor leaves k_class at 0.
     */
    public PredClassProfile(Profile p) 		{ super(p); findClass(); }
    public PredClassProfile(Protein pr) 		{ super(pr); findClass(); }
    public PredClassProfile(ProteinSet p) 	{ super(p); findClass(); }
    
    // access to Monomer
    public PCPRes PR(int i)	{ return (PCPRes) monomer(i); }
    
    // methods
    public final void addClassPred(double G[], int i) {
	// G holds 8 doubles per profile, as a 1-output/4-output pair per class; for example, i=2 and
	// j=3 read G[22] and G[23].
	for (int j = 0; j < 4; j++) {
	    // 1-output results
	    out1[j] += G[i*8+j*2];
	    
	    // 4-output results
	    out4[j] += G[i*8+j*2+1];
	}
    }
    
    public final void addPred(PredClassProfile r2) {
	// When the residue counts differ, nothing is added.
	if (residues() != r2.residues()) return;
	for (int i = 0; i < residues(); i++) {
	    AA(i).predH += r2.AA(i).predH;
	    AA(i).predE += r2.AA(i).predE;
	}
    }
    
    /**
     * The offset i counts residues, not doubles; for example, i=10 and j=0 read B[20] and B[21],
     * so B needs at least 2*(i+residues()) entries.
     */
    public final void addPred(double B[], int i) {
	for(int j = 0; j < residues(); ++j) {
	    AA(j).predH += B[(j+i)*2];
	    AA(j).predE += B[(j+i)*2+1];
	}
    }
    
    public final void addPredToArray(double B[], int i) {
	for(int j = 0; j < residues(); ++j) {
	    B[(j+i)*2] += AA(j).predH;
	    B[(j+i)*2+1] += AA(j).predE;
	}
    }
    
    public static final String className(int i)  {
	final String[] classNames = {
	    "Unknown",
		"All-Alpha", "All-Beta", "Alpha/Beta", "Other"
		};
	String s = "Class Error";
	if (i >= 0 && i <= 4) s = classNames[i];
	return s;
    }
    
    public final void clearClassPred() {
	for (int i = 0; i < 4; i++) {
	    // 1-output units
	    out1[i] = 0.0;
	    
	    // 4-output units
	    out4[i] = 0.0;
	}
    }
    
    public final void clearPred() {
	for(int i = 0; i < residues(); i++) {
	    AA(i).predH = 0.0;
	    AA(i).predE = 0.0;
	}
	clearProperty(8);
    }
    
    /**
     * Mode 0 fills t_sm[m], mode 1 fills sm[m], and any other mode fills e_sm. Modes above 2 also
     * work out a second-choice state; 5 to 7 draw random baselines.
     */
    public final void compute2arySM(int mode, int m) {
	int x = 0, y = 0, alt = 0;
	
	if (!getProperty(4)) return;
	
	if (mode == 0) t_sm[m].clear();
	else if (mode == 1) sm[m].clear();
	else e_sm.clear();
	
	// loop through
	for (int i = 0; i < residues(); i++) {
	    // Only gaps are skipped here; 'X' residues are still scored.
	    if (AA(i).type != '-') {
		
		// what is structure?
		if (AA(i).structure == 'H') x = 1;
		else if (AA(i).structure == 'E') x = 2;
		else { x = 0;}
		// States are coded 0 for other, 1 for helix and 2 for sheet, for both actual and predicted
		// structure.
		if (AA(i).predStructure == 'H') y = 1;
		else if (AA(i).predStructure == 'E') y = 2;
		else { y = 0;}
		
		// compute the second-choice prediction
		if (mode > 2) {
		    
		    // if predicted structure is helix
		    if (y == 1) {
			// The remainder 1 - predE - predH stands for the third state; on a tie the second
			// choice is sheet.
			if (AA(i).predE >= (1.0 - AA(i).predE - AA(i).predH))
			    alt = 2;
			else
			    alt = 0;
		    } else if (y == 2) {	 
			if (AA(i).predH >= (1.0 - AA(i).predE - AA(i).predH))
			    alt = 1;
			else
			    alt = 0;
		    } else {
			// For a non-H/E prediction, the second choice is helix unless predE is larger.
			if (AA(i).predH >= AA(i).predE)
			    alt = 1;
			else
			    alt = 2;
		    }
		    
		    // random baseline modes
		    if (mode > 4) {
			// A new unseeded generator is made per residue, so random modes give different
			// matrices on each call.
			Random g = new Random();
			if (mode == 5) {
			    // n lies in 0..99, so 30 draws give helix, 22 give sheet and 48 give other.
			    int n = (int)(100*g.nextDouble());
			    if (n < 30) y = 1;
			    else if (n < 52) y = 2;
			    else y = 0;
			// otherwise pick a random second choice
			} else {
			    if (y == 0) {
				// The draw lies in 0..51, and 30 of 52 values pick helix.
				if ((int)(52*g.nextDouble()) < 30)
				    alt = 1;
				else
				    alt = 2;
			    } else if (y == 1) {
				// 22 of 70 values pick sheet and the rest pick other.
				if ((int)(70*g.nextDouble()) < 22)
				    alt = 2;
				else
				    alt = 0;
			    } else {
				// 30 of 78 values pick helix and the rest pick other.
				if ((int)(78*g.nextDouble()) < 30) alt = 1;
				else alt = 0;
			    }
			}
		    }
		}
		
		// do whatever's called for
		if (mode == 0)
		    t_sm[m].addPrediction(x,y);
		else if (mode == 1)
		    sm[m].addPrediction(x,y);
		else if (mode == 2 || mode == 5)
		    e_sm.addPrediction(x,y);
		else if (mode == 3 || mode == 6) {
		    // Correct predictions count as they are; a wrong one is replaced by its second choice.
		    if (x != y) y = alt;
		    e_sm.addPrediction(x,y);
		} else if (mode == 4 || mode == 7) {
		    // Only mispredicted residues are recorded, paired with their second choice.
		    if (x != y) e_sm.addPrediction(x,alt);
		}
	    }
	}
    }
    
    public final void deleteSM() {
	for(int i=0; i< nstats; i++) {
	    sm[i] = t_sm[i] = r_sm[i] = rt_sm[i] = null;
	}
	nstats = 0;
	sm = t_sm = r_sm = rt_sm = null;
	e_sm = null;
    }
    
    /**
     * Averages the sums built by addClassPred; a denom of 0 gives infinite or NaN outputs.
     */
    public final void divideClassPred(double denom) {
	for (int i = 0; i < 4; i++) {
	    // 1-output units
	    out1[i] /= denom;
	    
	    // 4-output units
	    out4[i] /= denom;
	}
    }
    
    public final void dividePred(double denom) {
	for(int i = 0; i < residues(); i++) {
	    AA(i).predH /= denom;
	    AA(i).predE /= denom;
	}
    }
    
    // transform normalized h,e into prob h,e
    public final void estAccy(IMatrix eh, IMatrix ee, IMatrix ec) {
	for(int i = 0; i < residues(); i++) {
	    int x = 0, y = 0, z = 0;
	    // Truncation maps each value to a bin from 0 to 99; 0.457 becomes 45, and 1.0 is clamped
	    // to 99.
	    int h = (int)(AA(i).predH * 100);
	    int e = (int)(AA(i).predE * 100);
	    
	    // sanity check
	    if (h < 0) h = 0;
	    else if (h > 99) h = 99;
	    if (e < 0) e = 0;
	    else if (e > 99) e = 99;
	    
	    // count to 100 samples
	    int sum = 0, dst = 0;
	    // The square window around (h,e) grows by one bin per pass, so dst 0 covers one cell and
	    // dst 1 covers 3x3. It stops once at least 100 counts are found or after radius 49.
	    while (sum < 100 && dst < 50) {
		x = y = z = 0;
		for(int j = Math.max(0,h-dst); j <= Math.min(99,h+dst); ++j)
		    for(int k = Math.max(0,e-dst); k <= Math.min(99,e+dst); ++k) {
			x += eh.data[j][k];
			y += ee.data[j][k];
			z += ec.data[j][k];
		    }
		sum = x+y+z;
		dst++;
	    }
	    
	    // check the sum
	    if (sum == 0) {
		// An all-zero window leaves both values at 0.
		AA(i).predH = 0.0;
		AA(i).predE = 0.0;
	    } else {
		AA(i).predH = (double)x/sum;
		AA(i).predE = (double)y/sum;
	    }
	}
    }
    
    /**
     * Gaps and 'X' are skipped. alts counts H-to-E and E-to-H switches, and other states in
     * between do not reset last, so H H C E H gives 2. The local alts shadows the field.
     */
    public final int findClass() {
	double len = 0.0;
	
	// clear out pctAA array
	for (int i = 0; i < 20; i++) pctAA[i] = 0.0;
	
	// accumulate amino acid frequencies and structure counts
	int last = 0, nh = 0, ne = 0, alts = 0;
	for (int i = 0; i < residues(); i++) {
	    // skip gaps and unknowns
	    if (AA(i).type != '-' && AA(i).type != 'X') {
		// add to length
		len += 1;
		
		// populate the pctAA array
		for (int j = 0; j < 20; j++)
		    pctAA[j] += ((ProfRes)AA(i)).frequency[j] / 100000.0;
		
		// populate the number of alphas and betas
		if (AA(i).structure == 'H') {
		    nh++;
		    if (last == 2) alts++;
		    last = 1;
		}
		if (AA(i).structure == 'E') {
		    ne++;
		    if (last == 1) alts++;
		    last = 2;
		}
	    }
	}
	
	// if length is 0, return error
	if (len == 0.0) { k_class = 4; return k_class; }
	
	// normalize freqs
	for(int i = 0; i < 20; i++) pctAA[i] /= len;
	
	// Composition is already set when class 0 is returned here.
	if (!getProperty(4)) return (k_class = 0);
	
	double pctAl = nh/len, pctBe = ne/len;
	
	// predict class accordingly
	if (pctAl >= 0.3 && len >= 75 && (pctAl/(pctAl+pctBe)) >= 0.85)
	    k_class = 1;
	else if (pctAl < 0.10 && len >= 99)
	    k_class = 2;
	else if (pctAl >= 0.15 && pctBe >= 0.05 && len >= 138 && alts >= 2)
	    k_class = 3;
	else
	    k_class = 4;
	return k_class;
    }
    
    /**
     * A residue counts as helix at tr when predH reaches tr and is not below predE; otherwise it
     * counts as sheet if predE reaches tr. With tr=0.4, predH 0.65 and predE 0.2 count in both
     * pctH and pctHS.
     */
    public final void findInputs(double tr) {
	pctH = pctES = pctHS = pctE = 0.0;
	double len = 0.0;
	int last = 0;
	alts = 0;
	
	// count predicted helix and sheet residues
	for (int i = 0; i < residues(); i++) {
	    // skip gaps and unknowns
	    if (AA(i).type != '-' && AA(i).type != 'X') {
		
		// increase length
		len += 1.0;
		
		// save values
		if (AA(i).predH >= tr && AA(i).predH >= AA(i).predE)
		    pctH += 1.0;
		else if (AA(i).predE >= tr)
		    pctE += 1.0;
		if (AA(i).predH >= (tr+0.2) && AA(i).predH >= AA(i).predE)
		    pctHS += 1.0;
		else if (AA(i).predE >= (tr+0.2))
		    pctES += 1.0;
		
		// count alternations between alphas and betas
		if (AA(i).predStructure == 'H') {
		    if (last == 2) alts++;
		    last = 1;
		}
		if (AA(i).predStructure == 'E') {
		    if (last == 1) alts++;
		    last = 2;
		}
	    }
	}
	
	// normalize percentages
	pctH /= len;
	pctE /= len;
	pctHS /= len;
	pctES /= len;
    }
    
    public final void loadClassPred(double G[], int i) {
	for (int j = 0; j < 4; j++) {
	    // 1-output units
	    out1[j] = G[i*8+j*2];
	    
	    // 4-output units
	    out4[j] = G[i*8+j*2+1];
	}
    }
    
    public final void loadPred(double B[], int i) {
	for(int j = 0; j < residues(); ++j) {
	    AA(j).predH = B[(j+i)*2];
	    AA(j).predE = B[(j+i)*2+1];
	}
    }
    
    // monomer factories
    public Monomer newMonomer()	{
	// PR() casts to PCPRes, which holds because every factory builds one.
	ProfRes ai = new PCPRes();
	ai.allocSeqs(sequences());
	return ai;
    }
    public Monomer newMonomer(char c) {
	ProfRes ai = new PCPRes(c);
	ai.allocSeqs(sequences());
	return ai;
    }
    public Monomer newMonomer(String t) {
	ProfRes ai = new PCPRes(t);
	ai.allocSeqs(sequences());
	return ai;
    }
    
    /**
     * Existing matrices are kept up to the new size. New slots clone the last old matrix, so going
     * from 2 to 4 copies slot 1 into slots 2 and 3. Starting from zero, they are fresh 3-state
     * matrices.
     */
    public final void newSM(int s) {
	SimMatrix new_sm[] = null, new_t_sm[] = null, new_r_sm[] = null, new_rt_sm[] = null;
	
	// if already is this big, return
	if (s == nstats) return;
	
	// if nstats is not zero, store old array
	int old = nstats;
	if (nstats != 0) {
	    new_sm = new SimMatrix[nstats];
	    new_t_sm = new SimMatrix[nstats];
	    new_r_sm = new SimMatrix[nstats];
	    new_rt_sm = new SimMatrix[nstats];
	    for(int i = 0; i < nstats; i++) {
		new_sm[i] = sm[i];
		new_t_sm[i] = t_sm[i];
		new_r_sm[i] = r_sm[i];
		new_rt_sm[i] = rt_sm[i];
	    }
	}
	
	// create new arrays, assign old ones
	sm = new SimMatrix[s];
	t_sm = new SimMatrix[s];
	r_sm = new SimMatrix[s];
	rt_sm = new SimMatrix[s];
	if (e_sm == null) e_sm = new SimMatrix(3);
	nstats = s;
	for (int i = 0; i < Math.min(old, nstats); i++) {
	    sm[i] = new_sm[i];
	    t_sm[i] = new_t_sm[i];
	    r_sm[i] = new_r_sm[i];
	    rt_sm[i] = new_rt_sm[i];
	}
	
	// create new elements, as cloned from last of old array
	for (int i = old; i < nstats; i++) {
	    if (old != 0) {
		sm[i] = new SimMatrix(new_sm[old-1]);
		t_sm[i] = new SimMatrix(new_t_sm[old-1]);
		r_sm[i] = new SimMatrix(new_r_sm[old-1]);
		rt_sm[i] = new SimMatrix(new_rt_sm[old-1]);
	    } else {
		sm[i] = new SimMatrix(3);
		t_sm[i] = new SimMatrix(3);
		r_sm[i] = new SimMatrix(3);
		rt_sm[i] = new SimMatrix(3);
	    }
	}
    }
    
    public final int predDiffs(PredClassProfile r2) {
	int diffs = 0;
	// Returns -1 when lengths differ, which cannot be mistaken for a count.
	if (residues() != r2.residues()) return -1;
	
	// just run through comparing given fields
	for(int i = 0; i < residues(); i++) {
        if(AA(i).predStructure != r2.AA(i).predStructure) diffs++;
	}
	
	// return results
	return diffs;
    }
    
    /**
     * classifies the profile from its predicted secondary structure and
     * stores the result in p_class.
     **/
    public final void predictClassDirectly() {
	double len = 0.0;
	int last = 0, nh = 0, ne = 0, alts = 0;
	// Slot 0 is overwritten below, so only the flag slots need clearing.
	for (int i = 1; i < 5; i++) p_class[i] = 0;
	// count predicted helix and sheet residues
	for (int i = 0; i < residues(); i++) {
	    // skip gaps and unknowns
	    if (AA(i).type != '-' && AA(i).type != 'X') {
		
		// add to length
		len += 1;
		
		// populate the number of alphas and betas
		if (AA(i).predStructure == 'H') {
		    nh++;
		    if (last == 2) alts++;
		    last = 1;
		}
		if (AA(i).predStructure == 'E') {
		    ne++;
		    if (last == 1) alts++;
		    last = 2;
		}
	    }
	}
	
	// if length is zero, return error
	if (len == 0.0) { p_class[0] = p_class[4] = 4; return; }
	
	// calculate percent helix and sheet in sequence
	double pctAl = nh/len, pctBe = ne/len;
	
	// predict class accordingly
	if (pctAl >= 0.3 && len >= 75 && (pctAl/(pctAl+pctBe)) >= 0.85)
	    p_class[0] = 1;
	else if (pctAl < 0.10 && len >= 99)
	    p_class[0] = 2;
	else if (pctAl >= 0.15 && pctBe >= 0.05 && len >= 138 && alts >= 2)
	    p_class[0] = 3;
	else
	    p_class[0] = 4;
	p_class[p_class[0]] = p_class[0];
    }
    
    // printing
    public final void print2ary(Printf pf, int s) {
	// An out-of-range index prints nothing; print errors are ignored.
	if (s < 0 || s >= nstats) return;
	try {
	    pf.printf("   2ary pred for %s", name);
	    pf.printf(" (%d res): ", residues());
	    if (!sm[s].isEmpty())
		pf.printf("Q3 = %.3f", sm[s].pctRight());
	    else
		pf.printf("Q3 unknown");
	    if (!r_sm[s].isEmpty()) {
		pf.printf(", unred Q3 = %.3f", r_sm[s].pctRight());
	    }
	    pf.printf("\n");
	} catch (IOException e) {}
    }
    
    public final void printClass(Printf pf) {
	try {
	    pf.printf("   Class of %s", name);
	    pf.printf(" (%d res)", residues());
	    pf.printf(" is %s.\n", className(k_class));
	    
	    // print out 4-output unit answers
	    pf.printf("     4-output predictions - %.2f A,", out4[0]);
	    pf.printf(" %.2f B,", out4[1]);
	    pf.printf(" %.2f A/B,", out4[2]);
	    pf.printf(" %.2f O", out4[3]);
	    pf.printf(" (%s)\n", className(p_class[0]));
	    
	    // print out 1-output unit answers
	    pf.printf("     1-output predictions - %.2f A (", out1[0]);
	    if (p_class[1] != 0)
		pf.printf("%c", 'Y');
	    else pf.printf("%c", 'N');
	    pf.printf("), %.2f B (", out1[1]);
	    if (p_class[2] != 0)
		pf.printf("%c", 'Y');
	    else pf.printf("%c", 'N');
	    pf.printf("), %.2f A/B (", out1[2]);
	    if (p_class[3] != 0)
		    pf.printf("%c", 'Y');
		else pf.printf("%c", 'N');
	    pf.printf("), %.2f O (", out1[3]);
	    if (p_class[4] != 0)
		    pf.printf("%c", 'Y');
		else pf.printf("%c", 'N');
	    pf.printf(")\n");
	} catch (IOException e) {}
    }
    
    /**
     * prints a message indicating what the actual class is and what the
     * predicted class is from class assignment
     **/
    public final void printDirectClassPrediction(Printf pf) {
	try {
	    if (name != null)
		pf.printf("   Class of %s", name);
	    else
		pf.printf("   Class of generic profile");
	    pf.printf(" (%d res) is ", residues());
	    pf.printf("%s.  Predicted ", className(k_class));
	    pf.printf("%s.\n", className(p_class[0]));
	} catch (IOException e) {}
    }
    
    // i/o classes
    protected boolean recognizeAndRead(String hdr, BufferedReader in, Printf p)
	throws IOException {
	boolean ret = super.recognizeAndRead(hdr, in, p);
	// The actual class is recomputed from the residues just read.
	if (ret) findClass();
	return ret;
    }
    
    public final void saveClassPred(double G[], int i) {
	for (int j = 0; j < 4; j++) {
	    // 1-output units
	    G[i*8+j*2] = out1[j];
	    
	    // 4-output units
	    G[i*8+j*2+1] = out4[j];
	}
    }
    
    public final void savePred(double B[], int i) {
	for(int j = 0; j < residues(); ++j) {
	    B[(j+i)*2] = AA(j).predH;
	    B[(j+i)*2+1] = AA(j).predE;
	}
    }
    
    protected Polymer splitCopy() {
	// Builds this subclass so that the split copy keeps its prediction fields.
	PredClassProfile dest = new PredClassProfile();
	dest.splitCopy(this);
	return dest;
    }
};
