package cohen.mol.lib.pred2ary;

import cohen.io.Printf;
import cohen.math.IMatrix;
import cohen.util.JMC;
import cohen.util.NeuralNet;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

public class TrainingSet extends TPSet {

   // Related sets
   public  PredictionSet  p_set;

   // Neural nets
   public  NeuralNet   net;         // 2 ary net
   public  NeuralNet   net_2;       // Second or third layer network
   public  NeuralNet   cnet4;       // Class net (4 output);
   public  NeuralNet   cnet1[];     // Class net (1 output)

   // Networks weight files
   public  String  weight_2ary;
   public  String  weight_lvl2;
   public  String  weight_class;

   // Flags to indicate if training work for a set is done
   public  boolean  done_2ary;
   public  boolean  done_lvl2;
   public  boolean  done_class;

   // Parameters for jackknife or train reduction
   //   (*_set parameters are 0 unless set created by function
   //    call to reduceTrain or jackknife (which also sets them).)
   int           nsets;
   TrainingSet   child_set[];
   TrainingSet   parent_set;
   int           j_set;
   int           r_set;


   //  ==================================================
   //  Constructors
   //  ==================================================
   public TrainingSet() {
      super();
      // cnet1 always has four slots, one per class.
      cnet1 = new NeuralNet[4];
   }

   /**
    * The nets, prediction set and child array are shared with src. Only the cnet1 array is new, so
    * nulling an entry in one copy leaves the other's, though both point at the same net objects.
    */
   public TrainingSet(TrainingSet src) {
      super(src);
      int  i;

      p_set = src.p_set;

      net      = src.net;
      net_2    = src.net_2;
      cnet4    = src.cnet4;

      cnet1 = new NeuralNet[4];
      for (i=0; i<4; i++) {
          cnet1[i] = src.cnet1[i];
      }

      weight_2ary = src.weight_2ary;
      weight_lvl2 = src.weight_lvl2;
      weight_class = src.weight_class;

      done_2ary = src.done_2ary;
      done_lvl2 = src.done_lvl2;
      done_class = src.done_class;

      nsets        = src.nsets;
      child_set    = src.child_set;
      parent_set   = src.parent_set;

      j_set        = src.j_set;
      r_set        = src.r_set;
   }


   //  ==================================================
   //  Public routines
   //  ==================================================
   public final void clear() {

      // j_set, r_set and parent_set keep their values here.
      done_2ary = false;
      done_lvl2 = false;
      done_class = false;
      weight_2ary = null;
      weight_lvl2 = null;
      weight_class = null;

      p_set = null;

      delete2aryNet();
      deleteLvl2Net();
      deleteClassNet();

      child_set = null;
      nsets = 0;

      super.clear();
   }

   public final void delete2aryNet() {
      net = null;
   }

   public final void deleteClassNet() {
      int  i;

      cnet4 = null;

      for (i=0; i<4; i++) {
         cnet1[i] = null;
      }
   }

   public final void deleteLvl2Net() {
      net_2 = null;
   }

   public final void estAccy() {

      // First make statistics stack if there isn't one
      if (nstats == 0) {
         newSM(1);
      }

      // Find distributuion
      IMatrix  helix = new IMatrix(100,100);
      IMatrix  strand = new IMatrix(100,100);
      IMatrix  coil = new IMatrix(100,100);
      estAccyCount(helix, strand, coil);
      super.estAccy(helix, strand, coil);
   }

   public final double fcut2ary(int n, Printf fpout) {
      return super.fcut2ary(net, n, fpout);
   }

   public final void fcutClass(Printf fpout) {
      super.fcutClass(cnet4, cnet1, fpout);
   }

   public final double fcutLvl2(int n, Printf fpout) {
      return super.fcutLvl2(net_2, n, fpout);
   }

   // Returns a training set with the proteins of the classes
   //    predicted for the given protein reduced out
   public final TrainingSet  filterTrain(PredClassProfile  pcp) {
      // A training protein is dropped when a rule is on and any of pcp's five predicted classes
      // matches. reduce_A drops known class 2 when 1 is predicted, reduce_B drops 1 when 2 is,
      // reduce_AB drops 4 when 3 is, and reduce_O drops 3 when 4 is. The result has no vars or
      // prediction set.
      TrainingSet  temp_t_set = new TrainingSet();
      int      i;
      int      j;
      boolean  keep_it;

      for (i=0; i<n(); i++) {
         keep_it = true;

         for (j=0; j<5; j++) {
            if (vars.reduce_A &&
                pcp(i).k_class == 2 &&
                pcp.p_class[j] == 1) {
               keep_it = false;
            }
            if (vars.reduce_B &&
                pcp(i).k_class == 1 &&
                pcp.p_class[j] == 2) {
               keep_it = false;
            }
            if (vars.reduce_AB &&
                pcp(i).k_class == 4 &&
                pcp.p_class[j] == 3) {
               keep_it = false;
            }
            if (vars.reduce_O &&
                pcp(i).k_class == 3 &&
                pcp.p_class[j] == 4) {
               keep_it = false;
            }
         }

         if (keep_it == true) {
            temp_t_set.add(pcp(i));
         }
      }

      return temp_t_set;
   }

   // Figure out stop point for class training
   //   by jack-knife
   public final void findClassStop(int  result[]) {

      // For each of the five class nets, finds the step count at which its prediction score peaked
      // by training a jackknifed copy in rounds of 5 steps. Index 0 is the 4-output net's
      // pctRight, and 1 to 4 are each 1-output net's Matthews value for its own class. result
      // needs at least 5 entries. This set's own nets are not trained.
      double           mc[] = new double[25];
      int              j;
      int              n;
      TrainingSet      temp_t_set;
      double           mc_1;
      double           mc_2;
      int              stops[] = new int[5];
      double           max_mc[] = new double[5];
      boolean          add[] = new boolean[5];
      boolean          done;
      int              steps;

      // Initialize values
      mc_1 = mc_2 = 0.0;
      steps = 0;
      for (n=0; n<5; n++) {
         for (j=0; j<5; j++) {
            // mc holds five rounds of history: mc[n+5*j] is metric n from j rounds ago.
            mc[n+5*j] = 0.0;
         }
         stops[n] = 0;
         max_mc[n] = 0.0;
         add[n] = true;
      }

      // Get a jackknifing set ready.
      temp_t_set = new TrainingSet();
      // The copy gets fresh nets built from vars.seed, not this set's trained ones. It is split
      // with vars.b_sets, where 0 gives leave-one-out.
      temp_t_set.add(this);
      temp_t_set.vars = vars;
      temp_t_set.nstats = nstats;

      // Set up prediction set
      temp_t_set.p_set = new PredictionSet();
      temp_t_set.link(temp_t_set.p_set);

      // Setup networks
      if (net != null) {
         temp_t_set.setup2aryNet(null, null);
      }
      if (net_2 != null ||
             done_lvl2 == true) {
         temp_t_set.setupLvl2Net(null, null);
      }
      temp_t_set.setupClassNet(null, null);

      // Make jackknife sets
      temp_t_set.jackknife(vars.b_sets, null);

      // Find best stopping point
      do {
         // Do testing steps
         double  tcp_result[] = temp_t_set.trainClassTcp(5, add, null);
         // add is passed as do_point, so nets that stopped improving sit out while the others
         // train. steps grows by the smallest step count any child reported.
         steps += (int)tcp_result[0];
         mc_1 = tcp_result[1];
         mc_2 = tcp_result[2];

         // Shift earlier values back in the history
         for (n=5*5-1; n>=5; n--) {
            // Rounds 0 to 3 move to slots 1 to 4 and the oldest round falls off.
            mc[n] = mc[n-5];
         }

         // Assign this mc
         mc[0] = temp_t_set.p_set.CSM.pctRight();
         mc[1] = temp_t_set.p_set.CSM1[0].matthews(0);
         mc[2] = temp_t_set.p_set.CSM1[1].matthews(1);
         mc[3] = temp_t_set.p_set.CSM1[2].matthews(2);
         mc[4] = temp_t_set.p_set.CSM1[3].matthews(3);

         // Determine if we need to continue (experimental)
         done = true;

         for (n=0; n<5; n++) {

            // Check for better mc
            if (mc[n] > max_mc[n]) {
               stops[n] = steps;
               max_mc[n] = mc[n];
            }

            // Determine if we need to continue (experimental)
            add[n] = false;
            // A net keeps training while any of the last four round-to-round changes was a gain.
            // It stops once 100 steps have passed since its best round.
            for (j=0; j<4; j++) {
               if (mc[n+5*j] > mc[n+5*j+5]) {
                  add[n] = true;
               }
            }
            if (steps >= stops[n]+100) {
               add[n] = false;
            }
            if (add[n] == true) {
               done = false;
            }
         }
      } while (done == false);

      // Clear memory
      temp_t_set.p_set = null;
      temp_t_set = null;

      // Return stop points
      for (n=0; n<5; n++) {
         result[n] = stops[n];
      }
   }

   // Setup set for jackknife
   //   Uses *_set.child_set array
   public final void jackknife(int  jack_sets, Printf fpout) {
      // Builds nsets children. Each trains on all proteins except one contiguous block and is
      // tested on that block. If p_set is not empty, one more child trains on everything and is
      // tested on p_set. Nothing happens when children already exist, so a split from reduceTrain
      // is kept.
      int    i;
      int    j;
      int    k;
      int    k_size;
      int    last_sets;

      if (nsets != 0) {
         return;
      }

      // Truncate extra sets incase jack_sets is large
      if (jack_sets > n()) {
         // A count above n() is cut to n(), which gives one protein per block.
         jack_sets = n();
      }

      // Get size of each set
      if (jack_sets == 0) {
         // jack_sets 0 means leave-one-out: blocks of one protein, and nsets = n().
         k_size = 1;
      } else if (n() % jack_sets == 0) {
         k_size = n() / jack_sets;
      } else {
         k_size = n() / jack_sets + 1;
      }
      // k_size is n()/jack_sets rounded up. With 10 proteins in 3 sets, k_size is 4, the blocks
      // are 0-3, 4-7 and 8-9, and last_sets is 2.
      last_sets = n() % k_size;

      // Need to redo nsets for use by testing
      if (jack_sets == 0) {
         nsets = n();
      } else if (n() % jack_sets == 0) {
         nsets = jack_sets;
      } else if (last_sets != 0) {
         nsets = jack_sets;
      } else {
         // When rounded-up blocks cover every protein in fewer sets, one set is dropped. For
         // example, 9 proteins in 4 sets give k_size 3, last_sets 0 and only 3 blocks.
         nsets = jack_sets - 1;
      }

      // If we have a prediction set, jackknife on it too
      if (p_set != null && p_set.n() != 0) {
         // The extra child is last in the array. It takes the whole training set and the whole
         // prediction set.
         nsets = nsets + 1;
      }

      // Allocate arrays
      child_set = new TrainingSet[nsets];

      // Cycle through the arrays
      for (i=0, j=0; i<nsets; i++, j+=k_size) {

         // Make new set
         child_set[i] = new TrainingSet();
         child_set[i].p_set = new PredictionSet();
         child_set[i].vars = vars;
         child_set[i].link(child_set[i].p_set);
         // j_set numbers children from 1. The train*Tcp methods read a nonzero j_set to label a
         // child as jackknife.
         child_set[i].j_set = i+1;
         child_set[i].parent_set = this;

         // Setup nets
         if (net != null || done_2ary == true) {
            child_set[i].setup2aryNet(null, null);
         }
         if (net_2 != null || done_lvl2 == true) {
            child_set[i].setupLvl2Net(null, null);
         }
         if (cnet4 != null || done_class == true) {
            child_set[i].setupClassNet(null, null);
         }

         // Copy statistics info
         child_set[i].nstats = nstats;
         child_set[i].p_set.nstats = nstats;

         // If prediction set work, set it as last set
         if (p_set != null && p_set.n() != 0 && i == nsets-1) {

            // Redo training list
            child_set[i].add(this);

            // Redo prediction list
            child_set[i].p_set.add(p_set);

         } else {

            // Fill in proteins before the kth set
            for (k=0; k<j; k++) {
               child_set[i].add(pcp(k));
            }

            // Fill in the kth set as prediction
            for (k=j; k<j+k_size; k++) {
               // This guards the last block, which may be shorter than k_size.
               if (k<n()) {
                  child_set[i].p_set.add(pcp(k));
               }
            }

            // Fill in proteins after the kth set
            for (k=j+k_size; k<n(); k++) {
               child_set[i].add(pcp(k));
            }
         }
      }

      // Tell user we're working
      if (fpout != null) {
         try {
            if (last_sets == 0) {
               fpout.printf("\nJack-knife: %d proteins, in",
                  n());
               fpout.printf(" %d sets of", nsets);
               fpout.printf(" %d\n", k_size);
            } else {
               fpout.printf("\nJack-knife: %d proteins,", n());
               fpout.printf(" in %d", nsets);
               fpout.printf(" sets of %d (last set has", k_size);
               fpout.printf(" %d)\n", last_sets);
            }
            fpout.flush();
         } catch (IOException ioe) {}
      }

      // Done
      j_set = 1;
      return;
   }

