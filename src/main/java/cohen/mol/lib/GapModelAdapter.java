package cohen.mol.lib;

import cohen.io.Description;
import cohen.io.Printf;
import cohen.mol.Polymer;

import java.io.IOException;

/**
 * This abstract class simplifies the process of writing a GapModel by
 * providing default implementations of most methods.
 *
 * Essentially, functions that say if the beginning/end should be penalized
 * are brought out into isEndGapSeqOK and isEndGapFoldOK abstract methods.
 * The gap penalty calculation is brought out into abstract methods
 * gapCostDeletion and gapCostInsertion.
 *
 * The minimal implementation just needs the end penalty methods and
 * the gap cost methods.
 *
 * @see cohen.mol.lib.GapModel
 */
public abstract class GapModelAdapter implements GapModel, Description {
    /**
     * True if gaps at the ends of the alignment counted as insertions
     * are not penalized.
     */
    public abstract boolean isEndGapSeqOK();

    /**
     * True if gaps at the ends of the alignment counted as deletions
     * are not penalized.
     */
    public abstract boolean isEndGapFoldOK();

    /**
     * Calculate the penalty for deleting a polymer.
     */
    public abstract double gapCostDeletion(
        Polymer poly1, Polymer poly2,
        int start1, int end1,
        int start2, int end2);

    /**
     * Calculate the penalty for inserting a polymer.
     *
     * See gapCostDeletion for other information.
     */
    public abstract double gapCostInsertion(
        Polymer poly1, Polymer poly2,
        int start1, int end1,
        int start2, int end2);

    /**
     * Where terminal gaps are penalized, fill the last column and/or the
     * last row of the score matrix with a large value.
     */
    public void dealWithEndPenalties(double[][] score,
        Polymer poly1, Polymer poly2) {
        // score is (M+1) by (N+1); index M and index N are the boundary row and column beyond the
        // last monomers.
        int rowSize = score.length - 1; // rowSize = M
        int colSize = score[0].length - 1; // colSize = N

        // A large value in the boundary column makes any path that reaches it before the last row
        // costly. The corner score[M][N] is left alone, because calculateFirstPosition overwrites
        // it.
        if (!isEndGapFoldOK()) {
            for (int i = 0; i < rowSize; i++) {
                // all points outside of line are huge
                //
                score[i][colSize] = 10000.0;
            }
        }
        // The same applies to the last row when terminal insertions are penalized.
        if (!isEndGapSeqOK()) {
            for (int j = 0; j < colSize; j++) {
                // all points outside of line are huge
                //
                score[rowSize][j] = 10000.0;
            }
        }
    }

    /**
     * Once the final matrix is calculated, determine the best alignment, and
     * set appropriate positions in the directional pointers to point to those
     * cells.
     */
    public void calculateFirstPosition(double[][] score,
        int[][] dirRow, int[][] dirCol,
        Polymer poly1, Polymer poly2) {
        // Strict < keeps the earliest start on ties, so score[0][0] is preferred over all others.
        int M = score.length - 1; // rows.
        int N = score[0].length - 1; // colSize.

        double Sref = score[0][0];
        int iref = 0, jref = 0;

        // Check starts further down the first column...
        //
        if (isEndGapFoldOK()) {
            // k stops below M, so the boundary row is never a start.
            for (int k = 1; k < M; k++) {
                if (score[k][0] < Sref) {
                    Sref = score[k][0];
                    iref = k;
                }
            }
        } else {
            for (int k = 1; k < M; k++) {
                // Charged as a deletion from the start (-1) to row k; with GapConstant that is a
                // flat gapI.
                double localScore = score[k][0] +
                    gapCostDeletion(poly1, poly2, -1, 0, -1, k);
                if (localScore < Sref) {
                    Sref = localScore;
                    iref = k;
                }
            }
        }

        // Check starts further along the first row...
        //
        if (isEndGapSeqOK()) {
            for (int k = 1; k < N; k++) {
                if (score[0][k] < Sref) {
                    Sref = score[0][k];
                    iref = 0;
                    jref = k;
                }
            }
        } else {
            for (int k = 1; k < N; k++) {
                double localScore = score[0][k] +
                    gapCostInsertion(poly1, poly2, -1, k, -1, 0);
                if (localScore < Sref) {
                    Sref = localScore;
                    iref = 0;
                    jref = k;
                }
            }
        }

        // store the best start at score[M][N], and set directions
        score[M][N] = Sref;
        // Traceback begins at the corner cell, whose direction entries point to the first aligned
        // cell chosen.
        dirRow[M][N] = iref;
        dirCol[M][N] = jref;
    }

