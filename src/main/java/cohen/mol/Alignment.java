package cohen.mol;

import cohen.IO;
import cohen.io.Printf;
import cohen.io.PrintfStream;
import cohen.math.Bin;
import cohen.math.DMatrix;
import cohen.math.DVector;
import cohen.mol.lib.AlignmentParameters;
import cohen.mol.lib.GapConstant;
import cohen.mol.lib.GapModel;
import cohen.mol.lib.ScoreList;
import cohen.mol.lib.ScorePairwiseDistance;
import cohen.util.JMC;
import cohen.util.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Alignment of two molecules.  The alignment structure contains a pair
 * of polymers and the mapping between their residues.
 * What is loosely referred to as the <I>sequence</I> in an alignment and
 * elsewhere may not be a sequence at all, but just another chain of residues
 * to be aligned with the <I>fold</I>.
 */

public class Alignment
{

////////////////////////////////////////////////////////////////////
/////////////////////// data members
////////////////////////////////////////////////////////////////////

    //
    // A sequence-fold alignment is represented by an array of integers of
    // length equal to the length of the sequence, where each position i in
    // the array contains the position in the fold to which the i'th residue in
    // the sequence is aligned, or -1 if no such position exists.
    //
    // The Polymer class contains additional information about the sequence
    // and fold.
    //
    protected int sfArray[];

    // score of the last alignment computed by globalAlign
    public double lastScore = Double.NaN;

    // the aligned sequence and fold
    public Polymer seq, fold;

////////////////////////////////////////////////////////////////////
/////////////////////// static variables
////////////////////////////////////////////////////////////////////

    // longest acceptable distance in Angstroms between any two aligned
    // CA atoms
    public static final double LONGEST_DISTANCE_CUTOFF = 6;

    // shortest acceptable length for ungapped sequence stretches
    public static final int SHORTEST_ALIGNMENT_LENGTH = 2;

    //
    // quick and dirty stats
    //
    private static Bin del_dist = null, del_len, ins_len;
    /**
     * Energy vectors matching the bins above. stats creates all six together, keyed on del_dist
     * being null.
     */
    private static DVector dd_e, dl_e, il_e;


////////////////////////////////////////////////////////////////////
/////////////////////// Construction/destruction
////////////////////////////////////////////////////////////////////

    public Alignment()
    {
    }


    /**
     * Makes an Alignment with integer capacity len; this is useful for
     * constructing it by hand outside of the Polymer functions.
     */
    public Alignment( int len )
    {
        this();

        // Every position starts unaligned. seq and fold stay null, so methods that need polymers
        // throw until both are set.
        sfArray = new int[ len ];

        for ( int i = 0; i < len; i++ )
            sfArray[ i ] = -1;
    }


    public Alignment( Alignment in )
    {
        // The array is copied, but seq and fold are the same Polymer objects as in 'in'.
        this( in.seq, in.fold, in.sfArray );
    }


    public Alignment(Polymer seq0, Polymer fold0)
    {
        this();

        seq = seq0;
        fold = fold0;
	
        // The array is sized to seq.nMonomers() at construction, with every position unaligned.
        int len = seq.nMonomers();

        sfArray = new int[ len ];

        for ( int i = 0; i < len; i++ )
            sfArray[ i ] = -1;
    }


    public Alignment(Polymer seq0, Polymer fold0, int[] a)
    {
        this( a );

        seq = seq0;
        fold = fold0;
    }


    public Alignment(int[] a)
    {
        this();

	// A null array leaves sfArray null. ASpc, compare, shift and printRelative then throw
	// IllegalArgumentException.
	if ( a == null )
	    return;

        // Copied, so later changes to the caller's array do not reach this alignment.
        sfArray = copyOfArray( a );
    }



////////////////////////////////////////////////////////////////////
/////////////////////// member functions
////////////////////////////////////////////////////////////////////

    /**
     * Returns ns, the percent of the native alignment aligned correctly by
     * this alignment.  nSlop is the number of positions an aligned residue
     * may be off and still count as correctly aligned.
     */
    public final double[] ASns(Alignment nativeAln, int nSlop)
    {
        // ns divides by the native alignment's aligned count rather than by this alignment's. 30
        // correct against 40 native pairs gives 75.0, and a native alignment with nothing aligned
        // gives 0. Slots 1 to 3 keep what ASpc put there.
        double[] r = ASpc(nativeAln, nSlop);

        if (r[3] == 0)
            r[0] = 0;
        else
            r[0] = 100 * (r[1] / r[3]);

        return r;
    }


    /**
     * Returns pc, the percent of the residues aligned in this alignment that
     * are aligned correctly according to the native alignment, followed by
     * the number of correctly aligned residues, the number of residues
     * aligned in this alignment, and the number of residues aligned in the
     * native alignment.
     */
    public final double[] ASpc(Alignment nativeAln, int nSlop)
    {
        int tested = 0, spotOn = 0, alignedOnN = 0;
        double pc = 0.0;

        if ( sfArray == null || nativeAln == null || nativeAln.sfArray == null )
	    throw  new IllegalArgumentException("Alignment::ASpc called " +
						"without everything known");

        int lenlongest = 0;

        // The inverse native alignment is sized by the larger of the two minimum fold lengths.
        // Native fold positions at or beyond that size are left out of it.
        if (nSlop > 0)
            lenlongest = Math.max( minimumFoldLength(),
				   nativeAln.minimumFoldLength() );

        //
        // the inverse native alignment is only needed for a non-zero nSlop
        //
        int[] nativeFoldToSeq = null;

        if (nSlop > 0)
            nativeFoldToSeq = nativeAln.foldToSeq(lenlongest);

        // The native array is indexed by this alignment's positions, so it must be at least as
        // long as sfArray.
        for (int i = 0; i < sfArray.length; i++)
        {
            int v1 = sfArray[i];
            int v2 = nativeAln.sfArray[i];

            //
            // count residues aligned here; if the native alignment leaves
            // this residue unaligned, check it against the fold side of the
            // native alignment instead
            //
            if (v1 != -1)
            {
                tested++;

                if (v2 != -1)
                {
                    // With nSlop 2 and a native fold position of 10, anything from 8 to 12 counts
                    // as correct. nSlop 0 demands an exact match.
                    if (v1 >= v2-nSlop && v1 <= v2+nSlop)
                        spotOn++;
                }
                else if (nSlop > 0)
                {
                    // When the native alignment leaves residue i unaligned, the residue still
                    // counts as correct if the native sequence residue on fold position v1 lies
                    // within nSlop of i.
                    int v3 = nativeFoldToSeq[v1];

                    if (v3 != -1 && (i >= v3-nSlop && i <= v3+nSlop))
                        spotOn++;
                }
            }

            //
            // count residues aligned in the native alignment
            //
            if ( v2 != -1 )
                alignedOnN++;
        }

        if (tested == 0)
            pc = 0.0;
        else
            pc = (double) spotOn / (double) tested * 100;

        double[] ret = new double[4];

        ret[0] = pc;
        ret[1] = spotOn;
        ret[2] = tested;
        ret[3] = alignedOnN;

        return ret;
    }