   // Link training and prediction set
   public final void link(PredictionSet pset) {
      // Gives the prediction set a back reference and this set's vars. Callers set vars before
      // linking.
      p_set = pset;
      if (p_set != null) {
         p_set.t_set = this;
         p_set.vars = vars;
      }
   }

   /**
    * Grows the stat stack of this set, its prediction set and every child to the given number of
    * levels.
    */
   public final void newSM(int steps) {
      int     i;

      // Allocate our own stat stack
      super.newSM(steps);

      // If prediction set, add stat stack to it
      if (p_set != null) {
         p_set.newSM(steps);
      }

      // If there's a reduction or jack-knife set, allocate
      //    stat stack for that too
      for (i=0; i<nsets; i++) {
         child_set[i].newSM(steps);
      }
   }

   public final void predict2aryHE() {

      // Call super's safe method
      if (net != null) {
         super.predict2aryHE(net);
      }
   }

   public final void predictClassRaw() {

      // Call super's safe method
      if (cnet4 != null) {
         super.predictClassRaw(cnet4, cnet1);
      }
   }

   public final void predictLvl2HE() {

      // Call super's safe method
      if (net_2 != null) {
         super.predictLvl2HE(net_2);
      }
   }

   // Reduce training set to better balance alpha/beta work
   public final void reduceTrain(Printf fpout) {
      reduceTrain(fpout, 0, 0, 0, 0, 0, 0, null);
   }

   public final void reduceTrain(Printf fpout,
                            double cutoff_a_2ary,
                            double cutoff_b_2ary,
                            double cutoff_ab_2ary,
                            double cutoff_a_lvl2,
                            double cutoff_b_lvl2,
                            double cutoff_ab_lvl2) {
      reduceTrain(fpout,
                  cutoff_a_2ary,
                  cutoff_b_2ary,
                  cutoff_ab_2ary,
                  cutoff_a_lvl2,
                  cutoff_b_lvl2,
                  cutoff_ab_lvl2,
                  null);
   }

   /**
    * Gives each prediction protein a training set with the proteins that filterTrain rules out
    * removed. There is one child per distinct reduced set, plus one last child trained on the full
    * set for proteins that need no reduction. p_set.predictClass runs first because filterTrain
    * and the grouping below read each prediction protein's p_class. Without a prediction set
    * nothing changes. With nstream, children take the four pre-trained nets from the stream
    * instead of building and naming their own.
    */
   public final void reduceTrain(Printf fpout,
                            double cutoff_a_2ary,
                            double cutoff_b_2ary,
                            double cutoff_ab_2ary,
                            double cutoff_a_lvl2,
                            double cutoff_b_lvl2,
                            double cutoff_ab_lvl2,
                            DataInputStream nstream) {
      boolean          do_a;
      boolean          do_b;
      boolean          do_ab;
      boolean          do_other;
      int              i;
      int              j;
      int              n;
      int              steps_per_test;
      int              steps_per_test_2;
      int[]            in_set;
      TrainingSet[]    temp_t_set;
      int[]            result;
      int              set_count;
      int              set_index;
      NeuralNet        anet = null;
      NeuralNet        bnet = null;
      NeuralNet        abnet = null;
      NeuralNet        onet = null;

      // Make sure that we have training setup details
      if (vars == null) {
         JMC.fatal("Uninitialized network vars");
      }

      // Make sure we have a prediction set
      if (p_set == null) {
         return;
      }

      // Figure out stats stacks needed
      p_set.predictClass(fpout);
      steps_per_test = 0;
      steps_per_test_2 = 0;
      // steps_per_test ends as the larger of steps/test (when net exists) and steps_2/test_2 (when
      // net_2 exists). For example, steps 200 over test 10 and steps_2 300 over test_2 10 give 30.
      // The stat stack only grows when this exceeds nstats.
      if (net_2 != null && vars.test_2 != 0) {
         steps_per_test_2 = vars.steps_2 / vars.test_2;
      }
      if (steps_per_test < steps_per_test_2) {
         steps_per_test = steps_per_test_2;
      }
      if (net != null && vars.test != 0) {
         steps_per_test = vars.steps / vars.test;
      }
      if (steps_per_test < steps_per_test_2) {
         steps_per_test = steps_per_test_2;
      }
      if (steps_per_test > nstats) {
         newSM(steps_per_test);
      }

      // Purge unreduced results if any
      for (i=0; i<nstats; i++) {
         copyUnreducedStats(i);
      }
      for (i=0; i<p_set.nstats; i++) {
         p_set.copyUnreducedStats(i);
      }

      // Tell user we're working
      if (fpout != null) {
         try {
            fpout.printf("\nReducing training set based on class predictions.\n");
         } catch (IOException ioe) {}
      }

      // Load pre-trained networks if nstream != null
      if (nstream != null) {
         // The nets are read in the order anet, bnet, abnet, onet, so the stream must hold them in
         // that order.
         try {
            anet = new NeuralNet();
            bnet = new NeuralNet();
            abnet = new NeuralNet();
            onet = new NeuralNet();
            anet.load(nstream);
            bnet.load(nstream);
            abnet.load(nstream);
            onet.load(nstream);
         } catch (IOException ex) {
            JMC.fatal("Error reading reduced training set network from binary file");
         }
      }

      // result[i] codes work as follows. -2 means prediction protein i needs no reduction and goes
      // to the last child, which holds the full set. -1 means its reduced set is the first of its
      // kind and gets a child of its own. A value of 0 or more is the earlier prediction protein
      // whose reduced set it shares. That value is always below i, so in_set of it is filled
      // before the fill loop reaches i.
      in_set = new int[p_set.n()];
      temp_t_set = new TrainingSet[p_set.n()];
      result = new int[p_set.n()];

      // Reduce each test set on separate basis,
      //    putting those held back together into one set.
      for (n=0; n<p_set.n(); n++) {
         // temp_t_set[n] is this training set minus the proteins filterTrain rules out for
         // prediction protein n.
         temp_t_set[n] = filterTrain(p_set.pcp(n));
      }

      // Find identical reduction sets
      if (n() == 0) {

         // Make sure some proteins will be reduced
         if (vars.reduce_AB || vars.reduce_O) {
            JMC.fatal("tried to use missing feature (reduce_AB/reduce_O) --RTW");
         }

         // Find out if needed sets exist
         boolean    a_found = false;
         boolean    b_found = false;
         int        first_of_kind[] = new int[4];
         int        kind;

         // With an empty training set the reduced sets cannot be told apart by content. Proteins
         // are grouped instead by which of reduce_A and reduce_B their predicted classes trigger:
         // kind 1 for A only, 2 for B only, 3 for both and 0 for neither.
         for (i=0; i<4; i++) {
            first_of_kind[i] = -1;
         }

         for (i=0; i<p_set.n(); i++) {

            // Determine if a or b are in this set or not
            a_found = false;
            b_found = false;
            for (j=0; j<5; j++) {
               if (vars.reduce_A && p_set.pcp(i).p_class[j] == 1) {
                  a_found = true;
               }
               if (vars.reduce_B && p_set.pcp(i).p_class[j] == 2) {
                  b_found = true;
               }
            }

            // Determine kind of set
            if (a_found == true && b_found == true) {
               kind = 3;
            } else if (a_found == true) {
               kind = 1;
            } else if (b_found == true) {
               kind = 2;
            } else {
               kind = 0;
            }

            // Check if it exists already or not
            if (kind == 0) {
               result[i] = -2;
            } else if (first_of_kind[kind] == -1) {
               result[i] = -1;
               first_of_kind[kind] = i;
            } else {
               result[i] = first_of_kind[kind];
            }
         }
      } else {

         // Look at each set to see if it is all AB (or other)
         for (i=0; i<p_set.n(); i++) {
            // A reduced set as large as the full set removed nothing, so it is treated as
            // unreduced.
            if (temp_t_set[i].n() == n()) {
               result[i] = -2;
            } else {

               // Assume it's an original set
               //   May change below
               result[i] = -1;
            }
         }

         // Find matches
         for (i=0; i<p_set.n(); i++) {
            for (j=i+1; j<p_set.n(); j++) {
               // A pair is merged only when at least one side is still -1. The later index is then
               // pointed at the earlier one's group.
               if ((result[i] == -1 || result[j] == -1) &&
                   temp_t_set[i].isEqual(temp_t_set[j])) {
                  if (result[i] == -1) {
                     result[j] = i;
                  } else {
                     result[j] = result[i];
                  }
               }
            }
         }
      }

      // Count number of null tests sets needed
      nsets = 0;
      // There is one child per -1 entry, plus one shared child for all -2 entries. For example,
      // results -1, 0, -2, -1, -2 give three children, the last one unreduced.
      set_count = 0;
      for (i=0; i<p_set.n(); i++) {
         if (result[i] == -1) {
            nsets = nsets + 1;
         }
         if (result[i] == -2) {
            set_count = 1;
         }
      }
      if (set_count != 0) {
         nsets = nsets + 1;
      }

      // Allocate arrays
      child_set = new TrainingSet[nsets];

      // Cycle through the arrays
      for (i=0; i<nsets; i++) {

         // Make new set
         child_set[i] = new TrainingSet();
         child_set[i].p_set = new PredictionSet();
         child_set[i].vars = vars;
         child_set[i].link(child_set[i].p_set);
         // r_set numbers children from 1. vars is set before link so the child's prediction set
         // gets the same vars.
         child_set[i].r_set = i+1;
         child_set[i].parent_set = this;

         // Without a stream each child builds fresh nets from vars.seed. Weight names get "_r" so
         // reduced nets are saved under names apart from the parent's.
         if (nstream == null) {
            child_set[i].setup2aryNet(null, null);
            if (net_2 != null || done_lvl2 == true) {
               child_set[i].setupLvl2Net(null, null);
            }
            if (cnet4 != null) {
               child_set[i].setupClassNet(null, null);
            }

            // Assign default weight file names, if any
            if (weight_2ary != null) {
               child_set[i].weight_2ary = new String(weight_2ary) + "_r";
            }
            if (weight_lvl2 != null) {
               child_set[i].weight_lvl2 = new String(weight_lvl2) + "_r";
            }
         }

         // Copy statistics info
         child_set[i].nstats = nstats;
         child_set[i].p_set.nstats = nstats;
      }

      // Fill out training and prediction sets
      for (i=0, set_index=0; i<p_set.n(); i++) {

         // Use original set if identical one present
         if (result[i] == -2) {
            // Every unreduced protein goes to the last child.
            j = nsets - 1;
         } else if (result[i] == -1) {

            // Copy reduced training set to the next child set
            child_set[set_index].add(temp_t_set[i]);
            j = set_index;
            set_index++;
         } else {
            // The protein shares the child already chosen for the earlier protein it matched.
            j = in_set[result[i]];
         }

         // Set in-set
         in_set[i] = j;

         // Clear temp set memory
         temp_t_set[i] = null;
      }
      // The last child trains on the full set with its done flags and cutoffs taken from the
      // parent, so the training paths only recompute its statistics. It keeps the parent's weight
      // names without "_r", and any net that has no weight name is dropped.
      if (set_count != 0) {
         child_set[nsets-1].add(this);
         child_set[nsets-1].done_2ary = true;
         child_set[nsets-1].done_lvl2 = true;
         child_set[nsets-1].done_class = true;
         child_set[nsets-1].cutoff_2ary = cutoff_2ary;
         child_set[nsets-1].p_set.cutoff_2ary = p_set.cutoff_2ary;
         child_set[nsets-1].cutoff_lvl2 = cutoff_lvl2;
         child_set[nsets-1].p_set.cutoff_lvl2 = p_set.cutoff_lvl2;

         if (nstream == null) {

            // Assign default weight file names, if any
            if (net != null) {
               if (weight_2ary != null) {
                  child_set[nsets-1].weight_2ary = new String(weight_2ary);
               } else {

                  // Let discards do it?
                  child_set[nsets-1].delete2aryNet();
               }
            }
            if (net_2 != null) {
               if (weight_lvl2 != null) {
                  child_set[nsets-1].weight_lvl2 = new String(weight_lvl2);
               } else {

                  // Let discards do it?
                  child_set[nsets-1].deleteLvl2Net();
               }
            }
            if (cnet4 != null) {
               if (weight_class != null) {
                  child_set[nsets-1].weight_class = new String(weight_class);
               } else {

                  // Let discards do it?
                  child_set[nsets-1].deleteClassNet();
               }
            }
         }
      }
      // Each prediction protein is added to exactly the child in_set names.
      for (i=0; i<nsets; i++) {
         for (j=0; j<p_set.n(); j++) {
            if (in_set[j] == i) {
               child_set[i].p_set.add(p_set.pcp(j));
            }
         }
      }

      // Change 2ary weight settings
      for (i=0; i<nsets; i++) {
         if (fpout != null) {
            try {
               fpout.printf("  Set %d:  removed", i+1);
            } catch (IOException ioe) {}
         }

         // Figure out what sort of protein was held back
         PredClassProfile  in_pcp = child_set[i].p_set.pcp(0);

         // Update network weight file names, if necessary
         do_a = false;
         do_b = false;
         do_ab = false;
         do_other = false;

         // The first prediction protein of a child decides that child's name suffixes and nets.
         if (nstream == null) {
            // p_class has five entries, so the do_* flags keep a suffix from being added twice.
            // Suffixes stack in the order _a, _b, _ab, _o. For example, "w2" with reduce_A and a
            // predicted class 1 becomes "w2_r_a".
            for (j=0; j<5; j++) {

               if (vars.reduce_A && in_pcp.p_class[j] == 1 &&
                   do_a == false) {
                  do_a = true;
                  if (weight_2ary != null) {
                     child_set[i].weight_2ary += "_a";
                  }
                  if (weight_lvl2 != null) {
                     child_set[i].weight_lvl2 += "_a";
                  }
                  if (fpout != null) {
                     try {
                        fpout.printf(" beta");
                     } catch (IOException ioe) {}
                  }
               }

               if (vars.reduce_B && in_pcp.p_class[j] == 2 &&
                   do_b == false) {
                  do_b = true;
                  if (weight_2ary != null) {
                     child_set[i].weight_2ary += "_b";
                  }
                  if (weight_lvl2 != null) {
                     child_set[i].weight_lvl2 += "_b";
                  }
                  if (fpout != null) {
                     try {
                        fpout.printf(" alpha");
                     } catch (IOException ioe) {}
                  }
               }

               if (vars.reduce_AB && in_pcp.p_class[j] == 3 &&
                   do_ab == false) {
                  do_ab = true;
                  if (weight_2ary != null) {
                     child_set[i].weight_2ary += "_ab";
                  }
                  if (weight_lvl2 != null) {
                     child_set[i].weight_lvl2 += "_ab";
                  }
                  if (fpout != null) {
                     try {
                        fpout.printf(" other");
                     } catch (IOException ioe) {}
                  }
               }

               if (vars.reduce_O && in_pcp.p_class[j] == 4 &&
                   do_other == false) {
                  do_other = true;
                  if (weight_2ary != null) {
                     child_set[i].weight_2ary += "_o";
                  }
                  if (weight_lvl2 != null) {
                     child_set[i].weight_lvl2 += "_o";
                  }
                  if (fpout != null) {
                     try {
                        fpout.printf(" alpha/beta");
                     } catch (IOException ioe) {}
                  }
               }
            }

            // A child from which nothing was removed loses the "_r" and goes back to the parent's
            // name.
            if (do_a == false &&
                do_b == false &&
                do_ab == false &&
                do_other == false) {
               if (weight_2ary != null) {
                  child_set[i].weight_2ary = new String(weight_2ary);
               }
               if (weight_lvl2 != null) {
                  child_set[i].weight_lvl2 = new String(weight_lvl2);
               }
               if (fpout != null) {
                  try {
                     fpout.printf(" no proteins");
                  } catch (IOException ioe) {}
               }
            }
            if (fpout != null) {
               try {
                  fpout.printf("\n");
               } catch (IOException ioe) {}
            }

            // Reset networks to point to appropriate weights
            if (child_set[i].weight_2ary != null) {
               // Each net is rebuilt under its final name. It is loaded if that file reads,
               // otherwise it keeps the seeded random weights.
               child_set[i].setup2aryNet(child_set[i].weight_2ary, null);
            }
            if (child_set[i].weight_lvl2 != null) {
               child_set[i].setupLvl2Net(child_set[i].weight_lvl2, null);
            }
            if (child_set[i].weight_class != null) {
               child_set[i].setupClassNet(child_set[i].weight_class, null);
            }
         } else {

            // Use the appropriate pre-trained network if present
            if (vars.reduce_A && (in_pcp.p_class[0] == 1 ||
                                  in_pcp.p_class[1] == 1)) {
               // In the stream branch only p_class[0] and [1] are checked for class 1, and only
               // [0] and [2] for class 2. Reduce_A children get anet and abnet, reduce_B children
               // get bnet and onet, and all others share the parent's net objects.
               do_a = true;
               child_set[i].net = anet;
               child_set[i].net_2 = abnet;
               if (fpout != null) {
                  try {
                     fpout.printf(" beta\n");
                  } catch (IOException ioe) {}
               }
            } else if (vars.reduce_B && (in_pcp.p_class[0] == 2 ||
                                         in_pcp.p_class[2] == 2)) {
               do_b = true;
               child_set[i].net = bnet;
               child_set[i].net_2 = onet;
               if (fpout != null) {
                  try {
                     fpout.printf(" alpha\n");
                  } catch (IOException ioe) {}
               }
            } else {
               child_set[i].net = net;
               child_set[i].net_2 = net_2;
               if (fpout != null) {
                  try {
                     fpout.printf(" no proteins\n");
                  } catch (IOException ioe) {}
               }
            }
         }

         // Assign network cutoffs, and prevent net-retraining
         if (cutoff_a_2ary != 0.0 || cutoff_b_2ary != 0.0 ||
             cutoff_ab_2ary != 0.0 || cutoff_a_lvl2 != 0.0 ||
             cutoff_ab_lvl2 != 0.0 || cutoff_b_lvl2 != 0.0) {
            // Any nonzero cutoff marks every child's 2ary and level-2 work as done, so later
            // training only recomputes statistics. The cutoff pair applied follows do_a and do_b.
            // A child with neither keeps its current cutoffs.
            child_set[i].done_2ary = true;
            child_set[i].done_lvl2 = true;
         }
         if (do_a == true && do_b == true) {
            if (cutoff_ab_2ary != 0.0 || cutoff_ab_lvl2 != 0.0) {
               child_set[i].cutoff_2ary = cutoff_ab_2ary;
               child_set[i].p_set.cutoff_2ary = cutoff_ab_2ary;
               child_set[i].cutoff_lvl2 = cutoff_ab_lvl2;
               child_set[i].p_set.cutoff_lvl2 = cutoff_ab_lvl2;
            }
         } else if (do_a == true) {
            if (cutoff_a_2ary != 0.0 || cutoff_a_lvl2 != 0.0) {
               child_set[i].cutoff_2ary = cutoff_a_2ary;
               child_set[i].p_set.cutoff_2ary = cutoff_a_2ary;
               child_set[i].cutoff_lvl2 = cutoff_a_lvl2;
               child_set[i].p_set.cutoff_lvl2 = cutoff_a_lvl2;
            }
         } else if (do_b == true) {
            if (cutoff_b_2ary != 0.0 || cutoff_b_lvl2 != 0.0) {
               child_set[i].cutoff_2ary = cutoff_b_2ary;
               child_set[i].p_set.cutoff_2ary = cutoff_b_2ary;
               child_set[i].cutoff_lvl2 = cutoff_b_lvl2;
               child_set[i].p_set.cutoff_lvl2 = cutoff_b_lvl2;
            }
         }

         // Indicate what went into training and prediction
         //    sets after reduction is done
         if (fpout != null) {
            try {
               fpout.printf("\n    %d training proteins,",
                  child_set[i].n());
               fpout.printf(" %d test proteins\n",
                  child_set[i].p_set.n());

               if (vars.show_reduce) {
                  for (j=0; j<child_set[i].p_set.n(); j++) {
                     fpout.printf("      %s:",
                        child_set[i].p_set.pcp(j).name);
                     fpout.printf("  is (%d),",
                        child_set[i].p_set.pcp(j).k_class);
                     fpout.printf(" pr (%d),",
                        child_set[i].p_set.pcp(j).p_class[0]);
                     fpout.printf(" (%d",
                        child_set[i].p_set.pcp(j).p_class[1]);
                     fpout.printf(" %d",
                        child_set[i].p_set.pcp(j).p_class[2]);
                     fpout.printf(" %d",
                        child_set[i].p_set.pcp(j).p_class[3]);
                     fpout.printf(" %d)\n",
                        child_set[i].p_set.pcp(j).p_class[4]);
                  }
               }

               fpout.printf("\n");

            } catch (IOException ioe) {}
         }
      }

      // Done
      r_set = 1;
      return;
   }

