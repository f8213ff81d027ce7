/*
 * Predicts protein secondary structure and structural class in three stages, working over the
 * profiles reached through the inherited n() and pcp(p). A windowed level-1 network writes
 * per-residue predH/predE. copyLvl1HE saves those as h_1/e_1, and a level-2 network reads them
 * back. Separate class networks take per-protein composition inputs: one with 4 outputs and four
 * with 1 output each. Cutoffs turn the raw outputs into labels, and the fcut methods choose each
 * cutoff by sweeping it from 0 in 0.01 steps. The shared matrices SM, r_SM, CSM and CSM1 gather
 * the statistics that the print methods report, and vars must be set before any prediction or
 * translation.
 */
package cohen.mol.lib.pred2ary;

import cohen.IO;
import cohen.io.Printf;
import cohen.math.CorrectMatrix;
import cohen.math.IMatrix;
import cohen.math.SimMatrix;
import cohen.util.JMC;
import cohen.util.NeuralNet;

import java.io.BufferedReader;
import java.io.IOException;

/**
  A subclass of cohen.mol.lib.pred2ary.PCPSet designed to handle the
  three stages of prediction.
  <p>
  <b>USE_LENGTH_INFO</b><br>
  If false, the length-based rules in translateClass are not applied
  when assigning structure class.
**/

public class TPSet extends PCPSet {

  /**
   * Read only by translateClass: when true, proteins under 75, 99 or 138 residues have some
   * classes ruled out.
   */
  public static final boolean USE_LENGTH_INFO = true;

  public static final boolean CLASS_AA = true;

  public static final boolean CLASS_2ARY = true;

  public static final boolean CLASS_STRONG = true;

  /**
   * Number of statistics slots allocated in each profile by newSM. compute2arySM raises it when
   * asked for slot n >= nstats, and the by-class printers read slot nstats-1, so it must be at
   * least 1 there.
   */
  public int nstats;

  /**
   * Sum of each profile's r_sm/rt_sm slot, which copyUnreducedStats fills with copies of sm/t_sm.
   * Stays empty after compute2arySM with method 2.
   */
  public SimMatrix r_SM;

  /**
   * 3x3 residue confusion matrix with indices 0 coil, 1 helix, 2 strand as in name2ary.
   * print2aryStats reads data[actual][predicted].
   */
  public SimMatrix SM;

  /* A confusion matrix used in computing an overall correlation
     coefficient of the 4-way re-classification made from the outputs
     of the 4 networks trained to predict each structure class
     separately. */

  public SimMatrix CSM;

  /* Four confusion matrices used in computing the correlation
     coefficient and success rates of the 4 networks trained to predict
     each structure class separately. */

  public CorrectMatrix []CSM1;

  /**
   * Threshold applied to predH/predE by translate2ary. predict2ary treats 0 as "do not
   * re-translate".
   */
  public double cutoff_2ary;

  /**
   * Level-2 threshold chosen by fcutLvl2. predictLvl2 swaps it into cutoff_2ary, and findInputs
   * prefers it whenever it is nonzero.
   */
  public double cutoff_lvl2;

  /**
   * One threshold per 1-output class network, compared with out1[c] in translateClass. Index c
   * stands for class c+1.
   */
  public double []cutoff_class;

  /**
   * Shared by reference with copies made by the copy constructor and set to null by clear. Every
   * prediction and translation path calls JMC.fatal when it is null.
   */
  public NetVars vars;

  /**
   * Network settings. getNetworkStats overwrites window widths and hidden sizes from the
   * dimensions of a stored network, so those fields follow the loaded weights rather than the
   * defaults.
   */
  public static class NetVars {

    PCPSet t_set;

    int training_class;

    /**
     * Defaults are hidden sizes 8 (level 1), 10 (level 2) and 5 (class), with reduce_A and
     * reduce_B switched on.
     */
    public NetVars() {
      hls = 8; hls_2 = 10; c_hls = 5;
      reduce_B = true;
      reduce_A = true;
    }

    public int seed;

    public boolean use_sd;

    public boolean print_e;

    /* Input layer vars: */

    public boolean aapercent, aapercent_2;

    /**
     * Level-1 windows take 22 inputs per position and level-2 windows take 2, so these widths fix
     * the network input sizes; for example, 15*22 = 330 level-1 inputs.
     */
    public int w_w = 15, w_w_2 = 19;

    /* Hidden layer vars: */

    public int hls, hls_2;

    /* Output layer vars: */

    public int numsmooth = 1, numsmooth_2;

    public double lowerror, lowerror_2;

    public double maxerror, maxerror_2;

    /**
     * Selects which of the two labelling rules translate2ary applies.
     */
    public boolean new_cutoff;

    /* Training vars: */

    public boolean show_individual;

    public boolean jackknife;

    public int sets;

    public boolean jackknife_2;

    public int sets_2;

    public int steps, steps_2;

    public int test, test_2;

    public int c_sets, b_sets;

    public boolean best_stop;

    public boolean c_jackknife;

    /**
     * getNetworkStats sets c_hls from the class network's hidden layer, or to 0 when that network
     * has no hidden layer.
     */
    public int c_hls, c_steps, c_test;

    public double c_lowerror, c_maxerror;

    /* Reduction options */

    public boolean show_reduce;

    public boolean reduce_A, reduce_B, reduce_AB, reduce_O;

    /**
      Determines the network architecture from the dimensions of the
      given network.
      @param type 2 for the class network, 1 for the level-2 network,
      anything else for the level-1 network.
    **/

    public final void getNetworkStats(int type, NeuralNet n) {

      // Every overload ends in the int[] form, which reads only the layer sizes.
      getNetworkStats(type,n.getDimensions());

    }

    public final void getNetworkStats(int type, BufferedReader r)

      throws IOException {

      getNetworkStats(type,NeuralNet.getDimensions(r));

    }

    public final void getNetworkStats(int type, String file)

      throws IOException {

      // The reader is closed in finally, so it is released even when reading the dimensions throws
      // IOException.
      BufferedReader r = IO.openReader(file);

      try {

	getNetworkStats(type,r);

      } finally {

	r.close();

      }

    }