    /**
     * Returns root mean square distance between alignment to fold.
     */
    public final double RMS()
    {
        double ss = 0.0;
        int n = 0;

        if ( seq == null || fold == null )
	    throw  new IllegalArgumentException("RMS called with unknown " +
						"seq/fold");

        // Gaps are stripped so that monomer(i) and monomer(j) use ungapped positions, matching
        // sfArray.
        seq.stripGaps();
        fold.stripGaps();

        for (int i = 0; i < sfArray.length; i++)
        {
            // Despite its name, seqRes holds the fold position aligned to residue i.
            int seqRes = sfArray[i];

            if (seqRes != -1)
            {
                Atom a1, a2;

                a1 = seq.monomer(i).atomSearch( "CA" );

                a2 = fold.monomer(seqRes).atomSearch( "CA" );

                // Pairs lacking a CA atom, or with a NaN distance, are left out of the mean. With
                // no measured pair the result is 0.0.
                if (a1 == null || a2 == null)
                    continue;

                double b = Atom.distance(a1, a2);

                if ( !Double.isNaN(b) )
                {
                    ss += (b*b);
                    n++;
                }
            }
        }

        if (n != 0)
            ss = Math.sqrt(ss / n);

        return ss;
    }


    /**
     * Returns residue number that seqpos is alinged to in
     * the threaded residue-fold alinment; -1 if that seq residue isn't alinged.
     */
    public int aligned(int seqpos)
    {
        return sfArray[seqpos];
    }

    
    /**
     * Inserts gaps into seq and fold so that the polymers reflect this
     * alignment.
     */
    public final void arrayToPolymers()
    {
        if (seq == null || fold == null  || sfArray == null)
            throw new IllegalArgumentException( "Alignment::arrayToPolymers called without everything known" );

        // Gaps are stripped first so both alignToArray calls start from the ungapped chains. The
        // two pads then bring the gapped polymers to one length, which print, stats and
        // printRelative rely on when they step through both column by column.
        seq.stripGaps();
        fold.stripGaps();
        seq.alignToArray(sfArray);
        fold.alignToInverseArray(sfArray);
        seq.pad(fold.nMonomers());
        fold.pad(seq.nMonomers());
    }

    
    /**
     * Return average score per alignment position, using sl
     */
    public final double averageScore(ScoreList sl)
    {
	if (seq == null || fold == null)
	    throw new IllegalArgumentException( "averageScore called with unknown seq/fold" );

	// A missing score list yields 0.0 rather than an error, unlike missing polymers.
	if (sl == null)
	    return 0.0;

	int len = 0;
	double score = 0;

	seq.stripGaps();
	fold.stripGaps();

	for (int i = 0; i < sfArray.length; i++)
	{
	    if (sfArray[i] == -1)
		continue;

	    Monomer p1 = seq.monomer(i), p2 = fold.monomer(sfArray[i]);

	    len++;
	    score += sl.totalScore(p1, p2);
	}

	// Only aligned pairs are averaged. With none aligned the result is 0.0.
	if (len == 0)
	    return 0.0;

	return score / (double) len;
    }


    /**
     * Return average score per alignment position, including scoring of
     * interspersed gaps, using alignment parameters par.
     */
    public final double avgScoreWithGaps(AlignmentParameters par)
    {
	if (seq == null || fold == null)
	    throw new IllegalArgumentException( "averageScore called with unknown seq/fold" );

        ScoreList sl = par.scoreList;
        GapModel gm = par.gapModel;

	if (sl == null)
	    return 0.0;

	int len = 0;
	double score = 0;

	seq.stripGaps();
	fold.stripGaps();

	// lastI and lastJ of -1 stand for the start of both chains, so a first aligned pair other than
	// (0,0) is charged a leading gap.
	int lastI = -1, lastJ = -1;

	for (int i = 0; i < sfArray.length; i++)
	{
	    int j = sfArray[i];

	    if (j == -1)
		continue;

            // For consecutive pairs (4,7) and (8,8), the jump in i adds an insertion cost. The
            // fold side advances by one and adds nothing.
            if (i != lastI+1)
                score += gm.gapCostInsertion(seq, fold, lastI, i, lastJ, j);

            if (j != lastJ+1)
                score += gm.gapCostDeletion(seq, fold, lastI, i, lastJ, j);

	    Monomer p1 = seq.monomer(i), p2 = fold.monomer(j);

	    len++;
	    score += sl.totalScore(p1, p2);

	    lastI = i;
	    lastJ = j;
	}

	// terminal gaps
	if (lastI != seq.nMonomers() - 1)
	    score += gm.gapCostInsertion(seq, fold, lastI, -1, lastJ, lastJ+1);

	// The trailing gap calls pass -1 for the index past the end of the side that runs out.
	if (lastJ != fold.nMonomers() - 1)
	    score += gm.gapCostDeletion(seq, fold, lastI, lastI+1, lastJ, -1);

	// If nothing is aligned, 0.0 is returned even though terminal gap costs were added.
	if (len == 0)
	    return 0.0;

	// Gap costs are spread over the aligned pairs only, so this is not an average over alignment
	// columns.
	return score / (double) len;
    }


    /**
     * Return average score per alignment position, excluding scoring of
     * gaps, using alignment parameters par.
     */
    public final double avgScoreWithoutGaps(AlignmentParameters par)
    {
        return averageScore(par.scoreList);
    }


    /**
     * Returns the percent of residues aligned in both alignments that are
     * aligned to within nSlop positions of each other, followed by the number
     * of such residues and the number of residues aligned in both.
     */
    public final double[] compare(Alignment nativeAln, int nSlop)
    {
        int tested = 0, spotOn = 0;
        double pc = 0.0;

        if ( sfArray == null || nativeAln == null  || nativeAln.sfArray == null )
	    throw  new IllegalArgumentException("Alignment::compare called " +
						"without everything known");

        for (int i = 0; i < sfArray.length; i++)
        {
            int v1 = sfArray[i];

            int v2 = nativeAln.sfArray[i];

            // Unlike ASpc, only positions aligned in both alignments count, and there is no
            // fallback through the fold side.
            if (v1 == -1)
                continue;

            if (v2 == -1)
                continue;

            tested++;

            if (v1 >= v2-nSlop && v1 <= v2+nSlop)
                spotOn++;
        }

        if (tested == 0)
            pc = 0.0;
        else
            pc = (double) spotOn / (double) tested * 100;

        double[] ret = new double[3];

        ret[0] = pc;
        ret[1] = spotOn;
        ret[2] = tested;

        return ret;
    }


    /**
     * Returns a copy of source.
     */
    private int[] copyOfArray(int[] source)
    {
	int[]	dest = new int[ source.length ];

	System.arraycopy( source, 0, dest, 0, source.length );

	return dest;
    }	


    /**
     * Disalignes all sequences whose distances from their
     * aligned residues is greater than LONGEST_DISTANCE_CUTOFF.
     */
    public final void filterByDistance()
    {
        filterByDistance(LONGEST_DISTANCE_CUTOFF);
    }


    /**
     * Disalignes all sequences whose distance from their
     * aligned residues is greater than cutoff.
     */
    public final void filterByDistance(double cutoff)
    {
	if (seq == null || fold == null)
	    throw new IllegalArgumentException( "filterByDistance called with unknown seq/fold" );

	// CA lookup goes through Protein.AA, so both polymers must be proteins.
	if (! (seq instanceof Protein) || !(fold instanceof Protein) )
	    throw new IllegalArgumentException( "filterByDistance only works for proteins" );

	Protein s = (Protein) seq, f = (Protein) fold;

	seq.stripGaps();
	fold.stripGaps();

        for (int i = 0; i < sfArray.length; i++)
        {
	    int j = sfArray[i];

	    if (j == -1)
		continue;

	    Atom a1 = s.AA(i).atomSearch( "CA" ), a2 = f.AA(j).atomSearch( "CA" );

	    // Pairs lacking a CA atom stay aligned, and so does a distance exactly equal to cutoff.
	    if (a1 == null || a2 == null)
		continue;

            double b = Atom.distance(a1, a2);

            if ( b > cutoff )
                setUnaligned(i);
        }
    }


