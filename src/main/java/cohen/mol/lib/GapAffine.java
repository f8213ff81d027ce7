package cohen.mol.lib;

import cohen.io.Description;
import cohen.io.Printf;
import cohen.mol.Polymer;

import java.io.IOException;

/**
* The affine gap model is an extension of the linear gap model where a
* <i>gap</i> of length <i>i</i> adds a score of <i>p<sub>i</sub></i>
* (<i>i</i>&gt;0) where
*
* <center><i>p<sub>i</sub></i>=<i>d</i>+<i>(i-1)e</i></center>
*/

public class GapAffine
   extends GapConstant
   implements Description
{
   /**
    * Cost of each gap residue beyond the first, so a gap of one residue costs gapI alone and a gap
    * of three costs gapI + 2 * gapE.
    */
   public double gapE;

   public GapAffine(double d, double e)
   {
      super(d);
      gapE = e;
   }

   public GapAffine(double d, double e, boolean b1, boolean b2)
   {
      super(d, b1, b2);
      gapE = e;
   }

   /**
    * End gaps cost 0.0 if endGapFoldOK.
    */
   public double gapCostDeletion(Polymer source, Polymer dest, int sourceStart, int sourceEnd,
         int destStart, int destEnd)
   {
      // destStart and destEnd are the aligned positions on either side of the gap, which covers
      // destEnd - destStart - 1 residues. Adjacent positions cost nothing. For example, 3 and 7
      // skip residues 4..6 at gapI + 2 * gapE. A value of -1 marks a gap running to the start or
      // end of dest.
      if (destEnd - destStart == 1)
         return 0.0;
      else if (destStart == -1)
         return endGapFoldOK ? 0.0 : gapI + (destEnd - 1) * gapE;
      else if (destEnd == -1)
         return endGapFoldOK ? 0.0 : gapI + (dest.nMonomers() - destStart - 2) * gapE;
      else
         return gapI + (destEnd - destStart - 2) * gapE;
   }

   /**
    * End gaps cost 0.0 if endGapSeqOK.
    */
   public double gapCostInsertion(Polymer a, Polymer b, int aStart, int aEnd, int bStart, int bEnd)
   {
      // Same arithmetic as gapCostDeletion, measured on a and governed by endGapSeqOK.
      if (aEnd - aStart == 1)
         return 0.0;
      else if (aStart == -1)
         return endGapSeqOK ? 0.0 : gapI + (aEnd - 1) * gapE;
      else if (aEnd == -1)
         return endGapSeqOK ? 0.0 : gapI + (a.nMonomers() - aStart - 2) * gapE;
      else
         return gapI + (aEnd - aStart - 2) * gapE;
   }

   /**
    * Turns each cell into the lowest total cost of an alignment continuing from it, where lower is
    * better. Row aLen and column bLen are read, so scoreMatrix needs at least aLen+1 rows and
    * bLen+1 columns. The came-from matrices record the next cell on the path.
    */
   public void processGlobalMatrix(double scoreMatrix[][], int aCameFromMatrix[][],
      int bCameFromMatrix[][], Polymer a, Polymer b)
   {
      int i;
      int j;

      int aLen = a.nMonomers();
      int bLen = b.nMonomers();

      dealWithEndPenalties(scoreMatrix, a, b);

      double besta; // store the best score in line A
      double[] bestb = new double[bLen]; // store the best scores in line B
      // 10000 means no gap is available yet. It must exceed every real cell so the first
      // comparison takes the real score.
      for (int start = bLen - 1; start >= 0; start--)
         bestb[start] = 10000;
      int[] bestbrow = new int[bLen];
      // Rows run bottom-up and columns right to left because every read is from row i+1 or column
      // j+1 onward, and those cells must already hold totals.
      for (i = aLen - 1; i >= 0; i--)
      {
         besta = 10000; // store the best score in line A
         int bestacol = 0;
         for (j = bLen - 1; j >= 0; j--)
         {
            // a

            if (j < bLen - 1)
            {
               // besta is the cheapest cell in row i+1 at column j+2 or beyond, plus gapE for each
               // column past j+2. Ties keep the nearer cell. For example, with gapE 1, a cell
               // worth 1 at j+5 (1+3=4) beats one worth 5 at j+2.
               if (scoreMatrix[i + 1][j + 2] <= besta + gapE)
               {//better to extend
                  besta = scoreMatrix[i + 1][j + 2];
                  bestacol = j + 2;
               }
               else
                  besta = besta + gapE;
            }

            // b
            if (i < aLen - 1)
            {
               // bestb[j] does the same down column j+1 and carries across rows, so it is never
               // reset inside the loop.
               if (scoreMatrix[i + 2][j + 1] <= bestb[j] + gapE)
               {
                  bestb[j] = scoreMatrix[i + 2][j + 1];
                  bestbrow[j] = i + 2;
               }
               else
                  bestb[j] = bestb[j] + gapE;
            }

            // now calculate the best score for the current position
            double bestScore = scoreMatrix[i + 1][j + 1];
            // The diagonal step is the default. A gap replaces it only when strictly cheaper, so
            // ties favour no gap.
            aCameFromMatrix[i][j] = i + 1;
            bCameFromMatrix[i][j] = j + 1;

            if (besta + gapI < bestScore)
            {
               bestScore = besta + gapI;
               bCameFromMatrix[i][j] = bestacol;
            }

            if (bestb[j] + gapI < bestScore)
            {
               bestScore = bestb[j] + gapI;
               aCameFromMatrix[i][j] = bestbrow[j];
               // Resets the column that the gap in a above may have overwritten.
               bCameFromMatrix[i][j] = j + 1;
            }

            // The matrix is updated in place, so after this it no longer holds the input scores.
            scoreMatrix[i][j] += bestScore;
         }
      }
      calculateFirstPosition(scoreMatrix, aCameFromMatrix, bCameFromMatrix, a, b);
   }

   public void describe(Printf out)
   {
      describeEnds(out);

      try
      {
         out.printf("Gap penalties:  %.3f open,", gapI);
         out.printf(" %.3f ext\n\n", gapE);
         out.flush();
      }
      catch (IOException e)
      {
      }
   }

   public void printParameters(Printf out)
   {
      try
      {
         out.printf("  gap = %f", gapI);
         out.printf(" %f", gapE);
      }
      catch (IOException e)
      {
      }
   }

   /**
    * Returns {gapI, gapE}.
    */
   public double[] getOptimizableParameters()
   {
      return new double[] { gapI, gapE };
   }

   /**
    * Sets gapI and gapE from passed-in array.
    * @param d d[0] gap open, d[1] gap extension
    */
   public void setOptimizableParameters(double d[])
   {
      // d needs at least two entries, in the order getOptimizableParameters returns. Later entries
      // are ignored.
      gapI = d[0];
      gapE = d[1];
   }
}