   // Load pre-trained alpha/beta/other networks
   public final void reduceTrain(Printf fpout,
                            DataInputStream nstream) {

      if (nstream == null) {
         reduceTrain(fpout, 0, 0, 0, 0, 0, 0);
      } else {
         // With a stream every cutoff is 1, which also marks all children done.
         reduceTrain(fpout, 1, 1, 1, 1, 1, 1, nstream);
      }
   }

   // Make each class network save its weights
   public final void saveClassWeights() {

      String       weight_name;

      // Save weights if requested, and report errors
      try {
         // cnet4 and all four cnet1 entries must exist whenever weight_class is set.
         if (weight_class != null) {
            cnet4.save(weight_class);
            for (int i=0; i<4; i++) {
               if (i==0) {
                  weight_name = weight_class + "_a";
               } else if (i==1) {
                  weight_name = weight_class + "_b";
               } else if (i==2) {
                  weight_name = weight_class + "_ab";
               } else {
                  weight_name = weight_class + "_o";
               }
               cnet1[i].save(weight_name);
            }
         }
      } catch (IOException ie) {
         JMC.fatal("Problem saving class weight file " + ie.getMessage());
      }
   }

   // Call when weights are read from a binary file
   public final void setup2aryNet(DataInputStream nstream)
                           throws IOException {

      // First allocate the neural net
      net = new NeuralNet();
      net.load(nstream);
   }

   /**
    * Builds a new 2ary net with w_w*22 inputs (20 more with aapercent), an optional hidden layer
    * of hls and 2 outputs. w_w 13 with aapercent gives 306 inputs. Returns true only when weights
    * loaded from weight_name. On a failed load the random weights stay and weight_2ary still names
    * the file, so later training saves there.
    */
   public final boolean setup2aryNet(String weight_name,
                                Printf fpout) {
      int         rand_seed;
      Random      rand_gen;
      int         top;
      int         layers[];
      boolean     old_weights;

      // Make sure that we have training setup details
      if (vars == null) {
         JMC.fatal("Uninitialized network vars");
      }

      // First delete previously created network
      delete2aryNet();

      // Make random number generator
      if (vars.seed == 0) {
         vars.seed = (int)System.currentTimeMillis();
      }
      // A zero seed is replaced by the clock once and written back, so every later net setup
      // starts from the same seed.
      rand_seed = vars.seed;
      rand_gen = new Random(rand_seed);

      // Build the network
      if (vars.hls != 0) {
         top = 3;
      } else {
         top = 2;
      }
      layers = new int[top];
      if (vars.aapercent) {
         layers[0] = vars.w_w * 22 + 20;
      } else {
         layers[0] = vars.w_w * 22;
      }
      if (vars.hls != 0) {
         layers[1] = vars.hls;
      }
      layers[top-1] = 2;

      // Tell user we're working
      if (fpout != null) {
         try {
            // The printed topology shows the window width, not the input count.
            fpout.printf("\nNetwork topology:  %d (res) X ", vars.w_w);
            if (vars.hls != 0) {
               fpout.printf("%d X ", vars.hls);
            }
            fpout.printf("2\n");
         } catch (IOException ioe) {}
      }
      net = new NeuralNet(layers, rand_gen);

      // If requested, read weights off of file
      old_weights = false;
      if (weight_name != null) {

         // Set default weight file name
         weight_2ary = new String(weight_name);

         if (fpout != null) {
            try {
               fpout.printf("Trying to read old weights from %s\n", weight_name);
            } catch (IOException ioe) {}
         }
         try {
            net.load(weight_name);
            old_weights = true;
         } catch (IOException ie) {
            if (fpout != null) {
               try {
                  fpout.printf("  [initializing new weights]\n");
               } catch (IOException ioe) {}
            }
         }
      }

      // Let network know what to do to train it
      net.setPatternPresenter(new Present2ary(vars));

      // Set error limits
      if (vars.lowerror != 0) {
         net.low_error = vars.lowerror;;
      }
      if (vars.maxerror != 0) {
         net.max_error = vars.maxerror;;
      }

      // That's all
      return old_weights;
   }