    /**
     * Disalignes all fragments whose length is less than
     * SHORTEST_ALIGNMENT_LENGTH; this does not have the side effect of
     * reordering the fragments along the alignment, nor altering their lengths
     * (their scores, of course, will be different).
     */
    public final void filterByLength()
    {
        filterByLength(SHORTEST_ALIGNMENT_LENGTH);
    }


    /**
     * Disalignes fragments whose length is less than minlength; this does not
     * have the side effect of reordering the fragments along the alignment,
     * nor altering their lengths (their scores, of course, will be different).
     */
    public final void filterByLength(int minlength)
    {
	// A fragment is a run of consecutive sequence residues aligned to consecutive fold positions.
	// b is its first sequence index, l its length, and v the fold position the next residue needs
	// in order to extend it. For [3,4,5,9,-1] with minlength 2, positions 0..2 form one fragment
	// of 3 and are kept, while position 3 forms a fragment of 1 and becomes -1.
	int	b = 0, l = 0, v = -1;

        for (int i = 0; i < sfArray.length; i++)
        {
	    // Any break in the diagonal ends the current fragment, including an unaligned residue. The
	    // test on l keeps v from mattering before a fragment has started.
	    if (sfArray[i] != v && l != 0)
	    {
		// A fragment is unaligned only after the scan has moved past it, so setUnaligned never
		// changes an entry that has yet to be read.
		if (l < minlength)
		    for (int j = b; j < b+l; j++)
			setUnaligned(j);

		l = 0;
	    }

	    if (sfArray[i] != -1)
	    {
		if (l != 0)
		{
		    l++;
		    v++;
		}
		else
		{
		    b = i;
		    v = sfArray[i] + 1;
		    l = 1;
		}
	    }

	}

	// fragment running to the end of the sequence
	if (l != 0 && l < minlength)
	    for (int j = b; j < b+l; j++)
		setUnaligned(j);
    }


    /**
     * Returns fold-to-sequence alignment.  The length of the array
     * equals the number of non-gap fold residues, or the minimum fold length
     * that can be aligned by this alignment if the fold is unknown.
     */
    public final int[] foldToSeq()
    {
	// With no fold known, the array is sized from this alignment alone and so ends at the last
	// aligned fold position.
	if ( fold == null)
	    return foldToSeq( minimumFoldLength() );
	else
	    return foldToSeq( fold.nonGapMonomers() );
    }


    /**
     * Returns fold-to-sequence alignment.
     *
     * @param arrayLength  length of the returned array, usually, should
     *     be the same as the fold or struct in question.
     */
    public final int[] foldToSeq(int arrayLength)
    {
        if ( sfArray == null )
            return null;

	int[]	array = new int[ arrayLength ];

        for (int i = 0; i < array.length; i++)
            array[i] = -1;

	// If two sequence residues share a fold position, the later one wins.
	for (int i = 0; i < sfArray.length; i++)
        {
            // fold positions beyond the array are ignored
            if (sfArray[i] != -1)
            {
                if (sfArray[i] < array.length)
                    array[ sfArray[i] ] = i;
            }
        }

	return array;
    }


    /**
     * Computes the globally-optimal alignment for this sequence and
     * fold.  Alignment par contains the gap penalties and score list for the
     * alignment to be performed.
     */
    public final double globalAlign( AlignmentParameters par )
    {
	return globalAlign( par, null );
    }


    /**
     * Computes the globally-optimal alignment for this sequence and
     * fold.  Alignment par contains the gap penalties and score list for the
     * alignment to be performed.  Alignment muster, which may be null, is
     * passed on to the aligner.
     */
    public final double globalAlign( AlignmentParameters par, Alignment muster )
    {
	if ( seq == null || fold == null )
	    throw new IllegalArgumentException( "globalAlign called with unknown seq/fold" );

        Alignment newAln = seq.getGlobalAlignment( fold, par, muster );

        // A null result leaves sfArray and lastScore untouched, so the returned score may come
        // from an earlier run, or be NaN if none ran. The array is copied, so this alignment
        // shares no storage with newAln.
        if (newAln != null)
        {
            sfArray = copyOfArray( newAln.sfArray );

            lastScore = newAln.lastScore;
        }

	return lastScore;
    }


    /**
     * Reads af, in which column 1 is the index, starting from ONE, of the
     * residue in the sequence, and column 2 contains the index of the residue
     * in the fold it is aligned to.  Reading stops at the first line starting
     * with '#' after the header; on error the alignment becomes null.
     */
    protected final void loadOld(String af, int seqLen, int foldLen)
    {
        BufferedReader b = null;

        try
        {
            b = IO.openReader(af);
            int x;

            // Every position starts unaligned. Positions not listed in the file stay -1, and a
            // position listed twice keeps its last fold residue.
            sfArray = new int[seqLen];

            for (x = 0; x < seqLen; x++)
                sfArray[x] = -1;

            String s;
            // Leading lines starting with '#' are skipped. End of file is mapped to "#", which the
            // loop below treats as the end of the data.
            do
            {
                if ( (s = b.readLine())== null)
                    s = "#";
            }
            while (b.ready() && s.indexOf('#') == 0);

            while (s.indexOf('#') != 0)
            {
                StringTokenizer st = new StringTokenizer(s);
                int a1=0, a2=0;

                try
                {
                    // An empty line or a single-column line raises NoSuchElementException. That
                    // becomes an IOException and leaves sfArray null.
                    a1 = StringUtil.atoi(st.nextToken());
                    a2 = StringUtil.atoi(st.nextToken());
                }
                catch (NoSuchElementException e)
                {
                    throw new IOException("Error in alignment file");
                }

                // The file is 1-based. The range checks apply after conversion to 0-based indices.
                a1--;
                a2--;

                if (a1 < 0 || a1 >= seqLen)
                    JMC.fatal("Seq residue " + (a1+1) + " found in " + af +
                             "; legal range is 1.." + seqLen);

                if (a2 < 0 || a2 >= foldLen)
                    JMC.fatal("Fold residue " + (a2+1) + " found in " + af +
                             "; legal range is 1.." + foldLen);

                sfArray[a1] = a2;

                do
                {
                    if ( (s = b.readLine())== null)
                        s = "#";
                }
                while (b.ready() && s.indexOf('#') == 0);
            }

            b.close();
        }
        catch (IOException e)
        {
            // Any read failure leaves a null array, and the methods that test sfArray then throw.
            sfArray = null;
        }
        finally
        {
            try
            {
                if (b != null)
                    b.close();
            }
            catch (IOException e)
            {
            }
        }
    }


