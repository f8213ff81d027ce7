package cohen.mol.lib;

import cohen.mol.Monomer;

/**
 * This amino acid scoring has 
 * a value of -1 for amino acids which are identical, and a
 * value of 0 for those which are not.
 *
 * @see ScoreMatrix
 */
public class ScoreID implements ScoreFunction {
    public final static double EQUAL = -1.0;
    public final static double NOTEQUAL = 0.0;
    
    /**
     * Plain char comparison, so case matters: 'a' and 'A' score NOTEQUAL.
     */
    public double score(char m1, char m2) {
        if ( m1 == m2 ) {
            return EQUAL;
        } else {
            return NOTEQUAL;
        }
    }
    
    /**
     * Only the type field is compared.
     */
    public double score(Monomer m1, Monomer m2) {
        if (m1.type == m2.type) {
            return EQUAL;
        } else {
            return NOTEQUAL;
        }
    }
}