    /**
     * dims holds the unit count of each layer, input first and output last. With exactly 3 layers
     * dims[1] becomes the hidden size; any other count sets it to 0. Input and output sizes are
     * checked against the shapes the predict methods build, and JMC.fatal is called on a mismatch.
     */
    public final void getNetworkStats(int type, int []dims) {

      int layers = dims.length;

      if (type == 2) {

	// The expected class input size works out as 1+20+3+2 = 26 units, matching the 26 inputs
	// (indices 0..25) that predictClassRaw sets.
	int input_size = 1;

	input_size += 20;   /* amino acid freq's */
	input_size += 3;    /* % helix/strand/coil */
	input_size += 2;    /* % helix/strand */

	if (dims[0] != input_size) {
	  JMC.fatal("Class weights should have "
		    + "input layer of " + input_size + " units");
	}

      } else if (type == 1) {

	// Each level-2 window position uses two inputs, so 38 inputs gives a width of 19. The amino
	// acid percentage inputs are assumed absent.
	w_w_2 = dims[0]/2;

	aapercent_2 = false;

      } else {

	// Each level-1 position uses 21 sparse inputs plus 1 weight input, so 330 inputs gives w_w =
	// 15. Percentages are again assumed absent.
	w_w = dims[0]/22;

	aapercent = false;

      }

      if (layers == 3) {

	if (type == 2) {

	  c_hls = dims[1];

	} else if (type == 1) {

	  hls_2 = dims[1];

	} else {

	  hls = dims[1];

	}

      } else {

	if (type == 2) {

	  c_hls = 0;

	} else if (type == 1) {

	  hls_2 = 0;

	} else {

	  hls = 0;

	}

      }

      // The level-1 and level-2 networks produce helix and strand outputs, so they must end in 2
      // units; the class network must end in 4.
      if (type != 2) {

	if (dims[layers-1] != 2) {

	  JMC.fatal("2ary weights in should have "
		    + "output layer of 2 units");

	}

      } else {

	if (dims[layers-1] != 4) {

	  JMC.fatal("Class weights should have "
		    + "output layer of 4 units");

	}

      }

    }

  }

  /**
   * Every confusion matrix starts empty: 3x3 for residues, 4x4 for the class vote, and four size-4
   * CorrectMatrix objects, one per 1-output network.
   */
  public TPSet() {

    this.CSM1 = new CorrectMatrix[4];

    for (int c = 0; c < 4; c++) {

      this.CSM1[c] = new CorrectMatrix(4);

    }

    this.r_SM = new SimMatrix(3);

    this.SM = new SimMatrix(3);

    this.CSM = new SimMatrix(4);

    this.cutoff_class = new double[4];

  }

  /**
   * Matrices and cutoffs are copied into new objects, so later statistics on either set stay
   * separate. vars is the one field that stays shared.
   */
  public TPSet(TPSet s) {

    super(s);

    this.nstats = s.nstats;

    this.vars = s.vars;

    this.CSM1 = new CorrectMatrix[4];

    for (int c = 0; c < 4; c++) {

      this.CSM1[c] = new CorrectMatrix(s.CSM1[c]);

    }

    this.r_SM = new SimMatrix(s.r_SM);

    this.SM = new SimMatrix(s.SM);

    this.CSM = new SimMatrix(s.CSM);

    this.cutoff_class = new double[4];

    this.cutoff_2ary = s.cutoff_2ary;

    this.cutoff_lvl2 = s.cutoff_lvl2;

    for (int c = 0; c < 4; c++) {

      this.cutoff_class[c] = s.cutoff_class[c];

    }

  }

  /**
   * Lets statistics computed on several sets be summed into this one. A null set is ignored.
   */
  public final void addSM(TPSet s) {

    if (s == null) {

      return;

    }

    this.SM.add(s.SM);

    this.r_SM.add(s.r_SM);

    this.CSM.add(s.CSM);

    for (int c = 0; c < 4; c++) {

      this.CSM1[c].add(s.CSM1[c]);

    }

  }

  /**
   * Resets cutoffs, vars and nstats but leaves the confusion matrices as they are; clearSM empties
   * those.
   */
  public void clear() {

    super.clear();

    this.vars = null;

    this.cutoff_2ary = 0;

    this.cutoff_lvl2 = 0;

    for (int c = 0; c < 4; c++) {

      this.cutoff_class[c] = 0;

    }

    this.nstats = 0;

  }

  public final void clearSM() {

    this.SM.clear();

    this.r_SM.clear();

    this.CSM.clear();

    for (int c = 0; c < 4; c++) {

      this.CSM1[c].clear();

    }

  }

  /**
   * method 0 sums the test matrices t_sm/rt_sm, method 1 sums the final matrices sm/r_sm, and any
   * other value sums e_sm into SM only. Each profile computes its own slot-n matrices before they
   * are added.
   */
  public final void compute2arySM(int method, int n) {

    /* Sets up the confusion matrix comparing predicted and actual
       secondary structure. */

    if (n > nstats-1) {

      // Grows the slots when needed: with nstats 0 and n 0, newSM(1) is called so slot 0 exists.
      newSM(n+1);

    }

    int p;

    // Both sums restart from zero, so repeated calls during a cutoff sweep do not accumulate.
    this.SM.clear();

    this.r_SM.clear();

    for (p = 0; p < n(); p++) {

      this.pcp(p).compute2arySM(method,n);

      if (method == 0) { /* test statistics */

	this.SM.add(this.pcp(p).t_sm[n]);

	this.r_SM.add(this.pcp(p).rt_sm[n]);

      } else if (method == 1) { /* final statistics */

	this.SM.add(this.pcp(p).sm[n]);

	this.r_SM.add(this.pcp(p).r_sm[n]);

      } else { /* estimated accuracy */

	this.SM.add(this.pcp(p).e_sm);

      }

    }

  }

  /**
   * Known and predicted classes are 1-based, with 0 meaning none. Proteins with either one at 0
   * are skipped. Each counted protein adds one 4-way vote to CSM and one entry to each of the four
   * CSM1 matrices.
   */
  public final void computeClassSM() {

    int k_class;

    int p_class;

    this.CSM.clear();

    for (int c = 0; c < 4; c++) {

      this.CSM1[c].clear();

    }

    for (int p = 0; p < n(); p++) {

      if ((this.pcp(p).k_class != 0) &&
	  (this.pcp(p).p_class[0] != 0)) {

	k_class = this.pcp(p).k_class-1;

	p_class = this.pcp(p).p_class[0]-1;

	this.CSM.addPrediction(k_class,p_class);

	for (int c = 0; c < 4; c++) {

	  // Counted as correct for network c only when that network's flag equals the known class. For
	  // example, with a known class of 2, only network 1 can record a correct entry; the other
	  // three record a wrong entry under class index 1.
	  if (this.pcp(p).p_class[c+1] == k_class+1) {

	    this.CSM1[c].addCorrect(k_class);

	  } else {

	    this.CSM1[c].addWrong(k_class);

	  }

	}

      }

    }

  }