    /**
     * Makes an alignment of sequence s to fold f by trying to match as many
     * residues up to the quality LONGEST_DISTANCE_CUTOFF as possible, as
     * follows:
     *
     * Fill a matrix with the distances resulting when we align CA atoms,
     *     sequence-to-fold style
     * For sequence residues with a match, store the match in a match vector
     * Generate segmented alignment hypotheses:
     *     for each alignment segment:
     *         find out how many contiguous aligned pairs follow
     *     repeatedly pick the longest segment (ties broken by distance sum):
     *         make the assignment
     *         drop or trim segments overlapping it
     */
    public static final Alignment makeFromSuperposition(Protein s, Protein f)
    {
        int seqLen = s.residues();
        int foldLen = f.residues();

        Alignment a = new Alignment(s, f);
        DMatrix m = new DMatrix(seqLen, foldLen);

	Atom a1, a2;

        for (int i = 0; i < seqLen; i++)
	{
	    a1 = s.AA(i).atomSearch( "CA" );

            for (int j = 0; j < foldLen; j++)
	    {
		a2 = f.AA(j).atomSearch( "CA" );

		// 1000 lies far above LONGEST_DISTANCE_CUTOFF, so a residue lacking a CA atom never
		// becomes a match.
		if ( a1 == null || a2 == null )
		    m.data[i][j] = 1000;
		else
		    m.data[i][j] = Atom.distance(a1, a2);
	    }
	}

        Integer[] fI = new Integer[foldLen];

	for (int i = 0; i < foldLen; i++)
            fI[i] = new Integer(i);

        Vector[] matches = new Vector[seqLen];
	for (int i = 0; i < seqLen; i++)
	{
	    for (int j = 0; j < foldLen; j++)
	    {
		// The test is strict, so a pair exactly at the cutoff is not a match. A row with no match
		// stays null.
		if (m.data[i][j] < Alignment.LONGEST_DISTANCE_CUTOFF)
		{
		    if (matches[i] == null)
			matches[i] = new Vector();

		    matches[i].addElement(fI[j]);
		}
	    }
	}

	//
	// make list of all segments of consecutive matching residues; each
	// entry holds length, start in sequence, start in fold and distance sum
	//
	Vector seg = new Vector();
	double[] segment;

        for (int x = 0; x < seqLen; x++)
	{
	    if (matches[x] == null)
		continue;

	    for (int i = 0; i < matches[x].size(); i++)
	    {
		//
		// length of segment
		//
		int len = 1;

		int y = (Integer) matches[x].elementAt(i);

		double sum = m.data[x][y];

		int s1 = x + 1, f1 = y + 1;

		// The segment grows along the diagonal for as long as the next pair is also a match.
		// Setting s1 to seqLen ends the walk at the first miss.
		while (s1 < seqLen && f1 < foldLen && matches[s1] != null)
		{
		    if (matches[s1].contains(fI[f1]))
		    {
			len++;
			sum += m.data[s1++][f1++];
		    }
		    else
			s1 = seqLen;
		}

		segment = new double[4];

		segment[0] = len;
		segment[1] = x;
		segment[2] = y;
		segment[3] = sum;

		seg.addElement(segment);

		//
		// erase those matches from the match array so they don't start
		// segments of their own
		//
		s1 = x + 1;
		f1 = y + 1;

		// For a segment starting at (2,5) with length 3, this removes pairs (3,6) and (4,7). Rows
		// are visited in increasing order, so each maximal diagonal run of matches yields exactly
		// one segment, begun at its first pair.
		while (s1 < x + len)
		    matches[s1++].removeElement(fI[f1++]);
	    }
	}

	int lenmax = 0, segX = 0, segY = 0;
	double sumMax = 0.0;
	boolean donewithseg = false;

	// Each pass picks the longest remaining segment and prefers the smaller distance sum on a tie.
	// donewithseg stays true only when seg is empty and the inner loop never runs.
	while (!donewithseg)
	{
	    donewithseg = true;

	    lenmax = 0;
	    segX = 0;
	    segY = 0;
	    sumMax = 0.0;

	    for (int i = 0; i < seg.size(); i++)
            {
		donewithseg = false;

		segment = (double[]) seg.elementAt(i);

		// lenmax starts at 0, so the first segment seen always wins over the initial values.
		if ((int) segment[0] > lenmax || ((int) segment[0] == lenmax &&
		    segment[3] < sumMax))
                {
		    lenmax = (int) segment[0];
		    segX = (int) segment[1];
		    segY = (int) segment[2];
		    sumMax = segment[3];
		}
	    }

	    if (!donewithseg)
	    {
		//
		// add segment to superposition
		//
		for (int i = segX, j = segY; i < segX + lenmax; i++, j++)
		    a.setAligned(i, j);

		//
		// delete all segments that overlap the one we added, and resize
		// others that partially overlap
		//

		int xst = segX, yst = segY;
		int xfi = segX + lenmax-1, yfi = segY + lenmax-1;

                for (int i = 0; i < seg.size(); i++)
                {
		    segment = (double[]) seg.elementAt(i);

		    int xst2 = (int) segment[1];
		    int xfi2 = (int) segment[1] + (int) segment[0] - 1;
		    int yst2 = (int) segment[2];
		    int yfi2 = (int) segment[2] + (int) segment[0] - 1;

		    // The chosen segment satisfies both halves of this test, so it is always removed here.
		    // The outer loop relies on that removal to make progress.
		    if ((xst2 >= xst && yfi2 <= yfi) || (yst2 >= yst &&
					xfi2 <= xfi) )
		    {
			seg.removeElementAt(i);
			i--;
		    }
		    else if (((xst2 >= xst && xst2 <= xfi) ||
			(xfi2 >= xst && xfi2 <= xfi)) ||
			((yst2 >= yst && yst2 <= yfi) ||
			(yfi2 >= yst && yfi2 <= yfi)))
		    {
			//
			// replace this segment by its part outside the
			// added one
			//
			seg.removeElementAt(i);
			// The trimmed segment is appended to seg, so this same pass reaches it again and
			// retests it against the chosen segment.
			i--;

                        int seqOverlap, foldOverlap;

			int tlen = (int) segment[0];

			double[] segResize = new double[4];

                        // Trimming moves the seq and fold ends together, which keeps the segment
                        // on its diagonal. If the chosen segment covers seq 10..14 on fold 20..24,
                        // a segment on seq 12..17, fold 30..35 loses 3 residues and becomes seq
                        // 15..17 on fold 33..35.
                        if (xst2 >= xst && xst2 <= xfi)
			{
                            seqOverlap = (xfi - xst2 + 1);

                            yst2 += seqOverlap;
			    tlen -= seqOverlap;
			    xst2 = xfi + 1;
			}
			else if (xfi2 >= xst && xfi2 <= xfi)
			{
                            seqOverlap = (xfi2 - xst + 1);

                            yfi2 -= seqOverlap;
			    tlen -= seqOverlap;
			    xfi2 = xst - 1;
			}

                        if (yst2 >= yst && yst2 <= yfi)
			{
                            foldOverlap = (yfi - yst2 + 1);

                            xst2 += foldOverlap;
			    tlen -= foldOverlap;
			    yst2 = yfi + 1;
			}
			else if (yfi2 >= yst && yfi2 <= yfi)
			{
                            foldOverlap = (yfi2 - yst + 1);

                            xfi2 -= foldOverlap;
			    tlen -= foldOverlap;
			    yfi2 = yst - 1;
			}


			segResize[0] = tlen;
			segResize[1] = xst2;
			segResize[2] = yst2;
			segResize[3] = 0.0;

			for (int x1 = xst2, y1 = yst2; x1 <= xfi2;
			    x1++, y1++)
			{
			    // The distance sum is recomputed from m over the remaining pairs, so later
			    // tie-breaks still compare actual distances.
			    segResize[3] += m.data[x1][y1];
			}

			seg.addElement(segResize);
                    }
		}
	    }
	}

	//
	// now delete aligned fragments shorter than SHORTEST_ALIGNMENT_LENGTH
	//
	a.filterByLength();

	return a;
    }


    /**
     * Makes an alignment of sequence s to fold f by global alignment scored
     * with pairwise CA distances, then filters it by distance and length.
     */
    public static final Alignment makeFromSuperpositionDP(Protein s, Protein f)
    {
	GapConstant gm = new GapConstant(0.0, true, true);
	ScoreList sl = new ScoreList( new ScorePairwiseDistance() );
	AlignmentParameters ap = new AlignmentParameters(gm, sl);
	Alignment a = s.getGlobalAlignment(f, ap, null);
	// Distance filtering runs first. Pairs it drops can split fragments, and the length filter
	// then judges the shorter pieces.
	a.filterByDistance();
	a.filterByLength();

	return a;
    }


