package cohen.mol.lib;

import cohen.io.Description;
import cohen.io.Printf;
import cohen.mol.Polymer;

import java.io.IOException;

/**
 * This class implements a GapModel which charges a constant penalty for
 * insertions and deletions, independent of the polymer composition, length
 * of gap, etc.
 */
public class GapConstant extends GapModelAdapter implements Description {

    /**
     * Penalty applied to each gap.
     */
    public double gapI;

    /**
     * If true, gaps at the ends of the alignment (insertions for
     * endGapSeqOK, deletions for endGapFoldOK) are not penalized.
     */
    public boolean endGapSeqOK;
    public boolean endGapFoldOK;

    /**
     * Both end-gap flags default to true, so terminal gaps cost nothing unless the three-argument
     * constructor turns them off.
     */
    public GapConstant(double gapi) {
        gapI = gapi;
        endGapSeqOK = true;
        endGapFoldOK = true;
    }

    public GapConstant(double gapi, boolean endGapSeq, boolean endGapFold) {
        gapI = gapi;
        endGapSeqOK = endGapSeq;
        endGapFoldOK = endGapFold;
    }

    public boolean isEndGapSeqOK() {
        return endGapSeqOK;
    }

    public boolean isEndGapFoldOK() {
        return endGapFoldOK;
    }

    /**
     * Charges gapI once however many monomers are skipped, so a 1-column and a 10-column deletion
     * cost the same.
     */
    public double gapCostDeletion(Polymer p1, Polymer p2,
        int start1, int end1, int start2, int end2) {
        // Adjacent columns (for example start2 3, end2 4) mean nothing was skipped.
        if (end2 - start2 == 1) {
            return 0.0;
        } // nothing deleted

        // -1 marks the start of a polymer.
        if (start2 == -1 || end2 == -1) {
            // at end of alignment...
            if (endGapFoldOK) {
                return 0.0;
            }
        }
        return gapI;
    }

    public double gapCostInsertion(Polymer p1, Polymer p2,
        int start1, int end1, int start2, int end2) {
        if (end1 - start1 == 1) {
            return 0.0;
        } // nothing inserted

        if (start1 == -1 || end1 == -1) {
            // at end of alignment...
            if (endGapSeqOK) {
                return 0.0;
            }
        }
        return gapI;
    }

    // / This method calculates the dynamic programming matrix, score, dir
    public void processGlobalMatrix(double[][] score, int[][] dirRow,
        int[][] dirCol, Polymer p1, Polymer p2) {
        // Runs in O(M*N) rather than the adapter's O(M*N*(M+N)). With a length-independent penalty
        // only the lowest continuation in each row and column matters, so running minima replace
        // the scan over every gap length. score must be (M+1) by (N+1), and dirRow and dirCol at
        // least that size, since the corner cell is written at the end.
        int M = p1.nMonomers(); // rows
        int N = p2.nMonomers(); // columns

        // Means no gap continuation seen yet; the same value dealWithEndPenalties writes into
        // penalized boundary cells.
        double bigPenalty = 10000.0;

        // Terminal gaps...
        //
        dealWithEndPenalties(score, p1, p2);

        double[] bestInCol;
        int[] bestInColRow;
        bestInCol = new double[N];
        bestInColRow = new int[N];

        double bestInRow;
        int bestInRowCol;

        int i, j;

        // bestInCol[j] keeps the lowest score[k][j+1] for k >= i+2 across rows, which holds
        // because rows are filled from the bottom up.
        for (j = N - 1; j >= 0; j--) {
            bestInCol[j] = bigPenalty;
        }

        for (i = M - 1; i >= 0; i--) {
            // best horizontal continuation seen so far in this row
            bestInRow = bigPenalty;
            bestInRowCol = 0;

            // Moving left, each step adds the one newly reachable cell j+2, and the guard keeps
            // j+2 within column N. With <=, a tie moves to the nearer cell, so the shortest gap
            // wins.
            for (j = N - 1; j >= 0; j--) {
                if (j < N - 1 && (score[i + 1][j + 2] <= bestInRow)) {
                    bestInRow = score[i + 1][j + 2];
                    bestInRowCol = j + 2;
                }

                // The guard keeps i+2 within row M.
                if (i < M - 1 && (score[i + 2][j + 1] <= bestInCol[j])) {
                    bestInCol[j] = score[i + 2][j + 1];
                    bestInColRow[j] = i + 2;
                }

                double Sref = score[i + 1][j + 1];
                dirRow[i][j] = i + 1;
                dirCol[i][j] = j + 1;

                // The diagonal step wins ties; a column gap replaces a row gap only when strictly
                // lower.
                if (bestInRow + gapI < Sref) {
                    Sref = bestInRow + gapI;
                    dirCol[i][j] = bestInRowCol;
                }
                if (bestInCol[j] + gapI < Sref) {
                    Sref = bestInCol[j] + gapI;
                    dirRow[i][j] = bestInColRow[j];
                    // Reset because the row-gap branch may already have moved dirCol.
                    dirCol[i][j] = j + 1;
                }
                // score held the pair score on entry; it now holds the best cumulative score from
                // this cell to the end.
                score[i][j] += Sref;
            }
        }

        // Because we use a recursive routine to state translate gap scores...
        //
        calculateFirstPosition(score, dirRow, dirCol, p1, p2);
    }

    // General methods from the Description interface...

    public void describe(Printf out) {
        describeEnds(out);
        try {
            out.printf("Gap penalty:  constant %.3f\n\n", gapI);
            out.flush();
        } catch (IOException e) {
        }
    }

    public void describeBriefly(Printf out) {
        try {
            out.printf("  gap = %f", gapI);
        } catch (IOException e) {
        }
    }

    public double[] getOptimizableParameters() {
        double[] params = new double[1];
        params[0] = gapI;
        return params;
    }

    /**
     * Only parms[0] is read; the array must have at least one element.
     */
    public void setOptimizableParameters(double[] parms) {
        gapI = parms[0];
    }
}
