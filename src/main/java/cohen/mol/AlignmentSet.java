package cohen.mol;

import cohen.local.Minarea;

/**
 * An Alignment of a sequence and a fold that can also superimpose the
 * two structures.
 */
public class AlignmentSet extends Alignment
{
    /**
     * Superimposes fold onto seq with Minarea, and takes Minarea's
     * structural alignment as this alignment.
     */
    public void minareaSuperimpose()
    {
        Minarea.Results results = new Minarea().runOnProteins( (Protein) seq, (Protein) fold );
        if ( results == null )
            return;

        sfArray = results.alignment.sfArray;
        fold.transform( results.makeTransform() );
    }
}