    /**
     * Returns minimum length of fold that can be threaded onto this alignment.
     */
    public final int minimumFoldLength()
    {
        int m = 0;

        // Only the last aligned sequence residue is used. The result equals the highest fold index
        // plus one only when fold positions rise along the sequence; [2,7,5,-1] gives 6. An
        // alignment with nothing aligned gives 0. Setting i to 0 ends the loop at the first hit.
        for (int i = sfArray.length-1; i >= 0; i--)
        {
            if (sfArray[i] != -1)
	    {
		m = sfArray[i] + 1;

		i = 0;
	    }
	}

	return m;
    }


    /**
     * Returns number of aligned residue pairs in this alignment.
     */
    public final int nAligned()
    {
	int	result = 0;

        for (int i = 0; i < sfArray.length; i++)
            if (sfArray[i] != -1)
                result++;

	return result;
    }


    /**
     * Returns number of identically aligned residue pairs in threader
     * alignment.
     */
    public final int nID()
    {
        int identical = 0;

        if ( seq == null || fold == null )
            throw new IllegalArgumentException( "nID called with unknown seq/fold" );

        seq.stripGaps();
        fold.stripGaps();

        for (int i = 0; i < sfArray.length; i++)
        {
            int j = sfArray[i];

            if (j != -1)
            {
                if (seq.monomer(i).type == fold.monomer(j).type)
                    identical++;
            }
        }

	return identical;
    }


    /**
     * Returns the percent of the shorter of sequence and fold that is covered
     * by the alignment.
     */
    public final double pctAligned()
    {
	if ( seq == null || fold == null )
	    throw new IllegalArgumentException( "pctAligned called with unknown seq/fold" );

	seq.stripGaps();
	fold.stripGaps();

	int m = Math.min( seq.nMonomers(), fold.nMonomers() );

	if (m == 0)
	    return 0.0;
	else
	    return (double) nAligned() / (double) m * 100.0;
    }


    /**
     * Returns the percent of the longer of sequence and fold that is covered
     * by the alignment.
     */
    public final double pctAlignedLongest()
    {
	if ( seq == null || fold == null )
	    throw new IllegalArgumentException( "pctAlignedLongest called with unknown seq/fold" );

	seq.stripGaps();
	fold.stripGaps();

	int m = Math.max( seq.nMonomers(), fold.nMonomers() );

	if (m == 0)
	    return 0.0;
	else
	    return (double) nAligned() / (double) m * 100.0;
    }


    /**
     * Returns 100 * the number of identically aligned residue pairs in the
     * alignment, normalized by the length of the shorter polymer.
     */
    public final double pctID()
    {
	if ( seq == null || fold == null )
	    throw new IllegalArgumentException( "pctID called with unknown seq/fold" );

        seq.stripGaps();
        fold.stripGaps();

        int l = Math.min( seq.nMonomers(), fold.nMonomers() );

        // 30 identical pairs with a shorter chain of 120 give 25.0. An empty chain gives 0.
        if ( l == 0 )
            return 0;
        else
            return (double) nID() / (double) l * 100.0;
    }


    /**
     * Fills in the alignment array from the gapped seq and fold polymers.
     */
    public final void polymersToArray()
    {
        if ( seq == null || fold == null )
            throw new IllegalArgumentException( "Alignment::polymersToArray called without everything known" );

	// The array is sized from the non-gap sequence residues before padding adds gaps. i and j
	// start at -1 so the first non-gap residue on each side gets index 0.
	sfArray = new int[ seq.nonGapMonomers() ];

        for (int i = 0; i < sfArray.length; i++)
	    sfArray[i] = -1;

        int i = -1, j = -1;

        // The walk below takes foldm.next for every seqm, so both polymers must be the same length
        // once padded.
        seq.pad(fold.nMonomers());
        fold.pad(seq.nMonomers());

        Monomer seqm = seq.firstMon();
	Monomer foldm = fold.firstMon();

        while (seqm != null)
        {
            if (!seqm.isGap())
                i++;

            if (!foldm.isGap())
                j++;

            if (!seqm.isGap() && !foldm.isGap())
		sfArray[i] = j;

            seqm = seqm.next;
            foldm = foldm.next;
        }
    }


    /**
     * Prints enhanced alignment and structure-based information to pw.  The
     * seq, fold, and sfArray data members must be filled in prior to this
     * call.
     *
     * @param pw output; nothing is printed if it is null
     * @param showLongStats wheter to show structural stuff also
     */
    public final void print(Printf pw, boolean showLongStats) throws IOException
    {
        if (pw == null)
            return;

        if ( seq == null || fold == null )
            throw new IllegalArgumentException( "print called with unknown seq/fold" );

        pw.printf("sequence " + seq.name + " on fold " +
                  fold.name + ":\n");

        arrayToPolymers();

        int seqPos = 0, foldPos = 0;

        pw.printf("     ");

        Monomer sr = seq.firstMon();
	Monomer fr = fold.firstMon();

        // Sequence rows hold 60 columns, with a space after every 10. After each full row, the
        // fold row is printed up to the same column, so foldPos trails seqPos.
        while (seqPos < seq.nMonomers())
        {
            pw.printf("%c", sr.type);

            if ( ( seqPos + 1 )%60 == 0)
            {
                pw.printf("\n     ");

                while (foldPos != seqPos + 1)
                {
                    pw.printf("%c", fr.type);

                    if ( ( foldPos + 1 )% 10 == 0)
                        pw.printf(" ");

                    foldPos++;
                    fr = fr.next;
                }

                pw.printf("\n\n     ");
            }
            else
            if ( ( seqPos + 1 )% 10 == 0)
                pw.printf(" ");

            seqPos++;
	    sr = sr.next;
        }

        // A final partial row gets its fold row here. A length divisible by 60 was already
        // finished inside the loop.
        if ( seqPos%60 != 0 )
        {
            pw.printf("\n     ");

            while (foldPos != seqPos)
            {
                pw.printf("%c", fr.type);

                if ( ( foldPos + 1 )% 10 == 0)
                    pw.printf(" ");

		foldPos++;
		fr = fr.next;
            }
        }

        pw.printf("\n\n");

        if (showLongStats)
        {
            //
            // figure gap information as we go
            //
            int nres1 = -1, nres2 = -1, overLeft1 = -1, overLeft2 = -1;
            // nres1 and nres2 start at -1 so they hold the 0-based index of the last non-gap
            // residue seen. An overLeft of -1 means no aligned pair has been met yet.
            int lengaps1 = 0, lengaps2 = 0;
            double dist;

            int i = 0;

	    sr = seq.firstMon();
	    fr = fold.firstMon();

            while (i < seq.nMonomers())
            {
                if (sr.isGap())
                    lengaps1++;
                else
                    nres1++;

                if (fr.isGap())
                    lengaps2++;
                else
                    nres2++;

                if (!sr.isGap() && !fr.isGap())
                {
                    dist = Double.NaN;

                    // Before the first aligned pair, nres2 is the number of fold residues ahead of
                    // it. A first pair at fold index 4 reports an overhang of 4.
                    if (overLeft2 == -1)
                        pw.printf("  beginning fold overhang of %d res\n", nres2);

                    if (overLeft1 == -1)
                        pw.printf("  beginning sequence overhang of %d res\n", nres1);
                    else
                    {
                        // Gap lengths come from residue indices: a previous aligned fold index of
                        // 10 and a current one of 15 give a 4-residue deletion. Adjacent aligned
                        // pairs leave both gap counts at 0 and print nothing.
                        if (lengaps1 == 0 || lengaps2 == 0)
                        {
                            //
                            // really, either lengaps1 should be zero or
                            // lengaps 2, but if that's not the case, we just
                            // ignore it for the moment
                            //
                            if (lengaps1 != 0)
                            {
                                // The distance is asked for between the two fold positions that
                                // flank the gap. Without monDistance, dist stays NaN and only the
                                // length is printed.
                                if (fold.monDistance != null)
                                    dist = fold.monDistance.valueAt(overLeft2, nres2);

				if ( Double.isNaN(dist) )
				    pw.printf( "  deletion in fold, %d res\n", nres2 - overLeft2 - 1 );
				else
				{
				    pw.printf( "  deletion in fold, %d res",
					nres2 - overLeft2 - 1 );

				    pw.printf(", %.2lf A\n", dist);
				}
                            }
                            else if (lengaps2 != 0)
                            {
                                if (fold.monDistance != null)
                                    dist = fold.monDistance.valueAt(overLeft2, nres2);

				if ( Double.isNaN(dist) )
				    pw.printf( "  insertion in fold, %d res\n", nres1 - overLeft1 - 1 );
				else
				{
				    pw.printf( "  insertion in fold, %d res",
					nres1 - overLeft1 - 1 );

				    pw.printf(" into %.2lf A\n", dist);
				}
                            }
                        }
                        else
                        {
                            // gaps on both sides
                            if (fold.monDistance != null)
                                dist = fold.monDistance.valueAt(overLeft2, nres2);

			    if ( Double.isNaN(dist) )
			    {
				pw.printf( "  replacement in fold, %d res -> ",
				    nres2 - overLeft2 - 1 );

				pw.printf( "%d res\n", nres1 - overLeft1 - 1 );
			    }
			    else
			    {
				pw.printf( "  replacement in fold, %d res ",
				    nres2 - overLeft2 - 1 );

				pw.printf("(%.2f A) -> ", dist);

				pw.printf( "%d res\n", nres1-overLeft1 - 1 );
			    }
                        }
                    }

                    lengaps1 = lengaps2 = 0;

                    overLeft1 = nres1;
                    overLeft2 = nres2;
                }

                i++;

		sr = sr.next;
		fr = fr.next;
	    }

	    // End overhangs count the residues after the last aligned pair. With no pair aligned,
	    // overLeft stays -1 and the whole chain counts.
	    pw.printf("  end fold overhang of %d res\n", nres2 - overLeft2);
	    pw.printf("  end sequence overhang of %d res\n", nres1 - overLeft1);
	}
    }


