package cohen.mol.lib;

import cohen.io.Printf;
import cohen.mol.Protein;
import cohen.mol.ProteinSet;

import java.io.IOException;

/**
 * These objects are used for making secondary structure predictions.
 * They take a Protein or Protein set, and fill in the seconadry structure
 * prediction information.  They should obey the contract that two
 * predictions on the same protein with the same predictor should always
 * yield the same result.
 *
 * It should be reasonably straight-forward to compare different secondary
 * structure predictors by reusing the existing machinery for comparing
 * predictions and actual secondary structures.
 */
public interface SSPredictor {
    /**
     * Perform secondary structure prediction and add the result to the
     * Protein.  Throws an IOException, in case of low level IO problems.
     */
    public void predict(Protein p, Printf out) throws IOException;
    
    /**
     * Perform secondary structure prediction on a set of polymers.
     * It is much more efficient for many predictors to be called
     * simultaneously.
     */
    public void predict(ProteinSet p, Printf out) throws IOException;
}
