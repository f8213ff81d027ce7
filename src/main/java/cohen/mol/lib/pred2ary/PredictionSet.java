/*
 * Predicts with networks owned by a linked TrainingSet, which link() ties back to this set and
 * gives this set's vars. predictClass first runs predict2ary, which picks level 1 alone or level 2
 * depending on whether a level-2 network exists. predictLvl2 reruns predictLvl1 with its cutoff
 * forced to 1.0 and then copies those level-1 outputs into level-2 inputs. In each predictor a
 * cutoff of 0.0 means take the cutoff the training set derives, and 1.0 means produce only raw
 * smoothed outputs. When the training set has reduction sets, work goes to each child's prediction
 * set and the statistics are summed.
 */
package cohen.mol.lib.pred2ary;

import cohen.io.Printf;
import cohen.math.IMatrix;
import cohen.util.JMC;
import cohen.util.NeuralNet;

/** Prediction sets.
 */
public class PredictionSet extends TPSet {

  /**
   * A null link makes the HE and raw methods return early and makes the cutoff searches receive a
   * null network.
   */
  TrainingSet t_set;

  public void clear() {
      super.clear();
      t_set = null;
  }

  public final void estAccy() {
      if (t_set == null)
	  return;

      // Makes sure at least one statistics slot exists before the accuracy counts are accumulated.
      if (nstats == 0)
	  newSM(1);

      // The training set fills these 100 by 100 count tables, and the superclass turns them into
      // accuracy estimates for this set.
      IMatrix h_accy_p = new IMatrix(100,100);
      IMatrix h_accy_s = new IMatrix(100,100);
      IMatrix h_accy_t = new IMatrix(100,100);
      t_set.estAccyCount( h_accy_p, h_accy_s, h_accy_t );
      super.estAccy( h_accy_p, h_accy_s, h_accy_t );
  }

  public final double fcut2ary( int expect, Printf out ) {
      if (t_set != null)
	  return super.fcut2ary( t_set.net, expect, out );
      else return super.fcut2ary( null, expect, out );
  }

  public final double fcutLvl2( int expect, Printf out ) {
      if (t_set != null)
	  return super.fcutLvl2( t_set.net_2, expect, out );
      else return super.fcutLvl2( null, expect, out );
  }

  public void link( TrainingSet t_set ) {
    this.t_set = t_set;
    if (t_set != null) {
	// The link runs both ways, so the training set can reach this set's results.
	t_set.p_set = this;
	t_set.vars = vars;
    }
  }

  public final void predict2ary( int expect, Printf out ) {
      
      // With no level-2 network, level 1 is the final prediction.
      if (t_set == null || t_set.net_2 == null) { // Q prediction only
	  predictLvl1( expect, out );
      } else predictLvl2( expect, out );
  }

  public final void predict2aryHE() {
      if (t_set == null || t_set.net == null)
	  return;

      super.predict2aryHE( t_set.net );
  }

    public final void predictClass(Printf out) {
	NeuralNet[] alt_nets = null;
	NeuralNet class_net = null;
	double class_cutoff = cutoff_class[0];

	predict2ary( 0, out );

	if (t_set == null) {
	    if (class_cutoff == 1.0)
		return;
	} else {
	    findInputs();
	    t_set.findInputs();

	    // An untrained class network is trained first, and a cutoff of 0.0 or 1.0 then ends the
	    // call with training as the only result.
	    if (!t_set.done_class) {
		t_set.trainClass( out );
		if (class_cutoff == 0.0 || class_cutoff == 1.0)
		    return;
	    }

	    alt_nets = t_set.cnet1;
	    class_net = t_set.cnet4;

	    // Raw class outputs are computed for this set only when cnet4 exists.
	    if (class_cutoff == 1.0) {
		t_set.predictClassRaw();
		if (t_set.cnet4 != null)
		    predictClassRaw();
		return;
	    }
	}

	if (class_cutoff == 0.0 && t_set != null) {
	    t_set.fcutClass( out);
	    // All four class cutoffs found on the training set are copied here.
	    for (int i=0; i < 4; i++)
		cutoff_class[i] = t_set.cutoff_class[i];
	}

	super.predictClass( class_net, alt_nets, out );
	if (vars.show_individual && out != null)
	    printClass( out );
    }

  public final void predictClassRaw() {
      if (t_set == null || t_set.cnet4 == null)
	  return;

      super.predictClassRaw( t_set.cnet4, t_set.cnet1 );
  }