    /**
     * Calculate the dynamic programming matrix, score with end penalties
     * forced to be minimal.
     */
    public void processGlobalMatrix(double[][] score, int[][] dirRow,
        int[][] dirCol, Polymer p1, Polymer p2) {
        // Generic fill that asks the gap model for every gap length. Cells are filled from the
        // bottom-right, so every cell read below row i or right of column j is already final.
        // dirRow and dirCol point to the next cell on the best path.
        int M = score.length - 1; // rows.
        int N = score[0].length - 1; // colSize.

        // Terminal gaps...
        //
        dealWithEndPenalties(score, p1, p2);

        int i, j, k;
        for (i = M - 1; i >= 0; i--) {
            for (j = N - 1; j >= 0; j--) {
                double Sref = score[i + 1][j + 1];
                int iref = i + 1;
                int jref = j + 1;

                // Check for insertions...

                for (k = i + 2; k < M + 1; k++) {
                    double localPenalty;
                    localPenalty = gapCostInsertion(p1, p2, i, k, j, j + 1);
                    // Strict < keeps the diagonal on ties, and among gaps the shortest one.
                    if (score[k][j + 1] + localPenalty < Sref) {
                        Sref = score[k][j + 1] + localPenalty;
                        iref = k;
                        jref = j + 1;
                    }
                }

                // Check for deletions...

                for (k = j + 2; k < N + 1; k++) {
                    double localPenalty;
                    localPenalty = gapCostDeletion(p1, p2, i, i + 1, j, k);
                    if (score[i + 1][k] + localPenalty < Sref) {
                        Sref = score[i + 1][k] + localPenalty;
                        iref = i + 1;
                        jref = k;
                    }
                }

                // add the best continuation to this cell, and set directions
                score[i][j] += Sref;
                dirRow[i][j] = iref;
                dirCol[i][j] = jref;
            }
        }
        // It's best to convert terminal scores at the end, because we
        //  can use the simply calculated recursive scores, and add
        //  on terminal penalties at the end...
        //
        calculateFirstPosition(score, dirRow, dirCol, p1, p2);
    }

    /**
     * No-op hooks, to be overridden when per-alignment state is needed.
     */
    public void setup(Polymer p1, Polymer p2) {
    }
    public void finished(Polymer poly1, Polymer poly2) {
    }

    /**
     * Fill in the part of the Description about gap ends.
     * Presumably, gap models would overload describe and call describeEnds.
     */
    public void describeEnds(Printf out) {
        // Output errors are dropped, so describe never throws.
        try {
            if (isEndGapSeqOK() && isEndGapFoldOK()) {
                out.printf(
                    "Using gap penalty calculation similar to original Needleman/Wunsch:\n");
            } else if (!isEndGapSeqOK() && !isEndGapFoldOK()) {
                out.printf(
                    "Using gap penalty calculation similar to Defay/Cohen:\n");
            } else if (!isEndGapSeqOK() && isEndGapFoldOK()) {
                out.printf(
                    "Using gap penalty calculation similar to Fischer/Eisenberg:\n");
            } else {
                out.printf(
                    "Using very strange gap penalty calculation:\n");
            }

            if (isEndGapSeqOK()) {
                out.printf(
                    "  Ends of fold not aligned to sequence are not penalized.\n");
            } else {
                out.printf(
                    "  Ends of fold not aligned to sequence are counted as gaps.\n");
            }

            if (isEndGapFoldOK()) {
                out.printf(
                    "  Unaligned ends of sequence are not penalized.\n");
            } else {
                out.printf(
                    "  Unaligned ends of sequence are counted as gaps.\n");
            }
            out.flush();
        } catch (IOException e) {
        }
    }

    public void describe(Printf out) {
        describeEnds(out);
    }

    public void printParameters(Printf out) {
    }

    /**
     * null means the model has no tunable parameters; setOptimizableParameters below ignores its
     * input to match.
     */
    public double[] getOptimizableParameters() {
        return null;
    }

    /**
     * Once the optimization functions tell us how to set the parameters,
     * put them back inside the object.
     * No return value.
     */
    public void setOptimizableParameters(double[] parameters) {
    }
}