   // Call when weights are read from a binary file
   public final void setupClassNet(DataInputStream nstream)
                           throws IOException {

      // First allocate the neural net
      cnet4 = new NeuralNet();
      // The stream order is cnet4, then cnet1[0] to [3].
      for (int i=0; i<4; i++) {
         cnet1[i] = new NeuralNet();
      }

      // Load
      cnet4.load(nstream);
      for (int i=0; i<4; i++) {
         cnet1[i].load(nstream);
      }
   }

   /**
    * Builds the 26-input 4-output net and four 1-output nets, all drawing successive weights from
    * one generator. Returns true only if all five loaded.
    */
   public final boolean setupClassNet(String weight_name,
                                 Printf fpout) {
      int         rand_seed;
      Random      rand_gen;
      int         i;
      int         j;
      int         w2_w;
      int         top;
      int         layers[];
      boolean     old_weights;

      // Make sure that we have training setup details
      if (vars == null) {
         JMC.fatal("Uninitialized network vars");
      }

      // First delete previously created network
      deleteClassNet();

      // Make random number generator
      if (vars.seed == 0) {
         vars.seed = (int)System.currentTimeMillis();
      }
      rand_seed = vars.seed;
      rand_gen = new Random(rand_seed);

      // Build the average profile network
      w2_w = 1;
      w2_w += 20;
      w2_w += 3;
      w2_w += 2;
      if (vars.c_hls != 0) {
         top = 3;
      } else {
         top = 2;
      }
      layers = new int[top];
      layers[0] = w2_w;
      if (vars.c_hls != 0) {
         layers[1] = vars.c_hls;
      }
      layers[top-1] = 4;

      // Tell user we're working
      if (fpout != null) {
         try {
            fpout.printf("\nClass network topology:  %d X ", w2_w);
            if (vars.c_hls != 0) {
               fpout.printf("%d X ", vars.c_hls);
            }
            fpout.printf("4 (or 1)\n");
         } catch (IOException ioe) {}
      }
      cnet4 = new NeuralNet(layers, rand_gen);
      // layers is reused after cnet4 is built to give the 1-output nets.
      layers[top-1] = 1;
      for (i=0; i<4; i++) {
         cnet1[i] = new NeuralNet(layers, rand_gen);
      }

      // If requested, read weights off of file
      old_weights = false;
      String     weight_name_1_dig = null;
      if (weight_name != null) {

         // Set default weight file name
         old_weights = true;
         weight_class = new String(weight_name);

         // Read four-class net weights
         if (fpout != null) {
            try {
               fpout.printf("Trying to read old class (4 output) weights from %s\n", weight_name);
            } catch (IOException ioe) {}
         }
         try {
            cnet4.load(weight_name);
            old_weights = true;
         } catch (IOException ie) {
            if (fpout != null) {
               try {
                  fpout.printf("  [initializing new weights]\n");
               } catch (IOException ioe) {}
            }
            old_weights = false;
         }

         // Read nets to predict each class individually
         for (j=0; j<4; j++) {
            // These suffixes match saveClassWeights: _a, _b, _ab and _o for cnet1[0] to [3].
            if (j==0) {
               weight_name_1_dig = weight_name + "_a";
            } else if (j==1) {
               weight_name_1_dig = weight_name + "_b";
            } else if (j==2) {
               weight_name_1_dig = weight_name + "_ab";
            } else if (j==3) {
               weight_name_1_dig = weight_name + "_o";
            }

            // Read weights
            if (fpout != null) {
               try {
                  fpout.printf("Trying to read old class (1 output " + PredClassProfile.className(j+1) + ") weights from %s\n", weight_name_1_dig);
               } catch (IOException ioe) {}
            }
            try {
               cnet1[j].load(weight_name_1_dig);
            } catch (IOException ie) {
               if (fpout != null) {
                  try {
                     fpout.printf("  [initializing new weights]\n");
                  } catch (IOException ioe) {}
               }
               old_weights = false;
            }
         }
      }

      // Let network know what to do to train it
      cnet4.setPatternPresenter(new PresentClass4(vars));

      // Set error limits
      if (vars.c_lowerror != 0) {
         cnet4.low_error = vars.c_lowerror;;
      }
      if (vars.c_maxerror != 0) {
         cnet4.max_error = vars.c_maxerror;;
      }

      // Use normal learn rate
      cnet4.epsilon = 0.1;

      // Initialize 1-output predictors
      for (j=0; j<4; j++) {

         // Let network know what to do to train it
         cnet1[j].setPatternPresenter(new PresentClass1(vars));

         // Set error limits
         if (vars.c_lowerror != 0) {
            cnet1[j].low_error = vars.c_lowerror;;
         }
         if (vars.c_maxerror != 0) {
            cnet1[j].max_error = vars.c_maxerror;;
         }

         // Use normal learn rate
         cnet1[j].epsilon = 0.1;
      }

      // That's all
      return old_weights;
   }

   // Call when weights are read from a binary file
   public final void setupLvl2Net(DataInputStream nstream)
                           throws IOException {

      // First allocate the neural net
      net_2 = new NeuralNet();
      net_2.load(nstream);
   }

   /**
    * Builds the level-2 net with w_w_2*2 inputs (20 more with aapercent_2) and 2 outputs. w_w_2 17
    * gives 34 or 54 inputs.
    */
   public final boolean setupLvl2Net(String weight_name,
                                Printf fpout) {
      int         rand_seed;
      Random      rand_gen;
      int         top;
      int         layers[];
      boolean     old_weights;

      // Make sure that we have training setup details
      if (vars == null) {
         JMC.fatal("Uninitialized network vars");
      }

      // First delete previously created network
      deleteLvl2Net();

      // Make random number generator
      if (vars.seed == 0) {
         vars.seed = (int)System.currentTimeMillis();
      }
      rand_seed = vars.seed;
      rand_gen = new Random(rand_seed);

      // Build the network
      if (vars.hls_2 != 0) {
         top = 3;
      } else {
         top = 2;
      }
      layers = new int[top];
      if (vars.aapercent_2) {
         layers[0] = vars.w_w_2 * 2 + 20;
      } else {
         layers[0] = vars.w_w_2 * 2;
      }
      if (vars.hls_2 != 0) {
         layers[1] = vars.hls_2;
      }
      layers[top-1] = 2;

      // Tell user we're working
      if (fpout != null) {
         try {
            fpout.printf("\nLevel 2 net topology:  %d (res) X ", vars.w_w_2);
            if (vars.hls_2 != 0) {
               fpout.printf("%d X ", vars.hls_2);
            }
            fpout.printf("2\n");
         } catch (IOException ioe) {}
      }
      net_2 = new NeuralNet(layers, rand_gen);

      // If requested, read weights off of file
      old_weights = false;
      if (weight_name != null) {

         // Set default weight file name
         weight_lvl2 = new String(weight_name);

         if (fpout != null) {
            try {
               fpout.printf("Trying to read old weights from %s\n", weight_name);
            } catch (IOException ioe) {}
         }
         try {
            net_2.load(weight_name);
            old_weights = true;
         } catch (IOException ie) {
            if (fpout != null) {
               try {
                  fpout.printf("  [initializing new weights]\n");
               } catch (IOException ioe) {}
            }
         }
      }

      // Let network know what to do to train it
      net_2.setPatternPresenter(new PresentLvl2(vars));

      // Set error limits
      if (vars.lowerror_2 != 0) {
         net_2.low_error = vars.lowerror_2;;
      }
      if (vars.maxerror_2 != 0) {
         net_2.max_error = vars.maxerror_2;;
      }

      // That's all
      return old_weights;
   }

   public final void train2ary(Printf fpout) {

      if (fpout != null) {
         try {
            fpout.printf("\nTraining 2ary net using ");
            if (vars.use_sd) {
               fpout.printf("SD (back propagation)\n");
            } else {
               fpout.printf("SCG algorithm\n");
            }
            if (vars.steps != 0) {
               fpout.printf("  (%d steps max)\n", vars.steps);
            }
            if (vars.lowerror != 0) {
               fpout.printf("  (until E changes by %f)\n", vars.lowerror);
            }
            if (vars.maxerror != 0) {
               fpout.printf("  (%f max error)\n", vars.maxerror);
            }
            fpout.flush();
         } catch (IOException ioe) {}
      }

      // Do jackknife?
      if (vars.jackknife || vars.sets != 0) {
         // vars.jackknife with vars.sets 0 gives leave-one-out.
         jackknife(vars.sets, fpout);
      }

      // Do the actual work
      train2aryLoop(fpout);

      // Clean up jackknife if in use
      if (vars.jackknife || vars.sets != 0) {
         unJackknife();
      }

      // That's all
      done_2ary = true;
      // Jackknife children are gone after unJackknife. Children still here, such as those from
      // reduceTrain, are marked done so a later pass does not retrain them.
      if (nsets != 0) {
         for (int i=0; i<nsets; i++) {
            child_set[i].done_2ary = true;
         }
      } else {
         return;
      }
   }

   /**
    * Trains in rounds of vars.test steps and prints statistics after each. k is the round index
    * passed to train2aryTcp. It stops at mini_steps-1, and a stack of mini_steps levels is made
    * first. For example, steps 100 and test 10 give rounds 0 to 9, and any later round reuses 9.
    */
   public final void train2aryLoop(Printf fpout) {
      boolean     finished;
      Printf      display;
      int         k;
      int         count;
      int         mini_steps;
      int         done_steps;

      // Initialize counters
      finished = true;
      mini_steps = 1;
      count = 0;
      double result = 0.0;
      display = null;

      // If we're supposed to test before finishing (usual case)
      if (vars.test != 0) {
         mini_steps = vars.steps/vars.test;
      }

      // Check if we need to make a stack
      if (nstats < mini_steps) {
         newSM(mini_steps);
      }
      k = 0;

      // Train the nets
      do {

         // Do testing steps
         if (vars.test != 0) {
            double result_arr[] = train2aryTcp(vars.test, k, display);
            done_steps = (int)result_arr[0];
            result = result_arr[1];
            count += done_steps;

            // Show individual protein predictions if requested
            if (p_set != null && vars.show_individual &&
                  fpout != null && fpout != display) {
               p_set.print2ary(fpout, k);
            }

            // Show what we've done
            if (fpout != null) {
               try {
                  fpout.printf("%3d:", count);
                  fpout.printf(" E=%.2f,", result);
                  fpout.printf(" C %.2f,", cutoff_2ary);
                  fpout.printf(" Train %.2f%%", SM.pctRight());
                  fpout.printf(" %2d", (int)(100.0 * SM.matthews(1)));
                  fpout.printf(" %2d", (int)(100.0 * SM.matthews(2)));
                  fpout.printf(" %2d", (int)(100.0 * SM.matthews(0)));
                  if (p_set != null) {
                     fpout.printf(", Pred %.2f%%", p_set.SM.pctRight());
                     fpout.printf(" %2d", (int)(100.0 * p_set.SM.matthews(1)));
                     fpout.printf(" %2d", (int)(100.0 * p_set.SM.matthews(2)));
                     fpout.printf(" %2d\n", (int)(100.0 * p_set.SM.matthews(0)));
                  }
                  if (r_set != 0) {
                     fpout.printf("     Unreduced:  Train %.2f%%", r_SM.pctRight());
                     fpout.printf(" %2d", (int)(100.0 * r_SM.matthews(1)));
                     fpout.printf(" %2d", (int)(100.0 * r_SM.matthews(2)));
                     fpout.printf(" %2d", (int)(100.0 * r_SM.matthews(0)));
                     if (p_set != null) {
                        fpout.printf(", Pred %.2f%%", p_set.r_SM.pctRight());
                        fpout.printf(" %2d", (int)(100.0 * p_set.r_SM.matthews(1)));
                        fpout.printf(" %2d", (int)(100.0 * p_set.r_SM.matthews(2)));
                        fpout.printf(" %2d\n", (int)(100.0 * p_set.r_SM.matthews(0)));
                     }
                  }
                  fpout.flush();
               } catch (IOException ioe) {}
            }

            // Show predicted results if about to end
            if (vars.steps != 0 && count >= vars.steps-vars.test) {
               // From the round that reaches steps-test onward, fpout is passed down as the
               // display.
               display = fpout;
            }

            // Finish if last string sucessfully completed
            finished = false;
            // A round that returns fewer steps than asked means training stopped early, which ends
            // the loop.
            if (done_steps < vars.test) {
               finished = true;
            }
            if (vars.steps != 0 && count >= vars.steps) {
               finished = true;
            }
         } else {
            // Without test rounds one call covers all steps. finished stays true, so the loop runs
            // once.
            double result_arr[] = train2aryTcp(vars.steps, k, fpout);
            done_steps = (int)result_arr[0];
            result = result_arr[1];
         }

         // Increment counter and loop
         k++;
         if (k == mini_steps) {
            k--;
         }
      } while (finished == false);
   }