  /**
   * Must run after level-1 prediction and before predictLvl2HE, which reads h_1/e_1 and overwrites
   * predH/predE.
   */
  public final void copyLvl1HE() {

    for (int p = 0; p < n(); p++) {

      for (int r = 0; r < this.pcp(p).residues(); r++) {

	this.pcp(p).PR(r).h_1 = this.pcp(p).PR(r).predH;

	this.pcp(p).PR(r).e_1 = this.pcp(p).PR(r).predE;

      }

    }

  }

  /**
   * Slot n must already exist (n < nstats). The copies are new objects, so later changes to
   * sm/t_sm leave them untouched.
   */
  public final void copyUnreducedStats(int n) {

    for (int p = 0; p < n(); p++) {

      this.pcp(p).r_sm[n] = new SimMatrix(this.pcp(p).sm[n]);
      this.pcp(p).rt_sm[n] = new SimMatrix(this.pcp(p).t_sm[n]);

    }

  }

  /**
   * nstats is reset to 0, so the next compute2arySM call allocates slots again.
   */
  public final void deleteSM() {

    for (int p = 0; p < n(); p++) {

      this.pcp(p).deleteSM();

    }

    this.nstats = 0;

  }

  /**
   * Per-protein estimates are translated and then summed into SM through method 2 with slot 0.
   */
  public final void estAccy(IMatrix h, IMatrix e, IMatrix c) {

    for (int p = 0; p < this.n(); p++) {

      this.pcp(p).estAccy(h,e,c);

    }

    this.translateEA();

    this.compute2arySM(2,0);

  }

  /**
   * Fills three 100x100 histograms, one each for actual H, actual E and everything else, indexed
   * by predH and predE percent. Each matrix must be at least 100x100.
   */
  public final void estAccyCount(IMatrix h, IMatrix e, IMatrix c) {

    h.setValue(0);
    e.setValue(0);
    c.setValue(0);

    for (int p = 0; p < this.n(); p++) {

      for (int r = 0; r < this.pcp(p).residues(); r++) {

	int r_h = (int)(this.pcp(p).PR(r).predH*100);
	int r_e = (int)(this.pcp(p).PR(r).predE*100);

	// Truncation and clamping keep the indices in 0..99: predH 0.734 gives 73, 1.2 gives 99, and
	// -0.1 gives 0.
	if (r_h < 0) { r_h = 0; } else if (r_h > 99) { r_h = 99; }
	if (r_e < 0) { r_e = 0; } else if (r_e > 99) { r_e = 99; }

	if (this.pcp(p).PR(r).structure == 'H') {

	  h.data[r_h][r_e]++;

	} else if (this.pcp(p).PR(r).structure == 'E') {

	  e.data[r_h][r_e]++;

	} else {

	  c.data[r_h][r_e]++;

	}

      }

    }

  }

  /**
   * With n null, the predH/predE values already present are reused; fcutLvl2 relies on this after
   * running level 2. The sweep scores each cutoff on test statistics in slot x and leaves the best
   * cutoff applied.
   */
  public final double fcut2ary(NeuralNet n, int x, Printf stats) {

    double C = 0;

    // Starts at -3, below any sum of three correlations that are each at least -1, so the first
    // cutoff tried is always accepted.
    double holder = -3;

    if (stats != null) {

      try {

	stats.printf("\nFinding optimal cutoff\n");

      } catch (IOException e) { }
    }

    if (n != null) {

      this.predict2aryHE(n);

      if (this.vars == null) {

	JMC.fatal("Uninitialized network vars");

      }

      this.smooth(this.vars.numsmooth);

    }

    this.cutoff_2ary = 0;

    do {

      this.translate2ary();

      this.filterPred();

      /* Each cutoff is scored by the summed correlation coefficients
	 of the test statistics in slot x. */

      this.compute2arySM(0,x);

      double C0 = this.SM.matthews(0);

      double C1 = this.SM.matthews(1);

      double C2 = this.SM.matthews(2);

      // Using >= means a tie moves the choice to the later, higher cutoff.
      if (C1 + C2 + C0 >= holder) {

	holder = C1 + C2 + C0;

	C = this.cutoff_2ary;

      }

      // Repeated addition of 0.01 tries about 101 cutoffs from 0 to roughly 1.00.
      this.cutoff_2ary += 0.01;

    } while (this.cutoff_2ary < 1.01);

    // The best cutoff is applied again so that labels and SM match it when the method returns,
    // rather than matching the last cutoff tried.
    this.cutoff_2ary = C;

    this.translate2ary();

    this.filterPred();

    this.compute2arySM(0,x);

    if (stats != null) {

      double C0 = this.SM.matthews(0);

      double C1 = this.SM.matthews(1);

      double C2 = this.SM.matthews(2);

      double P = this.SM.pctRight();

      try {

	stats.printf("  best C = %.3f:",this.cutoff_2ary);
	stats.printf("  %.2f%%",P);
	stats.printf(" %.2f",C1);
	stats.printf(" %.2f",C2);
	stats.printf(" %.2f\n",C0);

	stats.flush();

      } catch (IOException e) { }

    }

    return this.cutoff_2ary;

  }