    /**
     * Prints the alignment to pw in Modeller (PIR) format.  The
     * seq, fold, and sfArray data members must be filled in prior to this
     * call.
     *
     * @param pw output; nothing is printed if it is null
     */
    public final void printModeller(Printf pw) throws IOException
    {
        if (pw == null)
            return;

        if ( seq == null || fold == null )
            throw new IllegalArgumentException( "printModeller called " +
						"with unknown seq/fold" );

        arrayToPolymers();

        if (seq.name == null)
            seq.name = "generic";

        if (fold.name == null)
            fold.name = "generic";

        pw.printf(">P1;%s\n", fold.name);
        pw.printf("structureX:%s:.:.:.:.\n", fold.name);

        int j = 0;
	Monomer r = fold.firstMon();
        while (r != null)
        {
	    if ( r.isGap() )
		pw.printf("-");
	    else
		pw.printf("%c", r.type);

            if ( ( j + 1 )% 60 == 0)
                pw.printf("\n");

	    r = r.next;
            j++;
	}

        pw.printf("*\n");

        pw.printf(">P1;%s\n", seq.name);
        pw.printf("sequence:%s:.:.:.:.\n", seq.name);

	j = 0;
	r = seq.firstMon();
	while (r != null)
	{
	    if ( r.isGap() )
		pw.printf("-");
	    else
		pw.printf("%c", r.type);

	    if ( ( j + 1 )% 60 == 0)
		pw.printf("\n");

	    r = r.next;
	    j++;
	}

        pw.printf("*\n\n");
    }


    /**
     * Prints this alignment to pw, together with a line showing for each
     * position how far alignment al2 is shifted relative to it.  The
     * seq, fold, and sfArray data members must be filled in prior to this
     * call.
     */
    public final void printRelative(Alignment al2, Printf pw) throws IOException
    {
        if ( seq == null || fold == null )
	    throw new IllegalArgumentException("printRelative called " +
					       "with unknown seq/fold");

	if ( sfArray == null || al2 == null || al2.sfArray == null )
	    throw new IllegalArgumentException("Alignment::printRelative " +
				"called without everything known");

	arrayToPolymers();

	int j;

	int seqPos = -1, foldPos = -1, alIndex = -1;

	// al2's inverse is sized to the larger minimum fold length of the two alignments. Fold
	// positions at or beyond maxfold are treated as unknown below.
	int maxfold = Math.max(minimumFoldLength(), al2.minimumFoldLength());

	int[] al2FoldToSeq = al2.foldToSeq(maxfold);

	for (int i = 0; i < seq.nMonomers(); i += 60)
	{
	    //
	    // Figure out how many for this set
	    //
	    int max = Math.min(seq.nMonomers() - i, 60);

	    if ((seq instanceof Protein) && (seq.getProperty(8)))
	    {
		pw.printf("prSS ");

		for (j = 0; j < max; j++)
		{
		    //
		    // Print predicted sequence secondary structure
		    //
		    if ( seq.monomer(i + j).isValidNonGap() )
		    pw.printf("%c", ((Protein) seq).AA(i + j).predStructure);
		    else
		    pw.printf(".");

		    if ( ( j + 1 )% 10 == 0)
		    pw.printf(" ");
		}

		pw.printf("\n  pH ");

		// Probabilities print as one digit, ten times the value truncated, so 0.37 prints as 3.
		for (j = 0; j < max; j++)
		{
		    //
		    // Print predicted helix probability
		    //
		    if ( seq.monomer(i + j).isValidNonGap() )
		    pw.printf("%c",
		    (char) ('0' + (int) (10.0 * ((Protein) seq).AA(i + j).predH)));
		    else
		    pw.printf(".");

		    if ( ( j + 1 )% 10 == 0)
		    pw.printf(" ");
		}

		pw.printf("\n  pE ");

		for (j = 0; j < max; j++)
		{
		    //
		    // Print predicted strand probability
		    //
		    if ( seq.monomer(i + j).isValidNonGap() )
		    pw.printf("%c",
		    (char) ('0' + (int) (10.0 * ((Protein) seq).AA(i + j).predE)));
		    else
		    pw.printf(".");

		    if ( ( j + 1 )% 10 == 0)
		    pw.printf(" ");
		}

		pw.printf("\n  pC ");

		for (j = 0; j < max; j++)
		{
		    //
		    // Print predicted coil probability
		    //
		    if ( seq.monomer(i + j).isValidNonGap() )
		    pw.printf("%c", (char) ('0' + (int) (10.0 *
		    (1.0 - ((Protein) seq).AA(i + j).predH -
		    ((Protein) seq).AA(i + j).predE))));
		    else
		    pw.printf(".");

		    if ( ( j + 1 )% 10 == 0)
		    pw.printf(" ");
		}

		pw.printf("\n");
            }

	    if ((seq instanceof Protein) && (seq.getProperty(4)))
            {
		pw.printf("  SS ");

		for (j = 0; j < max; j++)
                {
		    //
		    // Print sequence secondary structure
		    //
		    if ( seq.monomer(i + j).isValidNonGap() )
                    {
			char r1 = ((Protein) seq).AA(i + j).structure;

                        if (r1 == ' ')
			    r1 = '-';
                        else if (r1 == '?')
			    r1 = '-';

			pw.printf("%c", r1);
                    }
                    else
		    pw.printf(".");

		    if ( ( j + 1 )% 10 == 0)
		    pw.printf(" ");
		}

		pw.printf("\n");
            }

	    pw.printf(" seq ");

	    for (j = 0; j < max; j++)
            {
		pw.printf("%c", seq.monomer(i + j).type);

		if ( ( j + 1 )% 10 == 0)
		pw.printf(" ");
	    }

	    pw.printf("\nshft ");

	    // seqPos and foldPos count non-gap residues, so they index the ungapped arrays, while i +
	    // j indexes the gapped columns. The shift is al2's fold position minus this alignment's
	    // fold position at that column.
	    for (j = 0; j < max; j++)
	    {
		if ( seq.monomer(i + j).isValidNonGap() )
		seqPos++;

		if ( fold.monomer(i + j).isValidNonGap() )
		foldPos++;

		//
		// take the shift from the sequence side of al2 if possible,
		// else from its fold side, else from the last known alignment
		// position
		//
		int v1;

		if (seqPos == -1 || al2.sfArray[seqPos] == -1)
                {
		    if (foldPos == -1 || foldPos >= maxfold ||
			al2FoldToSeq[foldPos] == -1)
		    {
			v1 = alIndex-foldPos;
                    }
                    else
			v1 = seqPos - al2FoldToSeq[foldPos];
                }
                else
		{
		    v1 = al2.sfArray[seqPos] - foldPos;

		    alIndex = al2.sfArray[seqPos];
                }

		if (fold.monomer(i + j).isGap())
                {
		    //
		    // foldPos did not advance at a fold gap, so adjust the
		    // shift by one
		    //
		    v1--;
                }

		pw.printf("%c", Alignment.shiftToChar(v1));

		if ( ( j + 1 )% 10 == 0)
		pw.printf(" ");
            }

	    pw.printf("\nfold ");

	    for (j = 0; j < max; j++)
            {
		pw.printf("%c", fold.monomer(i+j).type);

		if ( ( j + 1 )% 10 == 0)
		pw.printf(" ");
	    }

	    pw.printf("\n");

	    if ((fold instanceof Protein) && (fold.getProperty(4)))
            {
		pw.printf("  SS ");

		for (j = 0; j < max; j++)
                {
		    //
		    // Print fold secondary structure
		    //
		    if ( fold.monomer(i + j).isValidNonGap() )
                    {
			char r1 = ((Protein) fold).AA(i + j).structure;

                        if (r1 == ' ')
			    r1 = '-';
                        else if (r1 == '?')
			    r1 = '-';

			pw.printf("%c", r1);
                    }
                    else
		    pw.printf(".");

		    if ( ( j + 1 )% 10 == 0)
		    pw.printf(" ");
		}

		pw.printf("\n");
            }

	    pw.printf("\n");
	}

	pw.printf("\n");
    }