   // Returns:  stop points
   public final int train2aryNet(int steps,
                     Printf fpout) {

      // Check if net on this set is already trained
      if (done_2ary == true) {
         // An already trained set reports the full budget, so it never lowers a parent's minimum.
         return steps;
      }

      // Tell user what netork we are working on
      if (fpout != null) {
         try {
            fpout.printf("\nTraining 2ary net\n");
         } catch (IOException ioe) {}
      }

      // Let network know what training set to use
      vars.t_set = this;

      // Do training
      if (vars.use_sd) {
         // The presenters read their proteins from vars.t_set, so it must name this set before sd
         // or scg runs.
         if (vars.print_e) {
            steps = net.sd(steps, fpout);
         } else {
            steps = net.sd(steps, null);
         }
      } else {
         if (vars.print_e) {
            steps = net.scg(steps, fpout);
         } else {
            steps = net.scg(steps, null);
         }
      }

      // Indicate we're done
      if (fpout != null) {
         // The maximum error is taken as 2 per residue, with a floor of 1 for an empty set. For
         // example, three proteins of 100 residues give 600.
         double max_error = 0.0;
         for (int i=0; i<n(); i++) {
            max_error += 2.0 * pcp(i).residues();
         }
         if (max_error < 1.0) {
            max_error = 1.0;
         }
         try {
            fpout.printf("  Done, in %d", steps);
            fpout.printf(" training steps.  E is %.2f", net.error());
            fpout.printf(" (%.3f%% of max)\n", net.error()/max_error*100.0);
            fpout.flush();
         } catch (IOException ioe) {}
      }

      // Save weights if requested, and report errors
      try {
         if (weight_2ary != null) {
            net.save(weight_2ary);
         }
      } catch (IOException ie) {
         JMC.fatal("Problem saving 2ary weight file " + ie.getMessage());
      }

      // Done
      return steps;
   }

   // Returns:  stop points and error
   //    arguments (n) gives the testing protein to be
   //       excluded from set for validation purposes
   public final double[] train2aryTcp(int steps,
                               int n,
                               Printf fpout) {
      // Returns {steps, error}. With children, the error is the sum of theirs, the steps the
      // smallest of theirs, the cutoff their mean and the statistics their sum. A done set only
      // recomputes statistics. Otherwise the net is trained, a cutoff is fitted and the prediction
      // set is predicted.
      double         avg_cutoff;
      double         total_error;
      int            i;
      int            min_steps;

      // Clear statistics stacking information
      SM.clear();
      // Statistics are cleared first so the totals cover only this round.
      r_SM.clear();
      if (p_set != null) {
         p_set.SM.clear();
         p_set.r_SM.clear();
      }

      // Train everybody
      if (nsets != 0) {
         //  Test again each of the child sets
         total_error = 0.0;
         avg_cutoff = 0.0;

         min_steps = steps;
         for (i=0; i<nsets; i++) {

            if (fpout != null) {
               try {
                  if (child_set[i].j_set != 0) {
                     if (child_set[i].p_set.n() == 1) {
                        fpout.printf("\n2ary jackknife on protein %s.\n", child_set[i].p_set.p(0).name);
                     } else {
                        fpout.printf("\n2ary jackknife on set %d", i+1);
                        fpout.printf(" of %d.\n", nsets);
                     }
                  }
                  if (child_set[i].r_set != 0) {
                     fpout.printf("\n2ary training on reduction set %d", i+1);
                     fpout.printf(" of %d.\n", nsets);
                  }
               } catch (IOException ioe) {}
            }

            // Work on this subset
            double result[] = child_set[i].train2aryTcp(steps, n, fpout);
            int child_steps = (int)result[0];
            total_error += result[1];

            // Work on average cutoff
            avg_cutoff += child_set[i].cutoff_2ary;

            // Work on statistics
            SM.add(child_set[i].SM);
            r_SM.add(child_set[i].r_SM);
            if (p_set != null) {
               p_set.SM.add(child_set[i].p_set.SM);
               p_set.r_SM.add(child_set[i].p_set.r_SM);
            }

            // Find minimum step value
            if (child_steps < min_steps) {
               min_steps = child_steps;
            }
         }

         // Add separator
         if (fpout != null) {
            try {
               fpout.printf("\n");
            } catch (IOException ioe) {}
         }

         // Fix up statistics
         steps = min_steps;
         avg_cutoff /= nsets;

         // Store global cutoff (avg_cutoff)
         cutoff_2ary = avg_cutoff;

         // Return
         double result_arr[] = new double[2];
         result_arr[0] = steps;
         result_arr[1] = total_error;
         return result_arr;

      } else if (done_2ary == true) {

         if (fpout != null) {
            try {
               fpout.printf("\n2ary training already done\n");
            } catch (IOException ioe) {}
         }

         // No need to do training, just get
         //   statistics, adjust cutoff,
         //   and return dummy error
         double error;

         if (net != null) {
            if (p_set != null) {
               p_set.predictLvl1(n, null);
               compute2arySM(0, n);
            } else {
               fcut2ary(n, fpout);
            }
            error = net.error();
         } else {

            // Get straight statistics info for this set
            compute2arySM(0, n);
            if (p_set != null) {
               p_set.compute2arySM(1, n);
            }

            // Zero cutoff and error
            cutoff_2ary = 0.0;
            error = 0.0;
         }

         // Return
         double result_arr[] = new double[2];
         result_arr[0] = steps;
         result_arr[1] = error;
         return result_arr;

      } else {

         // Find stopping point
         steps = train2aryNet(steps, fpout);
         double error = net.error();

         // Get cutoff
         fcut2ary(n, fpout);

         // Send to prediction network
         if (p_set != null) {
            // The prediction set gets the cutoff just fitted before predict2ary runs.
            p_set.cutoff_2ary = cutoff_2ary;
            p_set.predict2ary(net, n, fpout);
         }

         // Return
         double result_arr[] = new double[2];
         result_arr[0] = steps;
         result_arr[1] = error;
         return result_arr;
      }
   }

   // Sequential training of 2ary, level 2,
   //    and class nets
   public final void trainClass(Printf fpout) {

      // Make sure previous stages are finished
      //    and copy highest-level SS
      if (net_2 != null && done_lvl2 == false) {
         // Any unfinished earlier stage runs first. Level 2 is used when a level-2 net exists, and
         // it trains 2ary first itself. findInputs then refreshes the class inputs on both sets.
         trainLvl2(fpout);
         findInputs();
         if (p_set != null) {
            p_set.findInputs();
         }
      } else if (net != null && done_2ary == false) {
         train2ary(fpout);
         findInputs();
         if (p_set != null) {
            p_set.findInputs();
         }
      }

      if (fpout != null) {
         try {
            fpout.printf("\nTraining 4-output class net using ");
            if (vars.use_sd) {
               fpout.printf("SD (back propagation)\n");
            } else {
               fpout.printf("SCG algorithm\n");
            }
            if (vars.c_steps != 0) {
               fpout.printf("  (%d steps max)\n", vars.c_steps);
            }
            if (vars.c_lowerror != 0) {
               fpout.printf("  (until E changes by %f)\n", vars.c_lowerror);
            }
            if (vars.c_maxerror != 0) {
               fpout.printf("  (%f max error)\n", vars.c_maxerror);
            }
            fpout.flush();
         } catch (IOException ioe) {}
      }

      // Do jackknife?
      if (vars.c_jackknife || vars.c_sets != 0) {
         jackknife(vars.c_sets, fpout);
      }

      // Do the actual work
      trainClassLoop(fpout);

      // Clean up jackknife if in use
      if (vars.c_jackknife || vars.c_sets != 0) {
         unJackknife();
      }

      // That's all
      done_class = true;
   }

   /**
    * With best_stop, each net trains only until count reaches its stop point from findClassStop;
    * best_stop[i] then excludes it.
    */
   public final void trainClassLoop(Printf fpout) {
      boolean     t_finished;
      Printf      display;
      int         i;
      int         count;
      int         mini_steps;
      boolean     best_stop[] = new boolean[5];
      int         stop_points[] = new int[5];

      // Initialize counters
      t_finished = true;
      mini_steps = 1;
      count = 0;
      display = null;
      double result_1 = 0.0;
      double result_2 = 0.0;
      for (i=0; i<5; i++) {
         best_stop[i] = true;
      }

      // If we're supposed to find best stopping position
      if (vars.best_stop) {
         findClassStop(stop_points);

         // IF not testing, but stopping points are given
         if (vars.c_test == 0) {
            // Without test rounds, training runs for the smallest stop point first.
            vars.c_steps = stop_points[0];
            for (i=1; i<5; i++) {
               if (stop_points[i] < vars.c_steps) {
                  vars.c_steps = stop_points[i];
               }
            }
         }

         // Tell user
         if (fpout != null) {
            try {
               fpout.printf("  Stop points for prediction set are %d", stop_points[0]);
               fpout.printf(" %d", stop_points[1]);
               fpout.printf(" %d", stop_points[2]);
               fpout.printf(" %d", stop_points[3]);
               fpout.printf(" %d steps.\n", stop_points[4]);
            } catch (IOException ioe) {}
         }

      }

      // Train the nets
      do {

         // Check if we need to stop
         if (vars.best_stop) {
            for (i=0; i<5; i++) {
               if (count >= stop_points[i]) {
                  best_stop[i] = false;
               }
            }
         }

         // Do testing steps
         if (vars.c_test != 0) {
            double result_arr[] = trainClassTcp(vars.c_test, best_stop, display);
            mini_steps = (int)result_arr[0];
            result_1 = result_arr[1];
            result_2 = result_arr[2];
            count += mini_steps;

            // Show individual protein predictions if requested
            if (p_set != null && vars.show_individual &&
                fpout != null && fpout != display) {
               p_set.printClass(fpout);
            }

            // Show what we've done
            if (fpout != null) {
               try {
                  fpout.printf("%3d:", count);
                  fpout.printf(" E=%.2f,", result_1);
                  fpout.printf(" Train %.2f%%", CSM.pctRight());
                  fpout.printf(" %2d", (int)(100.0 * CSM.matthews(0)));
                  fpout.printf(" %2d", (int)(100.0 * CSM.matthews(1)));
                  fpout.printf(" %2d", (int)(100.0 * CSM.matthews(2)));
                  fpout.printf(" %2d", (int)(100.0 * CSM.matthews(3)));
                  if (p_set != null) {
                     fpout.printf(", Pred %.2f%%", p_set.CSM.pctRight());
                     fpout.printf(" %2d", (int)(100.0 * p_set.CSM.matthews(0)));
                     fpout.printf(" %2d", (int)(100.0 * p_set.CSM.matthews(1)));
                     fpout.printf(" %2d", (int)(100.0 * p_set.CSM.matthews(2)));
                     fpout.printf(" %2d\n", (int)(100.0 * p_set.CSM.matthews(3)));
                  } else {
                     fpout.printf("\n");
                  }
                  fpout.printf("     1-output nets: Etotal=%.2f,", result_2);
                  fpout.printf(" Train %2d", (int)(100.0 * CSM1[0].matthews(0)));
                  fpout.printf(" %2d", (int)(100.0 * CSM1[1].matthews(1)));
                  fpout.printf(" %2d", (int)(100.0 * CSM1[2].matthews(2)));
                  fpout.printf(" %2d", (int)(100.0 * CSM1[3].matthews(3)));
                  if (p_set != null) {
                     fpout.printf(", Pred %2d", (int)(100.0 * p_set.CSM1[0].matthews(0)));
                     fpout.printf(" %2d", (int)(100.0 * p_set.CSM1[1].matthews(1)));
                     fpout.printf(" %2d", (int)(100.0 * p_set.CSM1[2].matthews(2)));
                     fpout.printf(" %2d\n", (int)(100.0 * p_set.CSM1[3].matthews(3)));
                  } else {
                     fpout.printf("\n");
                  }
                  fpout.flush();
               } catch (IOException ioe) {}
            }

            // Show predicted results if about to end
            if (vars.c_steps != 0 && count >= vars.c_steps-vars.c_test) {
               display = fpout;
            }

            // Finish if sucessfully completed 't_string' (or less)
            t_finished = false;
            if (mini_steps < vars.c_test) {
               t_finished = true;
            }
            if (vars.c_steps != 0 && count >= vars.c_steps) {
               t_finished = true;
            }
         } else {
            double result_arr[] = trainClassTcp(vars.c_steps, best_stop, fpout);
            mini_steps = (int)result_arr[0];
            result_1 = result_arr[1];
            result_2 = result_arr[2];
         }

         // Check to see if we've reached the top of any nets
         //    (especially for prediction weights)
         if (vars.best_stop) {

            // Actually, it's done
            t_finished = true;

            // See if there are any more left to reach
            boolean  more_to_go = true;

            // The loop goes on while any stop point lies ahead of count. A net due within the next
            // test round switches output on. Otherwise, when the gap is below vars.c_steps, that
            // shared setting shrinks to the gap.
            for (i=0; i<5; i++) {

               // See if any of the nets are left over
               if (stop_points[i]-count > 0) {
                  t_finished = false;

                  // Sometimes, we may want to use this output
                  //    (it has finished, fix up look forward)
                  if (vars.c_test != 0 &&
                      stop_points[i]-count < vars.c_test) {
                     display = fpout;
                  } else if (vars.c_steps != 0 &&
                             stop_points[i]-count < vars.c_steps) {
                     vars.c_steps = stop_points[i]-count;
                  }
               }

               // more_to_go stays true only when no stop point is more than c_test steps ahead,
               // and then output is switched on.
               if (stop_points[i]-count > vars.c_test) {
                  more_to_go = false;
               }
            }

            // If they've all finished, display
            if (more_to_go == true) {
               display = fpout;
            }
         }

      } while (t_finished == false);
   }

