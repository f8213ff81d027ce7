package cohen.mol.lib;

import cohen.mol.Monomer;

/**
 * To reuse the machinery of alignment functions, they should use some 
 * abstract function which scores the desireability of alignments.
 * This interface describes the method used to score the desireability
 * of aligning two amino acids, then some higher level function can be 
 * used to turn this into a continuous alignment.
 *
 * There is minimal overhead, since from now on the scoring will
 * be assumed constant within the inner loops of a dynamic programming
 * code, so we should just live with it.
 *
 * It is generally assumed that the score function is symetric
 * (rotating the arguments does not change the result), but other
 * portions of the code have been known to dislike asymetric matrices,
 * so use this with great care if you have bizarre amino acid codes...
 */
public interface ScoreFunction { 
    /**
     * Lower means better here: ScoreID gives -1 to identical monomers, and the gap models keep the
     * smallest cumulative score.
     */
    public double score(Monomer m1, Monomer m2);
}
