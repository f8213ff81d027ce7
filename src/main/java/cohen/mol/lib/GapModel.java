package cohen.mol.lib;

import cohen.io.Printf;
import cohen.mol.Polymer;

/**
 * This interface describes methods which a gap model should implement.
 *
 * A gap model determines two things -
 * 1.  The penalty charged for inserting or deleting a sequence from the optimal
 *     alignment.
 * 2.  Beyond the penalty, whether the insertion or deletion should be
 *     optimized.  The gap model may optionally either return that there
 *     is no gap (in which case the scoring matrix will better align the
 *     two proteins) or return no additional charge (in which case the
 *     scoring matrix is irrelevant).
 * This interface also has hooks for processing the matrix (in case the gap
 * model is also a matrix model), and printing general info about the model.
 *
 * Note that this interface implicitly assumes that each protein is a string
 * of sequentially numbered residues (not going backwards).
 */
public interface GapModel {

    /**
     * True when terminal insertions cost nothing; the adapter then lets the alignment start
     * anywhere along the first row free of charge.
     */
    public boolean isEndGapSeqOK();
    /**
     * True when terminal deletions cost nothing; any start down the first column is then free.
     */
    public boolean isEndGapFoldOK();

    /**
     * Set up any needed internal parameters for global alignment comparison.
     *
     * @param poly1 the first sequence which will be used in this alignment
     * @param poly2 the second sequence which will be used
     */
    public void setup(Polymer poly1, Polymer poly2);

    /**
     * Report that alignment is complete.
     *
     * @param poly1 the first sequence which has been aligned
     * @param poly2 the second sequence which has been aligned
     */
    public void finished(Polymer poly1, Polymer poly2);

    /**
     * Calculate the penalty for deleting a polymer.
     *
     * Note that -1 corresponds to the start of a polymer.
     */
    public double gapCostDeletion(Polymer poly1, Polymer poly2,
        int start1, int end1,
        int start2, int end2);

    /**
     * Calculate the penalty for inserting a polymer.
     *
     * See gapCostDeletion for options.
     */
    public double gapCostInsertion(Polymer poly1, Polymer poly2,
        int start1, int end1,
        int start2, int end2);

    /**
     * Process the score matrix into the final dynamic programming result,
     * filling in the direction matrices.
     *
     * @param scoreMatrix process the score matrix to come up with the
     *     correct final answer for the gap model.
     */
    public void processGlobalMatrix(double[][] scoreMatrix,
        int[][] dirRow, int[][] dirCol,
        Polymer poly1, Polymer poly2);
    public void printParameters(Printf out);
    /**
     * Used by optimizers: this returns the tunable values, and setOptimizableParameters takes an
     * array in the same order.
     */
    public double[] getOptimizableParameters();
    public void setOptimizableParameters(double[] parameters);
}