   // Returns:  stop points
   public final int trainClassNet(int steps,
                             boolean do_point[],
                             Printf fpout) {
      // Trains the 4-output net when do_point[0] is set and each 1-output net when do_point[1] to
      // [4] are set. A null do_point trains all five. Only the 4-output net's stop point is
      // returned.
      int      stop_points[] = new int[5];
      boolean  continue_point[] = new boolean[5];

      // Check if net on this set is already trained
      if (done_class == true) {
         return steps;
      }

      // Tell user what netork we are working on
      if (fpout != null) {
         try {
            fpout.printf("\nTraining class nets\n");
         } catch (IOException ioe) {}
      }

      // Make sure we have a do_list
      if (do_point == null) {
         for (int i=0; i<5; i++) {
            continue_point[i] = true;
         }
      } else {
         for (int i=0; i<5; i++) {
            continue_point[i] = do_point[i];
         }
      }

      // Make sure each subnet is allowed to train in the
      //    time period as 4-output net (also, needed stop point info)
      for (int i=0; i<5; i++) {
         // Nets that are skipped report the full budget.
         stop_points[i] = steps;
      }

      // Let network know what training set to use
      vars.t_set = this;

      // Do training
      if (continue_point[0] == true) {
         if (vars.use_sd) {
            if (vars.print_e) {
               stop_points[0] = cnet4.sd(steps, fpout);
            } else {
               stop_points[0] = cnet4.sd(steps, null);
            }
         } else {
            if (vars.print_e) {
               stop_points[0] = cnet4.scg(steps, fpout);
            } else {
               stop_points[0] = cnet4.scg(steps, null);
            }
         }

         // Indicate we're done
         if (fpout != null) {
            // The maximum error is taken as 4 per protein for four outputs, and as 1 per protein
            // for one output.
            double max_error = 4 * (double)n();
            try {
               fpout.printf("  4-output net done in %d", stop_points[0]);
               fpout.printf(" training steps.  E is %.2f", cnet4.error());
               fpout.printf(" (%.3f%% of max)\n", cnet4.error()/max_error*100.0);
            } catch (IOException ioe) {}
         }
      }
      for (int i=0; i<4; i++) {
         if (continue_point[i+1] == true) {
            // PresentClass1 reads vars.training_class to pick its positive class, so it is set
            // before each 1-output net trains.
            vars.training_class = i+1;

            if (fpout != null) {
               try {
                  fpout.printf("\nTraining 1-output '%s' prediction net\n", PredClassProfile.className(vars.training_class));
               } catch (IOException ioe) {}
            }

            // Train the specific class net
            if (vars.use_sd) {
               if (vars.print_e) {
                  stop_points[i+1] = cnet1[i].sd(steps, fpout);
               } else {
                  stop_points[i+1] = cnet1[i].sd(steps, null);
               }
            } else {
               if (vars.print_e) {
                  stop_points[i+1] = cnet1[i].scg(steps, fpout);
               } else {
                  stop_points[i+1] = cnet1[i].scg(steps, null);
               }
            }

            // Indicate we're done
            if (fpout != null) {
               double max_error = (double)n();
               try {
                  fpout.printf("  1-output '%s'", PredClassProfile.className(i+1));
                  fpout.printf(" net done in %d", stop_points[i+1]);
                  fpout.printf(" training steps.  E is %.2f", cnet1[i].error());
                  fpout.printf(" (%.3f%% of max)\n", cnet1[i].error()/max_error*100.0);
                  fpout.flush();
               } catch (IOException ioe) {}
            }
         }
      }

      // Save weights if requested, and report errors
      if (weight_class != null) {
         saveClassWeights();
      }

      // Done
      return stop_points[0];
   }

   // Call to diagnose stop points, and statistics
   // Returns:  stop points and error
   public final double[] trainClassTcp(int steps,
                                  boolean do_point[],
                                  Printf fpout) {
      // Returns {steps, 4-output error, sum of 1-output errors}. With children, cutoff_class[j]
      // becomes the mean of the children's values.
      double         others_avg_cutoff[] = new double[5];
      int            i;
      int            j;
      int            min_steps;
      double         cnet_4_error;
      double         total_error;

      // Clear statistics
      CSM.clear();
      if (p_set != null) {
         p_set.CSM.clear();
      }
      for (i=0; i<4; i++) {
         CSM1[i].clear();
         if (p_set != null) {
            p_set.CSM1[i].clear();
         }
      }

      // Train independently on each set
      if (nsets != 0) {

         cnet_4_error = 0.0;
         total_error = 0.0;
         for (i=0; i<4; i++) {
            others_avg_cutoff[i] = 0.0;
         }

         min_steps = steps;
         for (i=0; i<nsets; i++) {

            // Display message if requested
            if (fpout != null) {
               try {
                  if (child_set[i].j_set != 0) {
                     if (child_set[i].p_set.n() == 1) {
                        fpout.printf("\nClass jackknife on protein %s.\n", child_set[i].p_set.p(0).name);
                     } else {
                        fpout.printf("\nClass jackknife on set %d", i+1);
                        fpout.printf(" of %d.\n", nsets);
                     }
                  }
               } catch (IOException ioe) {}
            }

            // Work on this subset
            double result[] = child_set[i].trainClassTcp(steps, do_point, fpout);
            int child_steps = (int)result[0];
            cnet_4_error += result[1];
            total_error += result[2];

            // Work on statistics and cutoffs
            if (child_steps < min_steps) {
               min_steps = child_steps;
            }
            for (j=0; j<4; j++) {
               others_avg_cutoff[j] += child_set[i].cutoff_class[j];
            }
            CSM.add(child_set[i].CSM);
            if (p_set != null) {
               p_set.CSM.add(child_set[i].p_set.CSM);
            }
            for (j=0; j<4; j++) {
               CSM1[j].add(child_set[i].CSM1[j]);
               if (p_set != null) {
                  p_set.CSM1[j].add(child_set[i].p_set.CSM1[j]);
               }
            }
         }

         if (fpout != null) {
            try {
               fpout.printf("\n");
            } catch (IOException ioe) {}
         }
         steps = min_steps;

         // Store global cutoffs
         for (i=0; i<4; i++) {
            cutoff_class[i] = others_avg_cutoff[i] / nsets;
         }

         // Done
         double result_arr[] = new double[3];
         result_arr[0] = steps;
         result_arr[1] = cnet_4_error;
         result_arr[2] = total_error;
         return result_arr;
      } else if (done_class == true) {

         // No need to do training, just get
         //   statistics, adjust cutoff,
         //   and return dummy error
         if (cnet4 != null) {
            if (p_set != null) {
               p_set.predictClass(fpout);
               computeClassSM();
            } else {
               fcutClass(fpout);
            }

            // Get error
            cnet_4_error = cnet4.error();
            total_error = 0.0;
            for (i=0; i<4; i++) {
               total_error += cnet1[i].error();
            }

         } else {

            // Get straight statistics info for this set
            computeClassSM();
            if (p_set != null) {
               p_set.computeClassSM();
            }

            // Zero cutoffs and errors
            for (i=0; i<4; i++) {
               cutoff_class[i] = 0.0;
            }
            cnet_4_error = 0.0;
            total_error = 0.0;
         }

         // Return
         double result_arr[] = new double[3];
         result_arr[0] = steps;
         result_arr[1] = cnet_4_error;
         result_arr[2] = total_error;
         return result_arr;
      } else {

         steps = trainClassNet(steps, do_point, fpout);
         cnet_4_error = cnet4.error();
         total_error = 0.0;
         for (i=0; i<4; i++) {
            total_error += cnet1[i].error();
         }

         // Get cutoffs
         fcutClass(fpout);

         // Send to prediction network
         if (p_set != null) {
            for (i=0; i<4; i++) {
               p_set.cutoff_class[i] = cutoff_class[i];
            }
            p_set.predictClass(cnet4, cnet1, fpout);
         }

         // Return
         double result_arr[] = new double[3];
         result_arr[0] = steps;
         result_arr[1] = cnet_4_error;
         result_arr[2] = total_error;
         return result_arr;
      }
   }

   // Sequential training of 2ary and level 2 nets
   public final void trainLvl2(Printf fpout) {

      // Make sure the first level is done
      //    and copy 2ary ss values
      if (done_2ary == false) {
         train2ary(fpout);
      }
      // Level-1 results are copied on both sets after 2ary training and before any level-2 pattern
      // is presented.
      copyLvl1HE();
      if (p_set != null) {
         p_set.copyLvl1HE();
      }

      if (fpout != null) {
         try {
            fpout.printf("\nTraining Level 2 net using ");
            if (vars.use_sd) {
               fpout.printf("SD (back propagation)\n");
            } else {
               fpout.printf("SCG algorithm\n");
            }
            if (vars.steps_2 != 0) {
               fpout.printf("  (%d steps max)\n", vars.steps_2);
            }
            if (vars.lowerror_2 != 0) {
               fpout.printf("  (until E changes by %f)\n", vars.lowerror_2);
            }
            if (vars.maxerror_2 != 0) {
               fpout.printf("  (%f max error)\n", vars.maxerror_2);
            }
            fpout.flush();
         } catch (IOException ioe) {}
      }

      // Do jackknife?
      if (vars.jackknife_2 || vars.sets_2 != 0) {
         jackknife(vars.sets_2, fpout);
      }

      // Do the actual work
      trainLvl2Loop(fpout);

      // Clean up jackknife if in use
      if (vars.jackknife_2 || vars.sets_2 != 0) {
         unJackknife();
      }

      // That's all
      done_lvl2 = true;
      if (nsets != 0) {
         for (int i=0; i<nsets; i++) {
            child_set[i].done_lvl2 = true;
         }
      } else {
         return;
      }
   }