    /**
     * Saves alignment, which must contain fold and sequence (though not
     * necessarily polymers), to file fn in CASP alignment format.  If the
     * alignment is sequence-fold, then the fold should be the 'native', and
     * the sequence the 'query'.
     */
    public final void saveCASP(String fn) throws IOException
    {
        if (seq == null || fold == null)
	    throw new IllegalArgumentException("saveCASP called with unknown seq/fold");

        PrintfStream ps = new PrintfStream(fn);

        ps.printf("PFRMAT AL\n");
        ps.printf("TARGET %s\n", seq.name);
        ps.printf("XXXX-XXXX-XXXX\n");
        ps.printf("METHOD Doe & Roe, unpublished.\n");
        ps.printf("MODEL 1\n");
        ps.printf("PARENT %s\n", fold.name);

        // Gaps are stripped after the header so monomer indices match sfArray. Positions are
        // written 1-based.
        seq.stripGaps();
        fold.stripGaps();

        for (int i = 0; i < sfArray.length; i++)
	{
            if (sfArray[i] == -1)
                continue;

            ps.printf("%c ", seq.monomer(i).type);
            ps.printf("%d ", i+1);
            ps.printf("%c ", fold.monomer(sfArray[i]).type);
            ps.printf("%d\n", sfArray[i]+1);
	}

        ps.printf("TER\n");
        ps.printf("END\n");

        ps.close();
    }


    /**
     * Saves alignment to file of name af, one aligned pair of 1-based
     * sequence and fold positions per line, in the format read by loadOld.
     */
    public final void saveOld(String af) throws IOException
    {
        int seqLen = sfArray.length;

        PrintfStream ps = new PrintfStream(af);

        // The header starts with '#', so loadOld skips it. Unaligned positions are not written and
        // read back as -1.
        ps.printf("# saved alignment\n");

        for (int i = 0; i < seqLen; i++)
	{
            if (sfArray[i] == -1)
                continue;

            ps.printf("%d ", i+1);
            ps.printf("%d\n", sfArray[i]+1);
	}

        ps.close();
    }


    /**
     * Returns sequence-to-fold alignment.  The length of the array
     * equals the length of the sequence in question.
     */
    public final int[] seqToFold()
    {
        if ( sfArray == null )
            return null;

        // A copy, so callers may change it without affecting this alignment.
        return copyOfArray( sfArray );
    }


    /**
     * Sets seqPos as aligned to foldPos.
     */
    public void setAligned(int seqPos, int foldPos)
    {
        sfArray[seqPos] = foldPos;
    }


    /**
     * Sets seqPos as nonaligned.
     */
    public void setUnaligned(int seqPos)
    {
        sfArray[seqPos] = -1;
    }


    /**
     * Returns how far these two alignments are off from each other.  Result[0]
     * is average number of positions by which residues differ, result[1] is
     * the total number of positions positions by which they differ, and result[2]
     * contains the number of aligned residues each has in common.
     */
    public final double[] shift(Alignment a)
    {
	if ( sfArray == null || a == null || a.sfArray == null )
	    throw new IllegalArgumentException( "Alignment::shift called " + "without everything known" );

	int n = 0, sum = 0;
	double	avg = 0.0;

	for (int i = 0; i < sfArray.length; i++)
        {
	    if (sfArray[i] == -1)
		continue;

	    if (a.sfArray[i] == -1)
		continue;

	    // For this [1,2,-1] against a [3,2,5], positions 0 and 1 count, the sum is 2 and the
	    // average 1.0. With no aligned position in common, all three results are 0.
	    n++;
	    sum += Math.abs(a.sfArray[i] - sfArray[i]);
	}

	if (n != 0)
	    avg = (double) sum / n;

        double[] res = new double[3];

        res[0] = avg;
        res[1] = sum;
        res[2] = n;

        return res;
    }


    /**
     * Returns character that represents shift in alignment of sequence to fold.
     */
    public static final char shiftToChar(int shift)
    {
	// 0 prints as '|', +1 as '\\' and -1 as '/'. Shifts 2..9 print as digits and -2..-9 as letters
	// 'b' to 'i'. Anything beyond 9 in either direction prints as '+' or '-'.
	if (shift == 0)
	    return '|';
	else if (shift == 1)
	    return '\\';
	else if (shift == -1)
	    return '/';
	else if (shift > 9)
	    return '+';
	else if (shift < -9)
	    return '-';
	else if (shift > 0)
	    return (char) ('0' + shift);
	else
	    return (char) ('`' - shift);
    }