  /**
   * Each class cutoff is swept on its own, in class order. CSM1[i] depends only on cutoff_class[i]
   * (through p_class[i+1]), so the order does not change the chosen values.
   */
  public final void fcutClass(NeuralNet n, NeuralNet []n1, Printf stats) {

    if ((n != null) && (n1 != null)) {

      this.predictClassRaw(n,n1);

    }

    for (int i = 0; i < 4; i++) {

      double C = 0;

      double holder = -3;

      if (stats != null) {

	try {

	  stats.printf("\nFinding optimal cutoff for %s class\n",
		       PredClassProfile.className(i+1));

	} catch (IOException e) { }

      }

      this.cutoff_class[i] = 0;

      do {

	this.translateClass();

	this.computeClassSM();

	double c = this.CSM1[i].matthews(i);

	// Starting from holder -3 with >= again selects the highest of any tied cutoffs.
	if (c >= holder) {

	  holder = c;

	  C = this.cutoff_class[i];

	}

	this.cutoff_class[i] += 0.01;

      } while (this.cutoff_class[i] < 1.01);

      // The class loops leave each cutoff at its best value, and CSM/CSM1 end up reflecting all
      // four final cutoffs.
      this.cutoff_class[i] = C;

      this.translateClass();

      this.computeClassSM();

      if (stats != null) {

	try {

	  stats.printf("  best C = %.3f: ",this.cutoff_class[i]);

	  stats.printf(" %.2f%%",this.CSM1[i].pctRightActually(i));

	  stats.printf(" %.2f\n",this.CSM1[i].matthews(i));

	  stats.flush();

	} catch (IOException e) { }

      }

    }

  }

  /**
   * Runs level 2, reuses the level-1 sweep on the new outputs, stores the result in cutoff_lvl2
   * and puts cutoff_2ary back. Residue labels and SM stay at the level-2 best.
   */
  public final double fcutLvl2(NeuralNet n, int x, Printf stats) {

    double c_tmp = this.cutoff_2ary;

    double c0;

    if (n != null) {

      this.predictLvl2HE(n);

      if (this.vars == null) {

	JMC.fatal("Uninitialized network vars");

      }

      this.smooth(this.vars.numsmooth_2);

    }

    c0 = this.fcut2ary(null,x,stats);

    this.cutoff_lvl2 = this.cutoff_2ary;

    // Restores the level-1 cutoff that fcut2ary overwrote.
    this.cutoff_2ary = c_tmp;

    return c0;

  }

  public final void filterPred() {

    for (int p = 0; p < this.n(); p++) {

      this.pcp(p).filterPred();

    }

  }

  /**
   * A cutoff_lvl2 of 0 counts as unset, so the level-1 cutoff is used instead.
   */
  public final void findInputs() {

    double c = 0;

    if (this.cutoff_lvl2 != 0) {

      c = this.cutoff_lvl2;

    } else {

      c = this.cutoff_2ary;

    }

    for (int p = 0; p < this.n(); p++) {

      this.pcp(p).findInputs(c);

    }

  }

  /**
   * Index convention shared by SM and the print methods; any other value throws.
   */
  public final String name2ary(int structure) {

    if (structure == 0) {

      return "Coil";

    } else if (structure == 1) {

      return "Helix";

    } else if (structure == 2) {

      return "Strand";

    } else {

      throw new IllegalArgumentException
	("No 2ary name for " + String.valueOf(structure));

    }

  }

  /**
   * Allocates n statistics slots in each profile and records n in nstats.
   */
  public void newSM(int n) {

    for (int p = 0; p < this.n(); p++) {

      this.pcp(p).newSM(n);

    }

    this.nstats = n;

  }

  /**
   * Outputs are smoothed numsmooth times before labelling. The summary line prints only when stats
   * is given, the set is non-empty and the first profile has property 4.
   */
  public final void predict2ary(NeuralNet n, int x, Printf stats) {

    /* Runs the level-1 network if one is given, assigns structure
       and stores the final statistics in slot x. */

    if (stats != null) {

      try {

	stats.printf("\nDoing 2ary prediction.  Cutoff = %.3f\n",
		     this.cutoff_2ary);

      } catch (IOException e) { }

    }

    if (n != null) {

      this.predict2aryHE(n);

      if (this.vars == null) {

	JMC.fatal("Uninitialized network vars");

      }

      this.smooth(this.vars.numsmooth);

    }

    // A cutoff of 0 skips translation, so any labels already present, for example those left by a
    // sweep, are kept.
    if (this.cutoff_2ary != 0) {

      this.translate2ary();

      this.filterPred();

    }

    this.compute2arySM(1,x);

    if ((stats != null) && (this.n() != 0) &&
	(this.pcp(0).getProperty(4))) {

      double P = this.SM.pctRight();

      double C0 = this.SM.matthews(0);
      double C1 = this.SM.matthews(1);
      double C2 = this.SM.matthews(2);

      try {

	stats.printf("  %.2f%%",P);
	stats.printf(" %.2f",C1);
	stats.printf(" %.2f",C2);
	stats.printf(" %.2f\n",C0);

	stats.flush();

      } catch (IOException e) { }

    }

  }

