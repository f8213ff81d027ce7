package cohen.math;

/*********************************************************************

	  Class cohen.math.StatsMatrix
  ---------------------------------------------------------
  Subclass of IMatrix, which is much like an IMatrix but has some
statitistical methods built on it.  Useful for determining how good a
model is.  This is mostly useful with classification problems which
have >2 classes, or cases where you want a 2-way fuzzy associative
array.

**********************************************************************/


public abstract class StatsMatrix extends IMatrix {

    /////////////////////////////////////////////////////////////////
    // CONSTRUCTORS
    public StatsMatrix() {}
    /**
     * Subclasses supply every statistic. This class adds only clear(), which zeroes all counts so
     * the matrix can be reused.
     */
    public StatsMatrix(int M, int N) { super(M, N); }
    public StatsMatrix(IMatrix matrix) { super(matrix); }
    public StatsMatrix(int[][] data) { super(data); }


    /////////////////////////////////////////////////////////////////
    // METHODS

    // All of these methods are independent of any assumptions about
    // ASSOCIATIONS (of x to y, of data on class.  Things should
    // always be in terms of PREDICTED class x for a given OBSERVED
    // class, and not addressing the correlation between predicted and
    // observed).

    /** Clear the matrix to zero. */
    public final void clear() { setValue(0); }

    // Global
    /** Return % of cases which did s.t. */
    public abstract double pctRight();
    /**
     * index names the class treated as positive, with all others pooled as negative.
     */
    public abstract double matthews(int index);

    // Actually class = within a given OBSERVED class, how many were
    // predicted in the desired class?
    /** Return % of x which did s.t., from the set of all OBSERVED x. */
    public abstract double pctRightActually(int index);
    /** Return the number of x which did s.t., from the set of all OBSERVED x. */
    public abstract int rightActually(int index);
    /** Return the number of x which did not do s.t., from the set of all OBSERVED x. */
    public abstract int wrongActually(int index);
    /** Return the total number of x in OBSERVED, regardless of PREDICTED */
    public abstract int totalActually(int index);

}