   /**
    * Uses the same round structure as train2aryLoop, with steps_2 and test_2.
    */
   public final void trainLvl2Loop(Printf fpout) {
      boolean     finished;
      Printf      display;
      int         k;
      int         count;
      int         mini_steps;
      int         done_steps;

      // Initialize counters
      finished = true;
      mini_steps = 1;
      count = 0;
      double result = 0.0;
      display = null;

      // If we're supposed to test before finishing (usual case)
      if (vars.test_2 != 0) {
         mini_steps = vars.steps_2/vars.test_2;
      }

      // Check if we need to make a stack
      if (nstats < mini_steps) {
         newSM(mini_steps);
      }
      k = 0;

      // Train the nets
      do {

         // Do testing steps
         if (vars.test_2 != 0) {
            double result_arr[] = trainLvl2Tcp(vars.test_2, k, display);
            done_steps = (int)result_arr[0];
            result = result_arr[1];
            count += done_steps;

            // Show individual protein predictions if requested
            if (p_set != null && vars.show_individual &&
                  fpout != null && fpout != display) {
               p_set.print2ary(fpout, k);
            }

            // Show what we've done
            if (fpout != null) {
               try {
                  fpout.printf("L2 %3d:", count);
                  fpout.printf(" E=%.2f,", result);
                  fpout.printf(" C %.2f,", cutoff_lvl2);
                  fpout.printf(" Train %.2f%%", SM.pctRight());
                  fpout.printf(" %2d", (int)(100.0 * SM.matthews(1)));
                  fpout.printf(" %2d", (int)(100.0 * SM.matthews(2)));
                  fpout.printf(" %2d", (int)(100.0 * SM.matthews(0)));
                  if (p_set != null) {
                     fpout.printf(", Pred %.2f%%", p_set.SM.pctRight());
                     fpout.printf(" %2d", (int)(100.0 * p_set.SM.matthews(1)));
                     fpout.printf(" %2d", (int)(100.0 * p_set.SM.matthews(2)));
                     fpout.printf(" %2d\n", (int)(100.0 * p_set.SM.matthews(0)));
                  }
                  if (r_set != 0) {
                     fpout.printf("L2  Unreduced:  Train %.2f%%", r_SM.pctRight());
                     fpout.printf(" %2d", (int)(100.0 * r_SM.matthews(1)));
                     fpout.printf(" %2d", (int)(100.0 * r_SM.matthews(2)));
                     fpout.printf(" %2d", (int)(100.0 * r_SM.matthews(0)));
                     if (p_set != null) {
                        fpout.printf(", Pred %.2f%%", p_set.r_SM.pctRight());
                        fpout.printf(" %2d", (int)(100.0 * p_set.r_SM.matthews(1)));
                        fpout.printf(" %2d", (int)(100.0 * p_set.r_SM.matthews(2)));
                        fpout.printf(" %2d\n", (int)(100.0 * p_set.r_SM.matthews(0)));
                     }
                  }
                  fpout.flush();
               } catch (IOException ioe) {}
            }

            // Show predicted results if about to end
            if (vars.steps_2 != 0 && count >= vars.steps_2-vars.test_2) {
               display = fpout;
            }

            // Finish if last string sucessfully completed
            finished = false;
            if (done_steps < vars.test_2) {
               finished = true;
            }
            if (vars.steps_2 != 0 && count >= vars.steps_2) {
               finished = true;
            }
         } else {
            double result_arr[] = trainLvl2Tcp(vars.steps_2, k, fpout);
            done_steps = (int)result_arr[0];
            result = result_arr[1];
         }

         // Increment counter and loop
         k++;
         if (k == mini_steps) {
            k--;
         }
      } while (finished == false);
   }

   // Returns:  stop points
   public final int trainLvl2Net(int steps,
                     Printf fpout) {

      // Check if net on this set is already trained
      if (done_lvl2 == true) {
         return steps;
      }

      // Let network know what training set to use
      vars.t_set = this;

      // Tell user what netork we are working on
      if (fpout != null) {
         try {
            fpout.printf("\nTraining Level 2 net\n");
         } catch (IOException ioe) {}
      }

      // Do training
      if (vars.use_sd) {
         if (vars.print_e) {
            steps = net_2.sd(steps, fpout);
         } else {
            steps = net_2.sd(steps, null);
         }
      } else {
         if (vars.print_e) {
            steps = net_2.scg(steps, fpout);
         } else {
            steps = net_2.scg(steps, null);
         }
      }

      // Indicate we're done
      if (fpout != null) {
         double max_error = 0.0;
         for (int i=0; i<n(); i++) {
            max_error += 2.0 * pcp(i).residues();
         }
         if (max_error < 1.0) {
            max_error = 1.0;
         }
         try {
            fpout.printf("  Done, in %d", steps);
            fpout.printf(" training steps.  E is %.2f", net_2.error());
            fpout.printf(" (%.3f%% of max)\n", net_2.error()/max_error*100.0);
            fpout.flush();
         } catch (IOException ioe) {}
      }

      // Save weights if requested, and report errors
      try {
         if (weight_lvl2 != null) {
            net_2.save(weight_lvl2);
         }
      } catch (IOException ie) {
         JMC.fatal("Problem saving lvl2 weight file " + ie.getMessage());
      }

      // Done
      return steps;
   }

   // Returns:  stop points and error
   //    arguments (n) gives the testing protein to be
   //       excluded from set for validation purposes
   public final double[] trainLvl2Tcp(int steps,
                               int n,
                               Printf fpout) {
      // Works like train2aryTcp for the level-2 net, except that children first get fresh level-1
      // predictions.
      double         avg_cutoff;
      double         total_error;
      int            i;
      int            min_steps;

      // Clear statistics stacking information
      SM.clear();
      r_SM.clear();
      if (p_set != null) {
         p_set.SM.clear();
         p_set.r_SM.clear();
      }

      // Train everybody
      if (nsets != 0) {
         //  Test again each of the child sets
         total_error = 0.0;
         avg_cutoff = 0.0;

         min_steps = steps;
         for (i=0; i<nsets; i++) {

            if (fpout != null) {
               try {
                  if (child_set[i].j_set != 0) {
                     if (child_set[i].p_set.n() == 1) {
                        fpout.printf("\nLevel 2 jackknife on protein %s.\n", child_set[i].p_set.p(0).name);
                     } else {
                        fpout.printf("\nLevel 2 jackknife on set %d", i+1);
                        fpout.printf(" of %d.\n", nsets);
                     }
                  }
                  if (child_set[i].r_set != 0) {
                     fpout.printf("\nLevel 2 training on reduction set %d", i+1);
                     fpout.printf(" of %d.\n", nsets);
                  }
               } catch (IOException ioe) {}
            }

            // Work on this subset
            //   ** Need to fill in 2ary ss values from prediction
            //      set. Otherwise, will need to do a full retrain jackknife
            if (child_set[i].p_set != null) {
               child_set[i].cutoff_2ary = 1;
               child_set[i].p_set.cutoff_2ary = 1;
               child_set[i].p_set.predictLvl1(n, null);
               child_set[i].p_set.copyLvl1HE();
            } else {
               child_set[i].fcut2ary(n, null);
            }
            // Level-1 results are copied on the child's training set too before its level-2
            // training.
            child_set[i].copyLvl1HE();

            double result[] = child_set[i].trainLvl2Tcp(steps, n, fpout);
            int child_steps = (int)result[0];
            total_error += result[1];

            // Work on average cutoff
            avg_cutoff += child_set[i].cutoff_lvl2;

            // Work on statistics
            SM.add(child_set[i].SM);
            r_SM.add(child_set[i].r_SM);
            if (p_set != null) {
               p_set.SM.add(child_set[i].p_set.SM);
               p_set.r_SM.add(child_set[i].p_set.r_SM);
            }

            // Find minimum step value
            if (child_steps < min_steps) {
               min_steps = child_steps;
            }
         }

         // Add separator
         if (fpout != null) {
            try {
               fpout.printf("\n");
            } catch (IOException ioe) {}
         }

         // Fix up statistics
         steps = min_steps;
         avg_cutoff /= nsets;

         // Store global cutoff (avg_cutoff)
         cutoff_lvl2 = avg_cutoff;

         // Return
         double result_arr[] = new double[2];
         result_arr[0] = steps;
         result_arr[1] = total_error;
         return result_arr;

      } else if (done_lvl2 == true) {

         // No need to do training, just get
         //   statistics, adjust cutoff,
         //   and return dummy error
         double error;

         if (net_2 != null) {
            if (p_set != null) {
               p_set.predictLvl2(n, null);
               compute2arySM(0, n);
            } else {
               fcutLvl2(n, fpout);
            }
            error = net_2.error();
         } else {

            // Get straight statistics info for this set
            compute2arySM(0, n);
            if (p_set != null) {
               p_set.compute2arySM(1, n);
            }

            // Zero cutoff and error
            cutoff_lvl2 = 0.0;
            error = 0.0;
         }

         // Return
         double result_arr[] = new double[2];
         result_arr[0] = steps;
         result_arr[1] = error;
         return result_arr;

      } else {

         // Find stopping point
         steps = trainLvl2Net(steps, fpout);
         double error = net_2.error();

         // Get cutoff
         fcutLvl2(n, fpout);

         // Send to prediction network
         if (p_set != null) {
            p_set.cutoff_lvl2 = cutoff_lvl2;
            p_set.predictLvl2(net_2, n, fpout);
         }

         // Return
         double result_arr[] = new double[2];
         result_arr[0] = steps;
         result_arr[1] = error;
         return result_arr;
      }
   }

   // Call to clear jackknife from set
   public final void unJackknife() {
      // Drops children made by either jackknife or reduceTrain and clears j_set and r_set, which
      // is why unReduceTrain makes the same call.
      int  i;

      for (i=0; i<nsets; i++) {
         child_set[i].p_set = null;
         child_set[i] = null;
      }
      child_set = null;

      nsets = 0;
      j_set = 0;
      r_set = 0;
   }

   // Call to clear reduction from set
   public final void unReduceTrain() {

      // Just unjackknife
      unJackknife();
   }


   //  =======================================
   //  Pattern presenter classes
   //  =======================================

   // Presents a patterns for a 2ary net
   public class Present2ary implements NeuralNet.Trainable {
      NetVars            vars;

      public Present2ary(NetVars netvars) {
         super();
         vars = netvars;
      }