  /**
   * Sliding-window propagation with a sparse input list. Net inputs are 21*pos (out-of-window
   * flag), 21*pos+aa+1 (frequency), w_w*21+pos (weight) and w_w*22+k (percentages). xin lists, in
   * order, the iaa percentage indices, the w_w weight indices and the nin active sparse indices.
   * Only this list is passed to sparseProp.
   */
  public final void predict2aryHE(NeuralNet n) {

    /* Predict the secondary structure helix and strand values using
       the neural network to which n points. */

    int iaa = 0;

    if (this.vars == null) {

      JMC.fatal("Uninitialized network vars");

    }

    if (this.vars.aapercent) {

      iaa = 20;

    }

    /* this.vars.w_w*22 = # of inputs for this window width; the iaa
       amino acid percentages follow them.

       xin is an array that maps data positions to net positions;
       dead holds the number of sparse inputs at each window position. */

    int xin[] = new int[this.vars.w_w*22 + iaa];

    int dead[] = new int[this.vars.w_w];

    // Percentage indices do not depend on the protein, so they are set once outside the protein
    // loop.
    for (int j = 0; j < iaa; j++) { xin[j] = this.vars.w_w*22 + j; }

    for (int p = 0; p < this.n(); p++) { // For each protein

      for (int ii = 0; ii < iaa; ii++) {

	n.setInput(this.vars.w_w*22 + ii,this.pcp(p).pctAA[ii]);

      }

      /* Window positions before the first residue. */

      for (int j = 0; j < (this.vars.w_w-1)/2; j++) {

	// Positions before the first residue get only the out-of-window flag (1.0) and weight 0.5.
	// With w_w 15, positions 0..6 are padding and position 7 centres on residue 0.
	xin[iaa+this.vars.w_w+j] = 21*j;

	n.setInput(xin[iaa+this.vars.w_w+j],1.0);

	dead[j] = 1;

	xin[iaa+j] = this.vars.w_w*21+j;

	n.setInput(xin[iaa+j],0.5);

      }

      // xis counts the sparse entries that belong to window position 0, which are dropped at the
      // first shift. Position 0 is always padding here and holds exactly one entry.
      int xis = 1;

      int nin = (this.vars.w_w-1)/2;

      /* Remaining window positions for the first residue. */

      for (int j = (this.vars.w_w-1)/2; j < this.vars.w_w; j++) {

	// Positions past the end of a short protein are padded the same way as the leading positions.
	if (j-(this.vars.w_w-1)/2 < this.pcp(p).residues()) {

	  dead[j] = 0;

	  for (int r = 0; r < 20; r++) {

	    // Frequencies become inputs scaled by 1/100000, so 50000 gives 0.5. Zero frequencies are
	    // left out of the sparse list.
	    int f = this.pcp(p).PR(j-(this.vars.w_w-1)/2).frequency[r];

	    if (f != 0) {

	      xin[iaa+this.vars.w_w+nin] = 21*j + r+1;

	      n.setInput(xin[iaa+this.vars.w_w+nin],f/100000.0);

	      nin++;

	      dead[j]++;

	    }

	  }

	  xin[iaa+j] = this.vars.w_w*21+j;

	  n.setInput(xin[iaa+j],this.pcp(p).PR(j-(this.vars.w_w-1)/2).weight/2.0);

	} else {

	  xin[iaa+this.vars.w_w+nin] = 21*j;

	  n.setInput(xin[iaa+this.vars.w_w+nin],1.0);

	  nin++;

	  dead[j] = 1;

	  xin[iaa+j] = this.vars.w_w*21+j;

	  n.setInput(xin[iaa+j],0.5);

	}

      }

      /* The values of xin and dead are now set up correctly. */

      /* For each prediction to be made: */

      for (int i = 0; i < this.pcp(p).residues(); i++) {

	// Listed count = nin sparse entries + w_w weights + iaa percentages.
	n.sparseProp(xin,nin + this.vars.w_w + iaa);

	this.pcp(p).PR(i).predH = n.output(0);

	this.pcp(p).PR(i).predE = n.output(1);

	/* Shift the sparse inputs one window position to the left,
	   dropping those of the first position. */

	for (int r = xis; r < nin; r++) {

	  // Moving each input down by 21 shifts it one window position left. Ascending order writes
	  // only to indices that have already been read, and the loop compacts the list over the xis
	  // dropped entries.
	  n.setInput(xin[iaa+this.vars.w_w+r]-21,n.input(xin[iaa+this.vars.w_w+r]));

	  xin[iaa+this.vars.w_w+r-xis] = xin[iaa+this.vars.w_w+r]-21;

	}

	nin -= xis;

	/* Perform remaining input data position shift. */

	for (int r = 0; r < this.vars.w_w-1; r++) {

	  // dead and the weight values shift left with the window, while the weight indices in xin
	  // stay fixed.
	  dead[r] = dead[r+1];

	  n.setInput(xin[iaa+r],n.input(xin[iaa+r+1]));

	}

	/* Setting up for next iteration. */

	xis = dead[0];

	// xis is now the entry count of the new first position, ready for the next shift. The new last
	// position holds residue i+(w_w+1)/2; with w_w 15 and i 0 that is residue 8, the right edge of
	// the window centred on residue 1.
	if (i+(this.vars.w_w+1)/2 < this.pcp(p).residues()) {

	  dead[this.vars.w_w-1] = 0;

	  for (int r = 0; r < 20; r++) {

	    int f = this.pcp(p).PR(i+(this.vars.w_w+1)/2).frequency[r];

	    if (f != 0) {

	      xin[iaa+this.vars.w_w+nin] = 21*(this.vars.w_w-1) + r+1;

	      n.setInput(xin[iaa+this.vars.w_w+nin],f/100000.0);

	      nin++;

	      dead[this.vars.w_w-1]++;

	    }

	  }

	  // The weight index for the last position is already in xin, so only its value changes.
	  n.setInput(xin[iaa+this.vars.w_w-1],this.pcp(p).PR(i+(this.vars.w_w+1)/2).weight/2.0);

	} else {

	  xin[iaa+this.vars.w_w+nin] = 21*(this.vars.w_w-1);

	  n.setInput(xin[iaa+this.vars.w_w+nin],1.0);

	  nin++;

	  dead[this.vars.w_w-1] = 1;

	  n.setInput(xin[iaa+this.vars.w_w-1],0.5);

	}

      }

    }

  }

  /**
   * Raw outputs are recomputed only when both networks are given; otherwise the existing out4/out1
   * are relabelled with the current class cutoffs.
   */
  public final void predictClass(NeuralNet n, NeuralNet []n1,
				 Printf stats) {

    /* Method: assigns structure class from the raw network outputs.
       Predicted values are available in p_class of each protein. */

    if (stats != null) {

      try {

	stats.printf("\nDoing class prediction.  Cutoffs = %.3f",
		     this.cutoff_class[0]);

	stats.printf(" %.3f",this.cutoff_class[1]);
	stats.printf(" %.3f",this.cutoff_class[2]);
	stats.printf(" %.3f\n",this.cutoff_class[3]);

      } catch (IOException e) { }

    }

    if ((n != null) && (n1 != null)) {

      this.predictClassRaw(n,n1);

    }

    this.translateClass();

    this.computeClassSM();

    if ((stats != null) && (this.n() != 0) &&
	(this.pcp(0).getProperty(4))) {

      try {

	stats.printf("  %.2f%%",this.CSM.pctRight());

	stats.printf(" %2d",(int)(100*this.CSM.matthews(0)));
	stats.printf(" %2d",(int)(100*this.CSM.matthews(1)));
	stats.printf(" %2d",(int)(100*this.CSM.matthews(2)));
	stats.printf(" %2d, 1-output:",(int)(100*this.CSM.matthews(3)));

	stats.printf(" %d",(int)(100*this.CSM1[0].matthews(0)));
	stats.printf(" %d",(int)(100*this.CSM1[1].matthews(1)));
	stats.printf(" %d",(int)(100*this.CSM1[2].matthews(2)));
	stats.printf(" %d\n",(int)(100*this.CSM1[3].matthews(3)));

	stats.flush();

      } catch (IOException e) { }

    }

  }

