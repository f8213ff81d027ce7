/*
 * Converts between residue characters and the integer codes 0..25 given by their position in
 * oneLetterBLAST, and builds two 20-residue tables: a frequency vector and a 20x20 integer score
 * matrix. Both conversions are lookups into that one shared string, so they stay inverse to each
 * other as long as its characters remain distinct. The tables are built fresh on every call and
 * indexed 0..19, a range and order separate from the 26 character codes. No state is kept between
 * calls, so the methods may be called in any order.
 */
package cohen.mol.lib;

import cohen.math.DVector;
import cohen.math.IMatrix;

/**
* Holds methods to convert to and from the display encoding and the
* internal encoding used in BLAST, and the standard BLAST tables.
*/

public class BlastConstants
{
   /**
    * Position in this string is the internal code: '-' is 0, 'A' is 1, 'K' is 10 and '*' is 25.
    * The 26 characters are distinct, which is what lets res2NumBLAST invert num2ResBLAST.
    * Inserting, removing or reordering a character shifts every code after it and must be matched
    * by the 0..25 range in num2ResBLAST's message. Only upper-case letters appear, and J and O are
    * absent.
    */
   public static final String oneLetterBLAST = "-ABCDEFGHIKLMNPQRSTVWXYZU*";

   /**
    * Decodes a code to its display character by indexing oneLetterBLAST; for example 1 gives 'A'
    * and 24 gives 'U'.
    */
   public static final char num2ResBLAST(int n)
      throws IllegalArgumentException
   {
      try
      {
         // charAt throws StringIndexOutOfBoundsException, a subclass of IndexOutOfBoundsException,
         // for n below 0 or at least 26, so n = -1 or n = 26 reaches the catch below.
         return oneLetterBLAST.charAt(n);
      }
      catch (IndexOutOfBoundsException e)
      {
         // Rethrown as IllegalArgumentException so both conversions report bad input with the same
         // exception type; the original exception is not attached as the cause.
         throw new IllegalArgumentException("Residue number must be 0..25");
      }
   }

   /**
    * Encodes a character as its index in oneLetterBLAST, the inverse of num2ResBLAST for every
    * code 0..25.
    */
   public static final int res2NumBLAST(char s)
      throws IllegalArgumentException
   {
      // indexOf matches the exact char, so the lookup is case-sensitive: 'A' gives 1, but 'a' and
      // 'J' are not found and give -1.
      int i = oneLetterBLAST.indexOf(s);
      // -1 is the only miss value from indexOf, so every other result is already a valid code in
      // 0..25.
      if (i == -1)
         throw new IllegalArgumentException("'" + s + "' is not a valid amino acid");
      return i;
   }

   /**
    * Returns the standard global residue frequencies.
    */
   public static final DVector standardProb()
   {
      // A new vector is built on every call, so a caller may change its entries without affecting
      // later calls. It has 20 entries, not 26, so codes from res2NumBLAST cannot index it
      // directly: codes 20..25 fall outside it, and the labels below follow a different order,
      // e.g. index 1 is R here while res2NumBLAST('R') is 16.
      DVector p = new DVector(20);

      // The 20 values add up to 1.000 (0.078 + 0.051 + ... + 0.064), so the vector can serve as a
      // probability distribution; keep that total if any value is changed.
      p.data[0] = 0.078;//A
      p.data[1] = 0.051;//R
      p.data[2] = 0.045;//N
      p.data[3] = 0.054;//D
      p.data[4] = 0.019;//C
      p.data[5] = 0.043;//Q
      p.data[6] = 0.063;//E
      p.data[7] = 0.074;//G
      p.data[8] = 0.022;//H
      p.data[9] = 0.052;//I
      // 0.090 at index 10 is the largest entry and 0.013 at index 17 the smallest.
      p.data[10] = 0.090;//L
      p.data[11] = 0.057;//K
      p.data[12] = 0.022;//M
      p.data[13] = 0.039;//F
      p.data[14] = 0.052;//P
      p.data[15] = 0.071;//S
      p.data[16] = 0.059;//T
      p.data[17] = 0.013;//W
      p.data[18] = 0.032;//Y
      p.data[19] = 0.064;//V

      return p;
   }