      // Set up patterns for this net
      public void presentPatterns(NeuralNet net) {
         // Presents every residue of every training protein to the sparse 2ary net by sliding a
         // window of vars.w_w residues along the protein. Window slot s owns input 21*s, which
         // marks a slot past either end of the protein, and inputs 21*s+1 to 21*s+20, which hold
         // the 20 frequencies. Inputs 21*w_w+s hold each slot's weight. When aapercent is set,
         // inputs from 22*w_w on hold the 20 pctAA values. With w_w = 13 the slots use inputs 0 to
         // 272, the weights 273 to 285 and pctAA 286 to 305. That is the 306 inputs setup2aryNet
         // builds.
         int            count;
         int            i;
         int            j;
         int            k;
         int            shift;
         int            input_pattern[];
         int            window_pattern[];
         int            start;
         int            next_start;

         // Make sure that we have training setup details
         if (vars == null) {
            JMC.fatal("Uninitialized network vars");
         }

         // See if a training set given
         if (vars.t_set == null) {
            JMC.fatal("Trying to train with uninitialized training set");
         }

         // Save having to write long names
         PCPSet          t_set = vars.t_set;
         count = t_set.n();

         // Allocation set pattern
         start = 0;
         if (vars.aapercent) {
            start = 20;
         }
         // input_pattern lists the active input indices in order. First come the start pctAA
         // indices, then one weight index per window slot, then a variable-length run of
         // next_start frequency or end-marker indices, slot by slot from the left.
         input_pattern = new int[22*vars.w_w+start];
         // window_pattern[s] counts how many entries of that run belong to slot s, so the shift
         // knows how many to drop from the front.
         window_pattern = new int[vars.w_w];

         // See if averages are needed (their inputs follow the window's)
         if (vars.aapercent) {
            for (j=0; j<start; j++) {
               input_pattern[j] = 22*vars.w_w+j;
            }
         }


         // Now present the patterns
         for (i=0; i<count; i++) {

            // Get average on pattern, if needed
            if (vars.aapercent) {
               for (k=0; k<start; k++) {
                  net.setInput(22*vars.w_w+k, t_set.pcp(i).pctAA[k]);
               }
            }

            // Prepare the initial conditions
            for (j=0; j<(vars.w_w-1)/2; j++) {
                // Slots left of the centre start out past the protein's start, so each gets one
                // end-marker input at 1 and weight 0.5. With w_w = 13, slots 0 to 5 are filled
                // this way and next_start begins at 6.
                input_pattern[start+vars.w_w+j] = 21*j;
                net.setInput(input_pattern[start+vars.w_w+j], 1);
                window_pattern[j] = 1;

                input_pattern[start+j] = 21*vars.w_w+j;
                net.setInput(input_pattern[start+j], 0.5);
            }
            shift = 1;
            next_start = (vars.w_w-1)/2;

            // Now find a prediction for the whole protein
            for (j=(vars.w_w-1)/2; j<vars.w_w; j++) {

               // Set the current pattern
               if (j - (vars.w_w-1)/2 < t_set.pcp(i).residues()) {

                  // Slot j holds residue j-(w_w-1)/2, so the centre slot holds residue 0. Only
                  // nonzero frequencies become active inputs. Each is scaled by 1/100000 and the
                  // weight by 1/2.
                  window_pattern[j] = 0;
                  for (int v_count=0; v_count<20; v_count++) {
                     if (t_set.pcp(i).PR(j-(vars.w_w-1)/2).frequency[v_count] != 0) {
                        input_pattern[start+vars.w_w+next_start] = 21*j+v_count+1;
                        net.setInput(input_pattern[start+vars.w_w+next_start], t_set.pcp(i).PR(j-(vars.w_w-1)/2).frequency[v_count]/100000.0);
                        next_start++;
                        window_pattern[j]++;
                     }
                  }

                  input_pattern[start+j] = 21*vars.w_w+j;
                  net.setInput(input_pattern[start+j], t_set.pcp(i).PR(j-(vars.w_w-1)/2).weight/2.0);
               } else {

                  // A protein shorter than the right half of the window leaves those slots past
                  // its end, so they get the end marker like the left padding.
                  input_pattern[start+vars.w_w+next_start] = 21*j;
                  net.setInput(input_pattern[start+vars.w_w+next_start], 1);
                  next_start++;
                  window_pattern[j] = 1;

                  input_pattern[start+j] = 21*vars.w_w+j;
                  net.setInput(input_pattern[start+j], 0.5);
               }
            }

            // Now present for each position in the protein
            for (j=0; j<t_set.pcp(i).residues(); j++) {

               // Set training goals
               double training[] = new double[2];
               // 'H' trains toward (0.95, 0.05), 'E' toward (0.05, 0.95), and any other structure
               // toward (0.05, 0.05), with neither output high.
               if (t_set.pcp(i).PR(j).structure == 'H') {
                  training[0] = 0.95;
                  training[1] = 0.05;
               } else if (t_set.pcp(i).PR(j).structure == 'E') {
                  training[0] = 0.05;
                  training[1] = 0.95;
               } else {
                  training[0] = 0.05;
                  training[1] = 0.05;
               }

               // Do propagation and back-prop
               net.sparseProp(input_pattern, next_start+vars.w_w+start);
               // Both passes use the same count: the start pctAA entries, the w_w weight entries
               // and the next_start window entries. That count is exactly the filled prefix of
               // input_pattern.
               net.sparseBack(training, input_pattern, next_start+vars.w_w+start);

               // Shift window over, dropping the inputs of the
               //    residue leaving the window
               for (k=shift; k<next_start; k++) {
                     // Moving a slot one place left means subtracting 21 from its input index, so
                     // each surviving active input copies its value down by 21. Starting at k =
                     // shift drops the entries of slot 0, which is leaving the window.
                     net.setInput(input_pattern[start+vars.w_w+k]-21, net.input(input_pattern[start+vars.w_w+k]));
                     input_pattern[start+vars.w_w+k-shift] = input_pattern[start+vars.w_w+k]-21;
               }
               next_start = next_start-shift;

               // Weight indices never move; only their values are copied one slot left, and the
               // per-slot counts move with them.
               for (k=0; k<vars.w_w-1; k++) {
                  window_pattern[k] = window_pattern[k+1];
                  net.setInput(input_pattern[start+k], net.input(input_pattern[start+k+1]));
               }
               // After the shift, window_pattern[0] is the count of the new leftmost slot, which
               // is what the next step must drop.
               shift = window_pattern[0];

               // Set the current pattern
               if (j + (vars.w_w+1)/2 < t_set.pcp(i).residues()) {

                  // The slot entering on the right holds residue j+(w_w+1)/2. With w_w = 13 that
                  // is j+7 while the new centre is j+1.
                  window_pattern[vars.w_w-1] = 0;
                  for (int v_count=0; v_count<20; v_count++) {
                     if (t_set.pcp(i).PR(j+(vars.w_w+1)/2).frequency[v_count] != 0) {
                        input_pattern[start+vars.w_w+next_start] = 21*(vars.w_w-1)+v_count+1;
                        net.setInput(input_pattern[start+vars.w_w+next_start], t_set.pcp(i).PR(j+(vars.w_w+1)/2).frequency[v_count]/100000.0);
                        next_start++;
                        window_pattern[vars.w_w-1]++;
                     }
                  }

                  // The last slot's weight index was stored when the first window was built, so
                  // only its value is written.
                  net.setInput(input_pattern[start+vars.w_w-1], t_set.pcp(i).PR(j+(vars.w_w+1)/2).weight/2.0);
               } else {

                  input_pattern[start+vars.w_w+next_start] = 21*(vars.w_w-1);
                  net.setInput(input_pattern[start+vars.w_w+next_start], 1);
                  next_start++;
                  window_pattern[vars.w_w-1] = 1;

                  net.setInput(input_pattern[start+vars.w_w-1], 0.5);
               }
            }
         }
      }
   }

   // Present a pattern for a level 2 net
   public class PresentLvl2 implements NeuralNet.Trainable {
      NetVars            vars;

      public PresentLvl2(NetVars netvars) {
         super();
         vars = netvars;
      }

      // Set up patterns for this net
      public void presentPatterns(NeuralNet net) {
         // Level 2 inputs are the 20 pctAA values at 0 to 19 when aapercent_2 is set, then two
         // inputs per window slot holding h_1 and e_1 of that residue. Slots outside the protein
         // get zero. With w_w_2 = 17 that is 34 window inputs, or 54 with pctAA, matching
         // setupLvl2Net.
         int            start_of_res;
         int            count;
         int            i;
         int            j;
         int            k;
         int            protein_res;

         // Make sure that we have training setup details
         if (vars == null) {
            JMC.fatal("Uninitialized network vars");
         }

         // See if a training set given
         if (vars.t_set == null) {
            JMC.fatal("Trying to train with uninitialized training set");
         }

         // Save putting in a long variable name repeatidly
         PCPSet t_set = vars.t_set;
         count = t_set.n();
         start_of_res = 0;
         if (vars.aapercent_2) {
            start_of_res = 20;
         }

         // Do for each protein to be trained on
         for (i=0; i<count; i++) {

            // First initialize amino acid count
            for (j=0; j<start_of_res; j++) {
               net.setInput(j, t_set.pcp(i).pctAA[j]);
            }

            // Now find a prediction for the whole protein
            for (j=0; j<vars.w_w_2; j++) {

               // Find the current residue position
               protein_res = j-(vars.w_w_2-1)/2;

               // Put in the pattern
               if (protein_res >= 0 && protein_res < t_set.pcp(i).residues()) {
                  // Slot j holds residue j-(w_w_2-1)/2, so the first window is centred on residue
                  // 0 and its left half is zero padding.
                  net.setInput(start_of_res+j*2, t_set.pcp(i).PR(protein_res).h_1);
                  net.setInput(start_of_res+j*2+1, t_set.pcp(i).PR(protein_res).e_1);
               } else {
                  net.setInput(start_of_res+j*2, 0.0);
                  net.setInput(start_of_res+j*2+1, 0.0);
               }
            }

            // Now present for each position in the protein
            for (j=0; j<t_set.pcp(i).residues(); j++) {

               // Set training goals
               double training[] = new double[2];
               if (t_set.pcp(i).PR(j).structure == 'H') {
                  training[0] = 0.95;
                  training[1] = 0.05;
               } else if (t_set.pcp(i).PR(j).structure == 'E') {
                  training[0] = 0.05;
                  training[1] = 0.95;
               } else {
                  training[0] = 0.05;
                  training[1] = 0.05;
               }

               // Do training
               net.prop();
               net.back(training);

               // Shift window over
               // Ignore first entry (A.A. percentages)
               for (k=0; k<(vars.w_w_2-1)*2; k++) {
                  // Each slot's pair moves down two inputs. The pctAA inputs below start_of_res
                  // stay fixed for the whole protein.
                  net.setInput(start_of_res+k, net.input(start_of_res+k+2));
               }

               // Find the next residue position
               protein_res = j+(vars.w_w_2+1)/2;

               // Put in the next pattern
               if (protein_res >= 0 && protein_res < t_set.pcp(i).residues()) {
                  // The residue entering the last slot is j+(w_w_2+1)/2. With w_w_2 = 17 that is
                  // j+9 while the centre moves to j+1.
                  net.setInput(start_of_res+(vars.w_w_2-1)*2, t_set.pcp(i).PR(protein_res).h_1);
                  // start_of_res+w_w_2*2-1 equals start_of_res+(w_w_2-1)*2+1, the second input of
                  // the last slot.
                  net.setInput(start_of_res+vars.w_w_2*2-1, t_set.pcp(i).PR(protein_res).e_1);
               } else {
                  net.setInput(start_of_res+(vars.w_w_2-1)*2, 0.0);
                  net.setInput(start_of_res+vars.w_w_2*2-1, 0.0);
               }
            }
         }
      }
   }

   // Present a set of patterns to the class net
   public class PresentClass4 implements NeuralNet.Trainable {
      NetVars  vars;

      public PresentClass4(NetVars netvars) {
         super();
         vars = netvars;
      }

      // Set up patterns for this net
      public void presentPatterns(NeuralNet net) {
         // Presents one pattern per protein with 26 inputs, matching w2_w in setupClassNet. The
         // inputs are 20 pctAA values, length over 1000, pctH, pctE, pctHS, pctES and alts over
         // 10. A 350 residue protein gives 0.35 at input 20.
         int            count;
         int            i;
         int            j;
         int            offset;

         // Make sure that we have training setup details
         if (vars == null) {
            JMC.fatal("Uninitialized network vars");
         }

         // See if a training set given
         if (vars.t_set == null) {
            JMC.fatal("Trying to train with uninitialized training set");
         }

         // Save rewriting long variable
         PCPSet   t_set = vars.t_set;
         count = t_set.n();

         // Initialize training array
         double training[] = new double[4];
         for (i=0; i<4; i++) {
            training[i] = 0.05;
         }

         // Now present each sequence
         for (i=0; i<count; i++) {

            // Put in amino acid counts
            offset = 0;
            for (j=0; j<20; j++) {
               net.setInput(j, t_set.pcp(i).pctAA[j]);
            }

            // Put in sequence length per 1000 residues
            offset = 20;
            net.setInput(offset, t_set.pcp(i).residues()/1000.0);

            // Put in secondary structure percentages
            //    and number of alternate highpoints
            offset++;
            net.setInput(offset, t_set.pcp(i).pctH);
            net.setInput(offset+1, t_set.pcp(i).pctE);

            offset += 2;
            net.setInput(offset, t_set.pcp(i).pctHS);
            net.setInput(offset+1, t_set.pcp(i).pctES);

            offset += 2;
            net.setInput(offset, t_set.pcp(i).alts/10.0);

            // Do propagation and back-prop
            net.prop();

            // k_class must be 1 to 4. It picks the one output trained toward 0.95 while the other
            // three stay at 0.05.
            training[t_set.pcp(i).k_class-1] = 0.95;
            net.back(training);

            // This resets the slot so the reused target array is all 0.05 again for the next
            // protein.
            training[t_set.pcp(i).k_class-1] = 0.05;
         }
      }
   }

   // Present a set of patterns to a class 1-output net
   public class PresentClass1 implements NeuralNet.Trainable {
      NetVars  vars;

      public PresentClass1(NetVars netvars) {
         super();
         vars = netvars;
      }

      // Set up patterns for this net
      public void presentPatterns(NeuralNet net) {
         // Uses the same 26 inputs as the 4-output presenter. The single target, training[0], is
         // 0.95 only for proteins whose k_class equals vars.training_class, which trainClassNet
         // sets before training each 1-output net.
         int            count;
         int            i;
         int            j;
         int            offset;

         // Make sure that we have training setup details
         if (vars == null) {
            JMC.fatal("Uninitialized network vars");
         }

         // See if a training set given
         if (vars.t_set == null) {
            JMC.fatal("Trying to train with uninitialized training set");
         }

         // Save rewriting long variable
         PCPSet   t_set = vars.t_set;
         count = t_set.n();

         // Training array
         double training[] = new double[2];

         // Now present each sequence
         for (i=0; i<count; i++) {

            // Put in amino acid counts
            offset = 0;
            for (j=0; j<20; j++) {
               net.setInput(j, t_set.pcp(i).pctAA[j]);
            }

            // Put in sequence length per 1000 residues
            offset = 20;
            net.setInput(offset, t_set.pcp(i).residues()/1000.0);

            // Put in secondary structure percentages
            //    and number of alternate highpoints
            offset++;
            net.setInput(offset, t_set.pcp(i).pctH);
            net.setInput(offset+1, t_set.pcp(i).pctE);

            offset += 2;
            net.setInput(offset, t_set.pcp(i).pctHS);
            net.setInput(offset+1, t_set.pcp(i).pctES);

            offset += 2;
            net.setInput(offset, t_set.pcp(i).alts/10.0);

            // Do propagation and back-prop
            net.prop();

            if (t_set.pcp(i).k_class == vars.training_class) {
               training[0] = 0.95;
            } else {
               training[0] = 0.05;
            }
            net.back(training);
         }
      }
   }
}