  /**
   * Relies on each profile's own direct class assignment instead of network outputs, then scores
   * the result with computeClassSM.
   */
  public final void predictClassDirectly(Printf stats) {

    if (stats != null) {

      try {

	stats.printf("\nDoing class prediction directly from "
		    + "predicted secondary structure.\n");

      } catch (IOException e) { }

    }

    for (int p = 0; p < this.n(); p++) {

      this.pcp(p).predictClassDirectly();

    }

    this.computeClassSM();

    if ((stats != null) && (this.n() != 0) &&
	(this.pcp(0).getProperty(4))) {

      try {

	stats.printf("  %.2f%% right,",this.CSM.pctRight());

	stats.printf(" correlation coefficients:");

	stats.printf(" %2d",(int)(100*this.CSM.matthews(0)));
	stats.printf(" %2d",(int)(100*this.CSM.matthews(1)));
	stats.printf(" %2d",(int)(100*this.CSM.matthews(2)));
	stats.printf(" %2d\n",(int)(100*this.CSM.matthews(3)));

	stats.flush();

      } catch (IOException e) { }

    }

  }

  /**
   * Gives all five networks the same 26 inputs: 0-19 amino acid percentages, 20 length/1000, 21-22
   * pctH/pctE, 23-24 pctHS/pctES, 25 alts/10. n1 must hold four networks.
   */
  public final void predictClassRaw(NeuralNet n, NeuralNet []n1) {

    /* Method: computes raw class output into out4 and out1 values
       of the proteins in pcp. */

    for (int p = 0; p < this.n(); p++) { // For each protein

      for (int ii = 0; ii < 20; ii++) {

	n.setInput(ii,this.pcp(p).pctAA[ii]);

      }

      int startn = 20;

      // Length is scaled down, so a 250-residue protein gives 0.25.
      n.setInput(startn,this.pcp(p).residues()/1000.0);

      startn++;

      n.setInput(startn,this.pcp(p).pctH);

      n.setInput(startn+1,this.pcp(p).pctE);

      startn += 2;

      n.setInput(startn,this.pcp(p).pctHS);

      n.setInput(startn+1,this.pcp(p).pctES);

      startn += 2;

      n.setInput(startn,this.pcp(p).alts/10.0);

      // The 1-output networks get the same inputs as the 4-output one.

      for (int c = 0; c < 4; c++) {

	for (int ii = 0; ii < 20; ii++) {

	  n1[c].setInput(ii,this.pcp(p).pctAA[ii]);

	}

	int s = 20;

	n1[c].setInput(s,this.pcp(p).residues()/1000.0);

	s++;

	n1[c].setInput(s,this.pcp(p).pctH);

	n1[c].setInput(s+1,this.pcp(p).pctE);

	s += 2;

	n1[c].setInput(s,this.pcp(p).pctHS);

	n1[c].setInput(s+1,this.pcp(p).pctES);

	s += 2;

	n1[c].setInput(s,this.pcp(p).alts/10.0);

      }

      // Propagation runs only after every input of the protein has been set.
      n.prop();

      for (int ii = 0; ii < 4; ii++) {

	n1[ii].prop();

      }

      for (int ii = 0; ii < 4; ii++) {

	this.pcp(p).out4[ii] = n.output(ii);

	this.pcp(p).out1[ii] = n1[ii].output(0);

      }

    }

  }

  /**
   * predict2ary reads cutoff_2ary, so the level-2 cutoff is swapped in for the call and restored
   * afterwards. A zero cutoff_lvl2 therefore skips translation.
   */
  public final void predictLvl2(NeuralNet n, int x, Printf stats) {

    double c_tmp = this.cutoff_2ary;

    this.cutoff_2ary = this.cutoff_lvl2;

    if (n != null) {

      this.predictLvl2HE(n);

      if (this.vars == null) {

	JMC.fatal("Uninitialized network vars");

      }

      this.smooth(this.vars.numsmooth_2);

    }

    this.predict2ary(null,x,stats);

    this.cutoff_2ary = c_tmp;

  }

  /**
   * Dense sliding window with two inputs (h_1, e_1) per position, zeros outside the protein.
   * Unlike level 1, the percentage inputs come first, at indices 0..iaa-1.
   */
  public final void predictLvl2HE(NeuralNet n) {

    /* Predict the secondary structure helix and strand values using
       the neural network to which n points. */

    int iaa = 0;

    if (this.vars == null) {

      JMC.fatal("Uninitialized network vars");

    }

    if (this.vars.aapercent_2) {

      iaa = 20;

    }

    for (int p = 0; p < this.n(); p++) { // For each protein

      for (int ii = 0; ii < iaa; ii++) {

	n.setInput(ii,this.pcp(p).pctAA[ii]);

      }

      for (int j = 0; j < this.vars.w_w_2; j++) { /* Setup init inputs */

	// Centre offset (w_w_2-1)/2: with w_w_2 19, positions 0..18 start on residues -9..9.
	int i = j-(this.vars.w_w_2-1)/2;

	if ((i >= 0) && (i < this.pcp(p).residues())) {

	  n.setInput(iaa+j*2,this.pcp(p).PR(i).h_1);
	  n.setInput(iaa+j*2+1,this.pcp(p).PR(i).e_1);

	} else {

	  n.setInput(iaa+j*2,0.0);
	  n.setInput(iaa+j*2+1,0.0);

	}

      }

      /* For each prediction to be made: */

      for (int i = 0; i < this.pcp(p).residues(); i++) {

	n.prop();

	this.pcp(p).PR(i).predH = n.output(0);

	this.pcp(p).PR(i).predE = n.output(1);

	// Each window input moves down by two to shift one position left. The new last position then
	// takes residue i+(w_w_2+1)/2, which is 10 for i 0 and width 19.
	for (int r = 0; r < (this.vars.w_w_2-1)*2; r++) {

	  n.setInput(iaa+r,n.input(iaa+r+2));

	}

	int ii = i+(this.vars.w_w_2+1)/2;

	if ((ii >= 0) && (ii < this.pcp(p).residues())) {

	  n.setInput(iaa+(this.vars.w_w_2-1)*2,this.pcp(p).PR(ii).h_1);
	  n.setInput(iaa+this.vars.w_w_2*2-1,this.pcp(p).PR(ii).e_1);

	} else {

	  n.setInput(iaa+(this.vars.w_w_2-1)*2,0.0);
	  n.setInput(iaa+this.vars.w_w_2*2-1,0.0);

	}

      }

    }

  }