   /**
    * Returns a new 20x20 integer score matrix on each call, indexed over the same 0..19 range as
    * standardProb rather than by the 26 character codes. It is symmetric: m[i][j] equals m[j][i]
    * for every pair, for example m[8][18] and m[18][8] are both 2, so the order of the two
    * residues in a lookup does not matter, and any edit must be made in both cells to keep that.
    */
   public static final IMatrix blosum62()
   {
      IMatrix m = new IMatrix(20, 20);

      // Each row is filled column by column and set off by a divider comment giving the next row
      // number. Diagonal entries range from 4 to 11 while off-diagonal entries are at most 3, so
      // in every row the diagonal is the largest score; row 0 peaks at m[0][0] = 4 while its best
      // off-diagonal entry is m[0][15] = 1.
      m.data[0][0] = 4;
      m.data[0][1] = -1;
      m.data[0][2] = -2;
      m.data[0][3] = -2;
      m.data[0][4] = 0;
      m.data[0][5] = -1;
      m.data[0][6] = -1;
      m.data[0][7] = 0;
      m.data[0][8] = -2;
      m.data[0][9] = -1;
      m.data[0][10] = -1;
      m.data[0][11] = -1;
      m.data[0][12] = -1;
      m.data[0][13] = -2;
      m.data[0][14] = -1;
      m.data[0][15] = 1;
      m.data[0][16] = 0;
      m.data[0][17] = -3;
      m.data[0][18] = -2;
      m.data[0][19] = 0;
      /////////  1
      m.data[1][0] = -1;
      m.data[1][1] = 5;
      m.data[1][2] = 0;
      m.data[1][3] = -2;
      m.data[1][4] = -3;
      m.data[1][5] = 1;
      m.data[1][6] = 0;
      m.data[1][7] = -2;
      m.data[1][8] = 0;
      m.data[1][9] = -3;
      m.data[1][10] = -2;
      m.data[1][11] = 2;
      m.data[1][12] = -1;
      m.data[1][13] = -3;
      m.data[1][14] = -2;
      m.data[1][15] = -1;
      m.data[1][16] = -1;
      m.data[1][17] = -3;
      m.data[1][18] = -2;
      m.data[1][19] = -3;
      //////////// 2
      m.data[2][0] = -2;
      m.data[2][1] = 0;
      m.data[2][2] = 6;
      m.data[2][3] = 1;
      m.data[2][4] = -3;
      m.data[2][5] = 0;
      m.data[2][6] = 0;
      m.data[2][7] = 0;
      m.data[2][8] = 1;
      m.data[2][9] = -3;
      m.data[2][10] = -3;
      m.data[2][11] = 0;
      m.data[2][12] = -2;
      m.data[2][13] = -3;
      m.data[2][14] = -2;
      m.data[2][15] = 1;
      m.data[2][16] = 0;
      m.data[2][17] = -4;
      m.data[2][18] = -2;
      m.data[2][19] = -3;
      /////////// 3
      m.data[3][0] = -2;
      m.data[3][1] = -2;
      m.data[3][2] = 1;
      m.data[3][3] = 6;
      m.data[3][4] = -3;
      m.data[3][5] = 0;
      m.data[3][6] = 2;
      m.data[3][7] = -1;
      m.data[3][8] = -1;
      m.data[3][9] = -3;
      m.data[3][10] = -4;
      m.data[3][11] = -1;
      m.data[3][12] = -3;
      m.data[3][13] = -3;
      m.data[3][14] = -1;
      m.data[3][15] = 0;
      m.data[3][16] = -1;
      m.data[3][17] = -4;
      m.data[3][18] = -3;
      m.data[3][19] = -3;
      ////////////// 4
      m.data[4][0] = 0;
      m.data[4][1] = -3;
      m.data[4][2] = -3;
      m.data[4][3] = -3;
      // 9 is the second-largest diagonal value after m[17][17], and row 4 has no positive
      // off-diagonal entry.
      m.data[4][4] = 9;
      m.data[4][5] = -3;
      m.data[4][6] = -4;
      m.data[4][7] = -3;
      m.data[4][8] = -3;
      m.data[4][9] = -1;
      m.data[4][10] = -1;
      m.data[4][11] = -3;
      m.data[4][12] = -1;
      m.data[4][13] = -2;
      m.data[4][14] = -3;
      m.data[4][15] = -1;
      m.data[4][16] = -1;
      m.data[4][17] = -2;
      m.data[4][18] = -2;
      m.data[4][19] = -1;
      ///////////////// 5
      m.data[5][0] = -1;
      m.data[5][1] = 1;
      m.data[5][2] = 0;
      m.data[5][3] = 0;
      m.data[5][4] = -3;
      m.data[5][5] = 5;
      m.data[5][6] = 2;
      m.data[5][7] = -2;
      m.data[5][8] = 0;
      m.data[5][9] = -3;
      m.data[5][10] = -2;
      m.data[5][11] = 1;
      m.data[5][12] = 0;
      m.data[5][13] = -3;
      m.data[5][14] = -1;
      m.data[5][15] = 0;
      m.data[5][16] = -1;
      m.data[5][17] = -2;
      m.data[5][18] = -1;
      m.data[5][19] = -2;
      //////////// 6
      m.data[6][0] = -1;
      m.data[6][1] = 0;
      m.data[6][2] = 0;
      m.data[6][3] = 2;
      m.data[6][4] = -4;
      m.data[6][5] = 2;
      m.data[6][6] = 5;
      m.data[6][7] = -2;
      m.data[6][8] = 0;
      m.data[6][9] = -3;
      m.data[6][10] = -3;
      m.data[6][11] = 1;
      m.data[6][12] = -2;
      m.data[6][13] = -3;
      m.data[6][14] = -1;
      m.data[6][15] = 0;
      m.data[6][16] = -1;
      m.data[6][17] = -3;
      m.data[6][18] = -2;
      m.data[6][19] = -2;
      ///////////////// 7
      m.data[7][0] = 0;
      m.data[7][1] = -2;
      m.data[7][2] = 0;
      m.data[7][3] = -1;
      m.data[7][4] = -3;
      m.data[7][5] = -2;
      m.data[7][6] = -2;
      m.data[7][7] = 6;
      m.data[7][8] = -2;
      m.data[7][9] = -4;
      m.data[7][10] = -4;
      m.data[7][11] = -2;
      m.data[7][12] = -3;
      m.data[7][13] = -3;
      m.data[7][14] = -2;
      m.data[7][15] = 0;
      m.data[7][16] = -2;
      m.data[7][17] = -2;
      m.data[7][18] = -3;
      m.data[7][19] = -3;
      /////////////// 8
      m.data[8][0] = -2;
      m.data[8][1] = 0;
      m.data[8][2] = 1;
      m.data[8][3] = -1;
      m.data[8][4] = -3;
      m.data[8][5] = 0;
      m.data[8][6] = 0;
      m.data[8][7] = -2;
      m.data[8][8] = 8;
      m.data[8][9] = -3;
      m.data[8][10] = -3;
      m.data[8][11] = -1;
      m.data[8][12] = -2;
      m.data[8][13] = -1;
      m.data[8][14] = -2;
      m.data[8][15] = -1;
      m.data[8][16] = -2;
      m.data[8][17] = -2;
      m.data[8][18] = 2;
      m.data[8][19] = -3;
      //////////////////9
      m.data[9][0] = -1;
      m.data[9][1] = -3;
      m.data[9][2] = -3;
      m.data[9][3] = -3;
      m.data[9][4] = -1;
      m.data[9][5] = -3;
      m.data[9][6] = -3;
      m.data[9][7] = -4;
      m.data[9][8] = -3;
      m.data[9][9] = 4;
      // m[9][10] = 2 and m[9][19] = 3 are among the few positive off-diagonal scores, which range
      // only from 1 to 3.
      m.data[9][10] = 2;
      m.data[9][11] = -3;
      m.data[9][12] = 1;
      m.data[9][13] = 0;
      m.data[9][14] = -3;
      m.data[9][15] = -2;
      m.data[9][16] = -1;
      m.data[9][17] = -3;
      m.data[9][18] = -1;
      m.data[9][19] = 3;
      ////////////////// 10
      m.data[10][0] = -1;
      m.data[10][1] = -2;
      m.data[10][2] = -3;
      m.data[10][3] = -4;
      m.data[10][4] = -1;
      m.data[10][5] = -2;
      m.data[10][6] = -3;
      m.data[10][7] = -4;
      m.data[10][8] = -3;
      m.data[10][9] = 2;
      m.data[10][10] = 4;
      m.data[10][11] = -2;
      m.data[10][12] = 2;
      m.data[10][13] = 0;
      m.data[10][14] = -3;
      m.data[10][15] = -2;
      m.data[10][16] = -1;
      m.data[10][17] = -2;
      m.data[10][18] = -1;
      m.data[10][19] = 1;
      ////////////////11
      m.data[11][0] = -1;
      m.data[11][1] = 2;
      m.data[11][2] = 0;
      m.data[11][3] = -1;
      m.data[11][4] = -3;
      m.data[11][5] = 1;
      m.data[11][6] = 1;
      m.data[11][7] = -2;
      m.data[11][8] = -1;
      m.data[11][9] = -3;
      m.data[11][10] = -2;
      m.data[11][11] = 5;
      m.data[11][12] = -1;
      m.data[11][13] = -3;
      m.data[11][14] = -1;
      m.data[11][15] = 0;
      m.data[11][16] = -1;
      m.data[11][17] = -3;
      m.data[11][18] = -2;
      m.data[11][19] = -2;
      //////////////////12
      m.data[12][0] = -1;
      m.data[12][1] = -1;
      m.data[12][2] = -2;
      m.data[12][3] = -3;
      m.data[12][4] = -1;
      m.data[12][5] = 0;
      m.data[12][6] = -2;
      m.data[12][7] = -3;
      m.data[12][8] = -2;
      m.data[12][9] = 1;
      m.data[12][10] = 2;
      m.data[12][11] = -1;
      m.data[12][12] = 5;
      m.data[12][13] = 0;
      m.data[12][14] = -2;
      m.data[12][15] = -1;
      m.data[12][16] = -1;
      m.data[12][17] = -1;
      m.data[12][18] = -1;
      m.data[12][19] = 1;
      /////////////////13
      m.data[13][0] = -2;
      m.data[13][1] = -3;
      m.data[13][2] = -3;
      m.data[13][3] = -3;
      m.data[13][4] = -2;
      m.data[13][5] = -3;
      m.data[13][6] = -3;
      m.data[13][7] = -3;
      m.data[13][8] = -1;
      m.data[13][9] = 0;
      m.data[13][10] = 0;
      m.data[13][11] = -3;
      m.data[13][12] = 0;
      m.data[13][13] = 6;
      m.data[13][14] = -4;
      m.data[13][15] = -2;
      m.data[13][16] = -2;
      m.data[13][17] = 1;
      m.data[13][18] = 3;
      m.data[13][19] = -1;
      /////////////////14
      m.data[14][0] = -1;
      m.data[14][1] = -2;
      m.data[14][2] = -2;
      m.data[14][3] = -1;
      m.data[14][4] = -3;
      m.data[14][5] = -1;
      m.data[14][6] = -1;
      m.data[14][7] = -2;
      m.data[14][8] = -2;
      m.data[14][9] = -3;
      m.data[14][10] = -3;
      m.data[14][11] = -1;
      m.data[14][12] = -2;
      m.data[14][13] = -4;
      m.data[14][14] = 7;
      m.data[14][15] = -1;
      m.data[14][16] = -1;
      m.data[14][17] = -4;
      m.data[14][18] = -3;
      m.data[14][19] = -2;
      //////////////////15
      m.data[15][0] = 1;
      m.data[15][1] = -1;
      m.data[15][2] = 1;
      m.data[15][3] = 0;
      m.data[15][4] = -1;
      m.data[15][5] = 0;
      m.data[15][6] = 0;
      m.data[15][7] = 0;
      m.data[15][8] = -1;
      m.data[15][9] = -2;
      m.data[15][10] = -2;
      m.data[15][11] = 0;
      m.data[15][12] = -1;
      m.data[15][13] = -2;
      m.data[15][14] = -1;
      m.data[15][15] = 4;
      m.data[15][16] = 1;
      m.data[15][17] = -3;
      m.data[15][18] = -2;
      m.data[15][19] = -2;
      ///////////////////16
      m.data[16][0] = 0;
      m.data[16][1] = -1;
      m.data[16][2] = 0;
      m.data[16][3] = -1;
      m.data[16][4] = -1;
      m.data[16][5] = -1;
      m.data[16][6] = -1;
      m.data[16][7] = -2;
      m.data[16][8] = -2;
      m.data[16][9] = -1;
      m.data[16][10] = -1;
      m.data[16][11] = -1;
      m.data[16][12] = -1;
      m.data[16][13] = -2;
      m.data[16][14] = -1;
      m.data[16][15] = 1;
      m.data[16][16] = 5;
      m.data[16][17] = -2;
      m.data[16][18] = -2;
      m.data[16][19] = 0;
      /////////////////17
      m.data[17][0] = -3;
      m.data[17][1] = -3;
      m.data[17][2] = -4;
      m.data[17][3] = -4;
      m.data[17][4] = -2;
      m.data[17][5] = -2;
      m.data[17][6] = -3;
      m.data[17][7] = -2;
      m.data[17][8] = -2;
      m.data[17][9] = -3;
      m.data[17][10] = -2;
      m.data[17][11] = -3;
      m.data[17][12] = -1;
      m.data[17][13] = 1;
      m.data[17][14] = -4;
      m.data[17][15] = -3;
      m.data[17][16] = -2;
      // 11 is the largest value in the whole matrix; the smallest are the -4 entries, such as
      // m[2][17] and m[14][13].
      m.data[17][17] = 11;
      m.data[17][18] = 2;
      m.data[17][19] = -3;
      ///////////////////18
      m.data[18][0] = -2;
      m.data[18][1] = -2;
      m.data[18][2] = -2;
      m.data[18][3] = -3;
      m.data[18][4] = -2;
      m.data[18][5] = -1;
      m.data[18][6] = -2;
      m.data[18][7] = -3;
      m.data[18][8] = 2;
      m.data[18][9] = -1;
      m.data[18][10] = -1;
      m.data[18][11] = -2;
      m.data[18][12] = -1;
      m.data[18][13] = 3;
      m.data[18][14] = -3;
      m.data[18][15] = -2;
      m.data[18][16] = -2;
      m.data[18][17] = 2;
      m.data[18][18] = 7;
      m.data[18][19] = -1;
      ////////////////////19
      m.data[19][0] = 0;
      m.data[19][1] = -3;
      m.data[19][2] = -3;
      m.data[19][3] = -3;
      m.data[19][4] = -1;
      m.data[19][5] = -2;
      m.data[19][6] = -2;
      m.data[19][7] = -3;
      m.data[19][8] = -3;
      m.data[19][9] = 3;
      m.data[19][10] = 1;
      m.data[19][11] = -2;
      m.data[19][12] = 1;
      m.data[19][13] = -1;
      m.data[19][14] = -2;
      m.data[19][15] = -2;
      m.data[19][16] = 0;
      m.data[19][17] = -3;
      m.data[19][18] = -1;
      m.data[19][19] = 4;

      // The caller receives the only reference to this newly built matrix, so modifying it does
      // not alter what later calls return.
      return m;
   }
}