    /**
     * Prints gap statistics for this alignment, accumulates them over calls,
     * and saves the distributions and derived energies to files.
     */
    public final void stats(Printf pw) throws IOException
    {

	// The bins and vectors are static, so samples accumulate over every call on every alignment.
	if (del_dist == null)
	{
	    del_dist = new Bin(10, 3.0, 22.0);
	    del_len = new Bin(20, 0.5, 20.5);
	    ins_len = new Bin(20, 0.5, 20.5);

	    dd_e = new DVector(10);
	    dl_e = new DVector(20);
	    il_e = new DVector(20);
	}

	if ( seq == null || fold == null )
	    throw new IllegalArgumentException( "stats called " + "with unknown seq/fold" );

	if (pw == null)
	    return;

	arrayToPolymers();

	int nres1 = -1, nres2 = -1, overLeft1 = -1, overLeft2 = -1;
	int lengaps1 = 0, lengaps2 = 0;
	double dist;

	int i = 0;

	Monomer sr = seq.firstMon();
	Monomer fr = fold.firstMon();

	while (i < seq.nMonomers())
        {
	    if (sr.isGap())
                lengaps1++;
            else
                nres1++;

            if (fr.isGap())
                lengaps2++;
            else
                nres2++;

	    dist = Double.NaN;

            if (!sr.isGap() && !fr.isGap())
            {
                if (overLeft2 == -1)
		    pw.printf("  beginning fold " + "overhang of %d res\n", nres2);

                if (overLeft1 == -1)
		    pw.printf("  beginning sequence " + "overhang of %d res\n", nres1);
                else
                {
                    if (lengaps1 == 0 || lengaps2 == 0)
                    {
                        //
                        // Really, either lengaps1 should be zero or lengaps 2,
                        // but if that's not the case, we just ignore it for the
			// moment
                        //
                        if (lengaps1 != 0)
                        {
			    // Seq gaps
                            if (fold.monDistance != null)
                                dist = fold.monDistance.valueAt(overLeft2, nres2);

			    if ( Double.isNaN(dist) )
                            {
				del_len.sample(nres2 - overLeft2 - 1);

				pw.printf("  deletion in fold, %d res\n", nres2 - overLeft2 - 1);
			    }
                            else
                            {
				del_dist.sample(dist);
				del_len.sample(nres2 - overLeft2 - 1);

				pw.printf( "  deletion in fold, %d res", nres2 - overLeft2 - 1);

				pw.printf(", %.2lf A\n", dist);
			    }
			}
                        else if (lengaps2 != 0)
                        {
                            // Fold gaps
			    ins_len.sample(nres1 - overLeft1 - 1 + 0.1);

                            if (fold.monDistance != null)
			    dist = fold.monDistance.valueAt(overLeft2, nres2);

			    if ( Double.isNaN(dist) )
			    {
				pw.printf( "  insertion in fold," + " %d res\n", nres1 - overLeft1 - 1 );
			    }
			    else
			    {
				pw.printf("  insertion in fold," + " %d res", nres1 - overLeft1 - 1 );

				pw.printf(" into %.2lf A\n", dist);
			    }
			}
                    }
                    else
                    {
			// gaps on both sides
			if (fold.monDistance != null)
			    dist = fold.monDistance.valueAt(overLeft2, nres2);

			if ( Double.isNaN(dist) )
			{
			    pw.printf("  replacement in fold, %d res -> ", nres2 - overLeft2 - 1 );
			    pw.printf("%d res\n", nres1 - overLeft1 - 1 );
			}
			else
			{
			    pw.printf("  replacement in fold, %d res ", nres2 - overLeft2 - 1 );
			    pw.printf("(%.2f A) -> ", dist);
			    pw.printf("%d res\n", nres1 - overLeft1 - 1 );
			}
		    }

                }

		lengaps1 = lengaps2 = 0;

                overLeft1 = nres1;
                overLeft2 = nres2;
            }

            i++;

	    sr = sr.next;
	    fr = fr.next;
	}

	pw.printf("  end fold overhang of %d res\n", nres2 - overLeft2);
	pw.printf("  end sequence overhang of %d res\n", nres1 - overLeft1);

	// Each call rewrites these files with the running totals.
	ins_len.print("ins_len.bin");
	pw.printf("ins_len:  %f", ins_len.average());
	pw.printf(" +/- %f\n", ins_len.stdev());

	del_len.print("del_len.bin");
	pw.printf("del_len:  %f", del_len.average() );
	pw.printf(" +/- %f\n", del_len.stdev() );

	del_dist.print("del_dist.bin");
	pw.printf("del_dist:  %f", del_dist.average() );
	pw.printf(" +/- %f\n", del_dist.stdev() );

	//// build energy distributions
	if (del_dist.samples() != 0)
	for (i = 0; i < dd_e.dimension(); i++)
	dd_e.data[i] = (double)del_dist.data[i] / (double)del_dist.samples();

	// Bin counts become frequencies of all samples taken so far. A vector whose bin has no samples
	// stays at 0.
	if (del_len.samples() != 0)
	for (i = 0; i < dl_e.dimension(); i++)
	dl_e.data[i] = (double)del_len.data[i] / (double)del_len.samples();

	if (ins_len.samples() != 0)
	for (i = 0; i < il_e.dimension(); i++)
	il_e.data[i] = (double)ins_len.data[i] / (double)ins_len.samples();

	// Each frequency becomes its negative natural log: 25 of 100 samples gives 0.25 and an energy
	// of about 1.386. Bins with frequency 0 stay at 0.
	for (i = 0; i < dd_e.dimension(); i++)
	if (dd_e.data[i] > 0)
	dd_e.data[i] = 0 - Math.log(dd_e.data[i]);

	for (i = 0; i < dl_e.dimension(); i++)
	if (dl_e.data[i] > 0)
	dl_e.data[i] = 0 - Math.log(dl_e.data[i]);

	for (i = 0; i < il_e.dimension(); i++)
	if (il_e.data[i] > 0)
	il_e.data[i] = 0 - Math.log(il_e.data[i]);

	dd_e.save("dd_e.bin");
	dl_e.save("dl_e.bin");
	il_e.save("il_e.bin");
    }


    /**
     * Returns alignment, where element zero of the return array is the
     * sequence text, with '.' for gaps in the sequence, and the second is the
     * fold text, with '.' for gaps in the fold.  The size of the two
     * arrays is the same.
     */
    public final char[][] toCharArrays()
    {
	char[][] ret = new char[ 2 ][];

	if ( seq == null || fold == null )
	    throw  new IllegalArgumentException("toCharArrays called " +
		"with unknown seq/fold");

	seq.stripGaps();
	fold.stripGaps();

	StringBuffer seqBuf = new StringBuffer( seq.nMonomers() );
	StringBuffer foldBuf = new StringBuffer( fold.nMonomers() );

	int j = -1;

	for (int i = 0; i < sfArray.length; i++)
	{
            int j1 = sfArray[i];

            // Fold residues skipped between two aligned ones are emitted against '.' in the
            // sequence row. For an unaligned residue j1 is -1 and nothing is inserted. Both
            // buffers grow together, so for [0,-1,3] on a five-residue fold both rows are 6 long.
            for (int k = j + 1; k < j1; k++)
            {
		seqBuf.append( '.' );
		foldBuf.append( fold.monomer(k).type );
	    }

	    seqBuf.append( seq.monomer(i).type );

	    if ( j1 == -1 )
		foldBuf.append( '.' );
            else
	    {
		foldBuf.append( fold.monomer(j1).type );
		j = j1;
	    }
	}

        // Fold residues after the last aligned position are appended against '.' in the sequence
        // row.
        for (int k = j+1; k < fold.nMonomers(); k++)
	{
	    seqBuf.append( '.' );
	    foldBuf.append( fold.monomer(k).type );
	}

	ret[0] = new char[seqBuf.length()];
	seqBuf.getChars(0, seqBuf.length(), ret[0], 0);

	ret[1] = new char[foldBuf.length()];
	foldBuf.getChars(0, foldBuf.length(), ret[1], 0);

	return ret;
    }

}