  public final void print2ary(Printf stats, int x) {

    for (int p = 0; p < this.n(); p++) {

      this.pcp(p).print2ary(stats,x);

    }

  }

  /**
   * SM is reused as scratch for each class and restored from a saved copy at the end. Proteins
   * with k_class 0 appear in none of the class groups.
   */
  public final void print2aryByClass(Printf stats) {

    SimMatrix s_SM = new SimMatrix(this.SM);

    for (int i = 0; i < 4; i++) {

      try {

	stats.printf("\nStats on '%s' proteins:\n",
		     PredClassProfile.className(i+1));

      } catch (IOException e) { }

      this.SM.clear();

      for (int p = 0; p < this.n(); p++) {

	if (this.pcp(p).k_class == i+1) {

	  // Reads the last slot, so nstats must be at least 1.
	  this.SM.add(this.pcp(p).sm[this.nstats-1]);

	}

      }

      this.print2aryStats(stats);

    }

    this.SM = s_SM;

  }

  /**
   * The percentage divides data[actual][predicted] by the count actually in structure j, not by
   * totalPred: 60 of 80 actual helices predicted as helix prints 75.0%.
   */
  public final void print2aryStats(Printf stats) {

    int totalPred, totalActually;

    try {

      for (int i = 0; i < 3; i++) {

	totalPred = this.SM.totalPred(i);

	stats.printf("\n%d residues predicted as ",totalPred);
	stats.printf("%s:\n",this.name2ary(i));

	if (totalPred != 0) {

	  for (int j = 0; j < 3; j++) {

	    totalActually = this.SM.totalActually(j);

	    if (totalActually != 0) {

	      stats.printf("  %d were actually",this.SM.data[j][i]);
	      stats.printf(" %s",this.name2ary(j));
	      stats.printf(" (%.1f%%).\n",
			   ((double)this.SM.data[j][i])/totalActually*100);

	    }

	  }

	}

      }

      stats.printf("\nPercent correct = %.2f\n",this.SM.pctRight());

      stats.printf("Correlation coeficients:\n");

      /* pretty print out data */

      stats.printf("   C(H) = %.2f\n",this.SM.matthews(1));

      stats.printf("   C(E) = %.2f\n",this.SM.matthews(2));

      stats.printf("   C(C) = %.2f\n",this.SM.matthews(0));

      stats.flush();

    } catch (IOException e) { }

  }

  /**
   * Prints the r_SM totals first, then per-class sums of r_sm[nstats-1]. SM is swapped back at the
   * end.
   */
  public final void print2aryUnreduced(Printf stats) {

    SimMatrix s_SM = new SimMatrix(this.SM);

    this.SM = new SimMatrix(this.r_SM);

    this.print2aryStats(stats);

    for (int i = 0; i < 4; i++) {

      try {

	stats.printf("\nStats on '%s' proteins:\n",
		     PredClassProfile.className(i+1));

      } catch (IOException e) { }

      this.SM.clear();

      for (int p = 0; p < this.n(); p++) {

	if (this.pcp(p).k_class == i+1) {

	  this.SM.add(this.pcp(p).r_sm[this.nstats-1]);

	}

      }

      this.print2aryStats(stats);

    }

    this.SM = s_SM;

  }

  public final void printClass(Printf stats) {

    for (int p = 0; p < this.n(); p++) {

      this.pcp(p).printClass(stats);

    }

  }

  /**
   * For each 1-output network, prints row 1 and then row 0 of its CorrectMatrix, each row followed
   * by its total over the four class columns.
   */
  public final void printClassStats(Printf stats) {

    int totalPred, totalActually;

    try {

      for (int i = 0; i < 4; i++) {

	totalPred = this.CSM.totalPred(i);

	stats.printf("\n4-output net: %d structures predicted as",totalPred);
	stats.printf(" %s:\n",PredClassProfile.className(i+1));

	if (totalPred != 0) {

	  for (int j = 0; j < 4; j++) {

	    totalActually = this.CSM.totalActually(j);

	    if (totalActually != 0) {

	      stats.printf("  %d were actually",this.CSM.data[j][i]);
	      stats.printf(" %s",PredClassProfile.className(j+1));
	      stats.printf(" (%.1f%%).\n",
			   ((double)this.CSM.data[j][i])/totalActually*100);

	    }

	  }

	}

      }

      stats.printf("\n4-way percent correct = %.2f\n",this.CSM.pctRight());

      stats.printf("Correlation coeficients:\n");

      /* pretty print out data */

      for (int i = 0; i < 4; i++) {

	stats.printf("   C(%s)",PredClassProfile.className(i+1));
	stats.printf(" = %.2f\n",this.CSM.matthews(i));

      }

      for (int i = 0; i < 4; i++) {

	int total1;

	stats.printf("\n1-output '%s' net results:\n",
		     PredClassProfile.className(i+1));

	// Row 1 is printed first, under the class name; row 0 follows, labelled "Not".
	for (int j = 1; j >= 0; j--) {

	  total1 = 0;

	  for (int k = 0; k < 4; k++) {

	    total1 += this.CSM1[i].data[j][k];

	  }

	  if (j == 0) {

	    stats.printf("  Not ");

	  } else {

	    stats.printf("      ");

	  }

	  stats.printf("'%s' - ",PredClassProfile.className(i+1));

	  stats.printf("%4d total: ",total1);

	  for (int k = 0; k < 3; k++) {

	    stats.printf(" %3d,",this.CSM1[i].data[j][k]);

	  }

	  stats.printf(" %3d\n",this.CSM1[i].data[j][3]);

	}

	stats.printf("2-way percent correct = %.2f,",
		     this.CSM1[i].pctRightActually(i));

	stats.printf(" Correlation coefficient: %.2f\n",
		     this.CSM1[i].matthews(i));

	stats.flush();

      }

    } catch (IOException e) { }

  }

  public final void printDirectClassPrediction(Printf stats) {

    for (int p = 0; p < this.n(); p++) {

      this.pcp(p).printDirectClassPrediction(stats);

    }

  }