    public final void predictLvl1( int expect,  Printf out ) {

	double level1_cutoff = cutoff_2ary;
	NeuralNet net = null;

	if (vars == null)
	    JMC.fatal("Uninitialized network vars");

	// Grows the statistics when expect is out of range; for example, with nstats 1 and expect 2,
	// newSM(3) is called on the training set if one is linked, otherwise on this set.
	if (expect > nstats-1) {
	    if (t_set != null) 
		t_set.newSM(expect+1);
	    else newSM(expect+1);
	}

	if (t_set == null) { // Q prediction only
	    if (level1_cutoff == 1.0)
		return;
	} else { // there is a trainset linked in
	    // Each child's prediction set predicts and its statistics are added into these zeroed
	    // totals, so this set itself makes no prediction.
	    if (t_set.nsets != 0 && t_set.r_set != 0 && t_set.done_2ary) {
		t_set.SM.setValue(0);
		t_set.r_SM.setValue(0);
		SM.setValue(0);
		r_SM.setValue(0);
		for (int i=0; i < t_set.nsets; i++) {
		    if (t_set.child_set[i].r_set != 0 && out != null) {
			try {
			    out.printf("\nLevel 1 prediction on reduction set %d",i+1);
			    out.printf(" of %d.\n",t_set.nsets);
			} catch (java.io.IOException IO) {}
		    }
		    t_set.child_set[i].p_set.predictLvl1( expect, out );
		    t_set.SM.add( t_set.child_set[i].SM );
		    t_set.r_SM.add( t_set.child_set[i].r_SM );
		    SM.add( t_set.child_set[i].p_set.SM );
		    r_SM.add( t_set.child_set[i].p_set.r_SM );
		}
		return;
	    } else if (!t_set.done_2ary) {
               
		t_set.train2ary(out);
		// A freshly trained net leaves nothing more to do when the cutoff is 0.0 or 1.0.
		if (level1_cutoff == 0.0 || level1_cutoff == 1.0) {
		    return;
		}
	    }

	    net = t_set.net;

	    // Raw outputs are smoothed numsmooth times for both sets, and no cutoff is applied.
	    if (level1_cutoff == 1.0) {
		t_set.predict2aryHE();
		t_set.smooth( vars.numsmooth );
		if (t_set.net != null) {
		    predict2aryHE();
		    smooth( vars.numsmooth );

		}
		return;
	    }
	}
	// level1_cutoff != 1.0

	if (level1_cutoff == 0.0 && t_set != null) {
	    t_set.fcut2ary( expect, out );
	    level1_cutoff = t_set.cutoff_2ary;
	    cutoff_2ary = level1_cutoff;
	}

	super.predict2ary( net, expect,out );

	if (vars.show_individual && out != null)
	    print2ary( out, expect );

    }


    /** This method calls predictLvl1() to do most of the work, and then
     *  sets up the level 2 inputs, and calls TrainingSet.trainLvl2() to 
     *  train or get the new network, and set the cutoff; and then
     *  calls super.predictLvl2() to do the final prediction.
     */
    public final void predictLvl2( int expect, Printf out ) {

	NeuralNet net = null;
	double level2_cutoff = cutoff_lvl2;
	double level1_cutoff = cutoff_2ary;

	// Level 1 runs with a cutoff of 1.0 so that it leaves raw outputs, and the caller's cutoff is
	// restored afterwards.
	cutoff_2ary = 1.0;
	predictLvl1( expect, out );
	cutoff_2ary = level1_cutoff;

	if (t_set == null) {
	    if (level2_cutoff == 1.0)
		return;
	} else {
	    // Level-1 outputs become the level-2 inputs on both sets before any level-2 training or
	    // prediction.
	    copyLvl1HE();
	    t_set.copyLvl1HE();
	    if (t_set.nsets != 0 && t_set.r_set != 0 && t_set.done_lvl2) {
		// The totals are cleared so that only the children's level-2 statistics are summed.
		t_set.SM.clear();
		t_set.r_SM.clear();
		SM.clear();
		r_SM.clear();
		for (int i=0; i < t_set.nsets; i++) {
		    if (t_set.child_set[i].r_set != 0 && out != null) {
			try {
			    out.printf("\nLevel 2 prediction on reduction set %d",i+1);
			    out.printf(" of %d.\n",t_set.nsets);
			} catch (java.io.IOException IO) {}
		    }
		    t_set.child_set[i].p_set.predictLvl2( expect, out );
		    t_set.SM.add( t_set.child_set[i].SM );
		    t_set.r_SM.add( t_set.child_set[i].r_SM );
		    SM.add( t_set.child_set[i].p_set.SM );
		    r_SM.add( t_set.child_set[i].p_set.r_SM );
		}
		return;
	    } else if (!t_set.done_lvl2) {
		t_set.trainLvl2( out );
		if (level2_cutoff == 0.0 || level2_cutoff == 1.0)
		    return;
	    }
	    net = t_set.net_2;

	    if (level2_cutoff == 1.0) {
		t_set.predictLvl2HE();
		// Level-2 smoothing uses numsmooth_2 rather than numsmooth.
		t_set.smooth( vars.numsmooth_2 );
		if (t_set.net_2 != null) {
		    predictLvl2HE();
		    smooth( vars.numsmooth_2 );
		}
		return;
	    }
	}

	if (level2_cutoff == 0.0 && t_set != null) {
	    t_set.fcutLvl2( expect, out );
	    level2_cutoff = t_set.cutoff_lvl2;
	    cutoff_lvl2 = level2_cutoff;
	}

	super.predictLvl2(net, expect, out);

	if (vars.show_individual && out != null)
	    print2ary( out, expect );
    }

    public final void predictLvl2HE() {
	// Nothing is computed until a level-2 network has been trained.
	if (t_set == null || t_set.net_2 == null)
	    return;

	super.predictLvl2HE( t_set.net_2 );
    }
}
