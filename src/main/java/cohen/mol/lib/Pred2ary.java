/*
 * Runs secondary structure prediction by wrapping each protein that is not already a
 * PredClassProfile in one, gathering them into a PredictionSet and handing that set to the jury.
 * Before each prediction, the Printf passed in is stored as the jury's outfile. A protein that is
 * not a Profile gets its frequencies computed by findFrequencies and triggers a warning when out
 * is non-null. After the jury runs, predictions are copied from each wrapper back into the protein
 * it wraps.
 */
package cohen.mol.lib;

import cohen.io.Printf;
import cohen.mol.Profile;
import cohen.mol.Protein;
import cohen.mol.ProteinSet;
import cohen.mol.lib.pred2ary.Jury;
import cohen.mol.lib.pred2ary.LargeJury;
import cohen.mol.lib.pred2ary.PredClassProfile;
import cohen.mol.lib.pred2ary.PredictionSet;

import java.io.IOException;

/**
 * This class produces secondary structure predictions using the 
 * Pred2ary program for a Protein.
 * It uses a child class of Jury to do the calculations.
 */
public class Pred2ary implements SSPredictor {
    /**
     * Shared by all calls on this object; each predict call overwrites its outfile.
     */
    protected Jury jury;
    
    public Pred2ary() {
        jury = new LargeJury();
    }
    
    public Pred2ary(Jury jury) {
        this.jury = jury;
    }
    
    public void predict(Protein p, Printf out) throws IOException {
        PredictionSet l = new PredictionSet();
        PredClassProfile pcp;
        
        // Used as is, so pcp stays null and no copy-back happens afterwards.
        if ( p instanceof PredClassProfile ) {
            l.add(p);
            pcp = null;
        } else {
            if ( !(p instanceof Profile) && out != null ) {
                out.printf("Warning... Pred2ary's accuracy is 6%% lower without multi-sequence info!\n");
                out.printf("Don't you want to run PSI-BLAST on your protein first?\n");
                out.flush();
            }
            pcp = new PredClassProfile(p);
            if ( !(p instanceof Profile) ) pcp.findFrequencies();
            l.add(pcp);
        }


        jury.outfile = out;
        jury.doPrediction(l);
        
        if ( pcp != null ) {
            p.copyPredSSFrom(pcp);
        }
    }

    public void predict(ProteinSet p, Printf out) throws IOException {
        jury.outfile = out;

        // A PredictionSet goes to the jury directly, with no wrapping and no copy-back.
        if (p instanceof PredictionSet) {
            jury.doPrediction((PredictionSet) p);
        } else {
            PredictionSet l = new PredictionSet();
            PredClassProfile pcp;
            boolean warning = false;
            
            for ( int i = 0; i < p.n(); i++ ) {
                Protein pt = (Protein) p.p(i);
                
                if ( pt instanceof PredClassProfile ) {
                    l.add(pt);
                } else {
                    if ( !(pt instanceof Profile) && out != null ) {
                        warning = true;
                    }
                    pcp = new PredClassProfile(pt);
                    if ( !(pt instanceof Profile) ) pcp.findFrequencies();
                    l.add(pcp);
                }
            }
            // Printed once for the whole set; warning is only set when out is non-null.
            if ( warning ) {
                out.printf("Warning... Pred2ary's accuracy is 6%% lower without multi-sequence info!\n");
                out.printf("Don't you want to run PSI-BLAST on your proteins first?\n");
                out.flush();
            }
            
            jury.doPrediction(l);
            
            // The entries of l were added in the same order as p, one per protein, so l.p(i) is
            // the wrapper made for p.p(i).
            for ( int i = 0; i < p.n(); i++ ) {
                Protein pt = (Protein) p.p(i);

                if ( !(pt instanceof PredClassProfile) ) {
                    pt.copyPredSSFrom((PredClassProfile) l.p(i));
                }
            }
        }
    }
}