  /**
   * Same report as the 4-way part of printClassStats, without the 1-output sections.
   */
  public final void printDirectClassStats(Printf stats) {

    int totalPred, totalActually;

    try {

      for (int i = 0; i < 4; i++) {

	totalPred = this.CSM.totalPred(i);

	stats.printf("\n%d structures predicted as",totalPred);
	stats.printf(" %s:\n",PredClassProfile.className(i+1));

	if (totalPred != 0) {

	  for (int j = 0; j < 4; j++) {

	    totalActually = this.CSM.totalActually(j);

	    if (totalActually != 0) {

	      stats.printf("  %d were actually",this.CSM.data[j][i]);
	      stats.printf(" %s",PredClassProfile.className(j+1));
	      stats.printf(" (%.1f%%).\n",
			   ((double)this.CSM.data[j][i])/totalActually*100);

	    }

	  }

	}

      }

      stats.printf("\n4-way percent correct = %.2f\n",this.CSM.pctRight());

      stats.printf("Correlation coeficients:\n");

      /* pretty print out data */

      for (int i = 0; i < 4; i++) {

	stats.printf("   C(%s)",PredClassProfile.className(i+1));
	stats.printf(" = %.2f\n",this.CSM.matthews(i));

      }

      stats.flush();

    } catch (IOException e) { }

  }

  /**
   * n passes over every protein; n 0 leaves the outputs unchanged.
   */
  public final void smooth(int n) {

    /* Smooths the helix/strand outputs of every protein n times. */

    for (int p = 0; p < this.n(); p++) {

      for (int m = 0; m < n; m++) {

	this.pcp(p).smoothHE();

      }

    }

  }

  /**
   * Every protein gets property 8 set after its residues are labelled.
   */
  public final void translate2ary() {

    /* Assigns helix, strand or coil to each residue from its predH
       and predE values and the current cutoff. */

    if (this.vars == null) {

      JMC.fatal("Uninitialized network vars");

    }

    for (int p = 0; p < this.n(); p++) {

      for (int r = 0; r < this.pcp(p).residues(); r++) {

	if (this.vars.new_cutoff) {

	  // With new_cutoff, a residue is coil when predH+predE <= cutoff and otherwise takes the
	  // larger output, ties going to helix. Cutoff 0.5 with 0.3/0.25 sums to 0.55 and gives H.
	  if (this.pcp(p).PR(r).predH + this.pcp(p).PR(r).predE <= this.cutoff_2ary) {

	    this.pcp(p).PR(r).predStructure = '-';

	  } else if (this.pcp(p).PR(r).predH >= this.pcp(p).PR(r).predE) {

	    this.pcp(p).PR(r).predStructure = 'H';

	  } else {

	    this.pcp(p).PR(r).predStructure = 'E';

	  }

	} else if ((this.pcp(p).PR(r).predH > this.cutoff_2ary) &&
	    (this.pcp(p).PR(r).predH >= this.pcp(p).PR(r).predE)) {

	  // Without new_cutoff, helix needs predH above the cutoff and at least predE. Cutoff 0.5 with
	  // predH 0.6 and predE 0.7 gives E; with 0.4/0.45 it gives coil.
	  this.pcp(p).PR(r).predStructure = 'H';

	} else if (this.pcp(p).PR(r).predE > this.cutoff_2ary) {

	  this.pcp(p).PR(r).predStructure = 'E';

	} else {

	  this.pcp(p).PR(r).predStructure = '-';

	}

      }

      this.pcp(p).setProperty(8);

    }

  }

  public final void translateClass() {

    for (int p = 0; p < this.n(); p++) {

      // p_class[0] is the argmax of out4, with ties going to the lower class. Entries 1..4 hold
      // class c+1 when out1[c] meets its cutoff, and 0 otherwise.
      if ((this.pcp(p).out4[0] >= this.pcp(p).out4[1]) &&
	  (this.pcp(p).out4[0] >= this.pcp(p).out4[2]) &&
	  (this.pcp(p).out4[0] >= this.pcp(p).out4[3])) {

	this.pcp(p).p_class[0] = 1;

      } else if ((this.pcp(p).out4[1] >= this.pcp(p).out4[2]) &&
		 (this.pcp(p).out4[1] >= this.pcp(p).out4[3])) {

	this.pcp(p).p_class[0] = 2;

      } else if (this.pcp(p).out4[2] >= this.pcp(p).out4[3]) {

	this.pcp(p).p_class[0] = 3;

      } else {

	this.pcp(p).p_class[0] = 4;

      }

      for (int c = 0; c < 4; c++) {

	if (this.pcp(p).out1[c] >= this.cutoff_class[c]) {

	  this.pcp(p).p_class[c+1] = c+1;

	} else {

	  this.pcp(p).p_class[c+1] = 0;

	}

      }

      if (!USE_LENGTH_INFO) {

	continue;

      } else if (this.pcp(p).residues() < 75) {

	// Under 75 residues, class 4 is forced in both the vote and the fourth flag, whatever the
	// outputs.
	this.pcp(p).p_class[0] = 4;

	for (int i = 1; i < 4; i++) {

	  this.pcp(p).p_class[i] = 0;

	}

	this.pcp(p).p_class[4] = 4;

      } else if (this.pcp(p).residues() < 99) {

	// From 75 to 98 residues, classes 2 and 3 are ruled out: a 90-residue vote for 3 becomes 4,
	// and flags 2 and 3 are cleared. Flags 1 and 4 are kept.
	if ((this.pcp(p).p_class[0] == 2) || (this.pcp(p).p_class[0] == 3)) {

	  this.pcp(p).p_class[0] = 4;

	}

	this.pcp(p).p_class[2] = 0;

	this.pcp(p).p_class[3] = 0;

      } else if (this.pcp(p).residues() < 138) {

	// From 99 to 137 residues, only class 3 is ruled out. At 138 and above the labels are left as
	// they are.
	if (this.pcp(p).p_class[0] == 3) {

	  this.pcp(p).p_class[0] = 4;

	}

	this.pcp(p).p_class[3] = 0;

      }

    }

  }

  public final void translateEA() {

    for (int p = 0; p < this.n(); p++) {

      this.pcp(p).translateEA();

    }

  }

}
