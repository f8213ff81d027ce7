/*
 * Holds a variable-length vector of doubles in a public array and offers in-place arithmetic,
 * statistics and text persistence on it. A null array is the empty vector: the int constructor
 * stores null for length 0, and most methods then return early, return NaN or return 0. The static
 * add, subtract, divide, multiply, append and reverse copy a vector argument through the copy
 * constructor and then apply the in-place method, so their inputs stay unchanged. Statistics build
 * on each other: pearson uses stdevp and covar, covar and zScore use average, and median uses the
 * index permutation from sort. save writes the text format that load reads back.
 */
package cohen.math;

import cohen.IO;
import cohen.io.Printf;
import cohen.io.PrintfStream;
import cohen.util.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;

public class DVector {
    /**
     * Null means empty; length() and dimension() both report 0 for it.
     */
    public double[] data;

    public DVector() {
        this(0);
    }

    /**
     * A zero length stores null rather than a zero-length array, so the empty vector always has
     * null data when built this way.
     */
    public DVector(int length) {
        if (length == 0)
            data = null;
        else
            data = new double[length];
    }

    public DVector(DVector orig) {
        this(orig.data);
    }

    public DVector(IVector ivect) {
        this(ivect.data);
    }

    /**
     * Makes a new array and copies into it, so later edits to the caller's array do not reach this
     * vector; a null array leaves data null.
     */
    public DVector(double[] array) {
        if (array != null) {
            data = new double[array.length];
            System.arraycopy(array, 0, data, 0, data.length);
        }
    }

    public DVector(int[] ia) {
        int i;

        if (ia != null) {
            this.data = new double[ia.length];
            for (i = 0; i < ia.length; i++)
                this.data[i] = ia[i];
        }
    }

    /**
     * Adds element by element in place, walking this vector's length, so that must have at least
     * as many elements; a null this is a no-op.
     */
    public final void add(DVector that) {
        int i;

        if (data == null)
            return;

        for (i = 0; i < data.length; i++)
            data[i] += that.data[i];
    }

    public static final DVector add(DVector tthat, DVector that) {
        DVector tmp;

        tmp = new DVector( tthat );
        tmp.add( that );

        return tmp;
    }

    /**
     * Grows the array by building a new one of the combined length and copying both parts, head
     * first. A null or empty tail leaves this vector unchanged, and a null head is treated as
     * length 0, so appending {4,5} to an empty vector gives {4,5}.
     */
    public final void append(DVector tail) {
        double[] tmp;

        if (tail == null)
            return;

        if (tail.data == null)
            return;

        if (data == null)
            data = new double[0];

        tmp = new double[data.length + tail.data.length];

        System.arraycopy(data, 0, tmp, 0, data.length);
        System.arraycopy(tail.data, 0, tmp, data.length, tail.data.length);

        data = tmp;
    }

    /**
     * Returns null only when both arguments are null; otherwise the result is a new vector and
     * neither argument is changed.
     */
    public static final DVector append(DVector head, DVector tail) {
        DVector tmp;

        if (head == null) {
            if (tail == null)
                return null;

            return (new DVector(tail));
        } else {
            tmp = new DVector(head);

            tmp.append(tail);

            return tmp;
        }
    }

    /**
     * Arithmetic mean; a zero-length array gives 0/0, which is NaN.
     */
    public final double average() {
        int i;
        double d;

        if (data == null)
            return Double.NaN;

        d = 0.0D;
        for (i = 0; i < data.length; i++)
            d += data[i];

        return d / (double)data.length;
    }

    /**
     * Harmonic mean, n divided by the sum of reciprocals: for {1,2,4} the sum is 1.75 and the
     * result is 3/1.75, about 1.714.
     */
    public final double averageRW() {
        int i;
        double d;

        if (data == null)
            return Double.NaN;

        d = 0.0D;
        for (i = 0; i < data.length; i++)
            d += 1.0D / data[i];

        return (double)data.length / d;
    }

    /**
     * Population covariance: sums the products of each pair's deviations from its own mean and
     * divides by n, not n-1. Two empty vectors give 1.0; one empty or unequal lengths throw
     * IllegalArgumentException.
     */
    public final double covar(DVector that) {
        int i;
        int length;
        double thisAvg;
        double thatAvg;
        double covar;

        if (data == null && that.data == null)
            return 1.0D;

        if (data == null || that.data == null)
            throw new IllegalArgumentException("Can't take covariance of arrays that are different sizes");

        if ((length = data.length) != that.data.length)
            throw new IllegalArgumentException("Can't take covariance of arrays that are different sizes");

        thisAvg = average();
        thatAvg = that.average();

        covar = 0.0;

        for (i = 0; i < length; i++)
            covar = covar + ((data[i] - thisAvg) * (that.data[i] - thatAvg));

        covar /= (double)length;

        return covar;
    }

    /**
     * Three-dimensional cross product; only elements 0 to 2 of each vector are read, and the
     * result is a new vector.
     */
    public final DVector cross(DVector that) {
        DVector ret;

        ret = new DVector( 3 );

        ret.data[0] = data[1] * that.data[2] - data[2] * that.data[1];
        ret.data[1] = data[2] * that.data[0] - data[0] * that.data[2];
        ret.data[2] = data[0] * that.data[1] - data[1] * that.data[0];

        return ret;
    }

    public static final DVector cross(DVector tthis, DVector tthat) {
        return tthis.cross( tthat );
    }

    public final int dimension() {
        if (data == null)
            return 0;
        
        return data.length;
    }

    public final double distance(DVector that) {
        return (distance(this, that));
    }

    /**
     * Euclidean distance, taken as the norm of the difference vector built by the static subtract,
     * so neither argument is changed.
     */
    public static final double distance(DVector tthis, DVector tthat) {
        DVector t;
        double norm;

        t = subtract(tthat, tthis);

        norm = t.norm();

        return norm;
    }

    public final void divide(double d) {
        int i;

        if (data == null)
            return;

        for (i = 0; i < data.length; i++)
            data[i] /= d;
    }

    public static final DVector divide(DVector vect, double d) {
        DVector tmp;

        tmp = new DVector( vect );
        tmp.divide( d );

        return tmp;
    }

    /**
     * Walks this vector's length, so that must be at least as long; a null this gives 0.
     */
    public final double dot(DVector that) {
        int i;
        double dot;

        if (data == null)
            return 0.0;

        dot = 0.0;

        for (i = 0; i < data.length; i++)
            dot += data[i] * that.data[i];

        return dot;
    }

    public static final double dot(DVector tthis, DVector tthat) {
        return tthis.dot( tthat );
    }

    /**
     * Compares lengths and then each element with !=, so null data and a zero-length array count
     * as equal, and a vector holding NaN never equals anything.
     */
    public boolean equals(Object obj) {
        DVector that;
        int i;

        if (obj == null)
            return false;

        if (this.getClass() != obj.getClass())
            return false;

        that = (DVector)obj;
        if (this.length() != that.length())
            return false;

        for (i = 0; i < this.length(); i++) {
            if (this.data[i] != that.data[i])
                return false;
        }

        return true;
    }

    /**
     * Returns the indices of the n elements nearest to value, ordered by rising absolute distance,
     * or null when data is null or n is not positive; n larger than the length is cut down to it.
     * The result starts filled with -1 and each index is insertion-sorted into it.
     */
    public final IVector findNClosest(int n, double value) {
        IVector ret;
        int i, j, k;
        double distance;

        if (data == null)
            return null;

        if (n > data.length)
            n = data.length;

        if (n <= 0)
            return null;

        ret = new IVector( n );
        ret.setValue( -1 );

        for (i = 0; i < data.length; i++) {
            distance = Math.abs(value - data[i]);

            // Scans from the last slot toward the front, skipping empty slots, for the last entry
            // whose distance is no greater than this one; j of -1 means none was found and the new
            // index goes to the front. Ties keep the earlier index first. For data {5,1,3}, value
            // 2, n 2: index 0 goes first, index 1 (distance 1) is then placed before it, and index
            // 2 (also distance 1) lands after index 1, giving {1,2}.
            for (j = n - 1; j >= -1; j--) {
                if (j == -1 ||
                    ((ret.data[j] != -1) &&
                    (Math.abs(value - data[ret.data[j]] ) <= distance))) {

                    // When the closer-or-equal entry is already in the last slot, the new index is
                    // farther than every kept one and is dropped; otherwise entries after j shift
                    // one place back, losing the last, and the index goes at j+1.
                    if (j < (n - 1)) {
                        for (k = n - 1; k > (j + 1); k--)
                            ret.data[k] = ret.data[k - 1];

                        ret.data[j + 1] = i;
                    }

                    // Forces the loop to end once the index has been placed or dropped.
                    j = -1;
                }
            }
        }

        return ret;
    }

    public final int length() {
        if (data == null)
            return 0;
        
        return data.length;
    }

    /**
     * Least-squares line with this vector as x and that as y; returns {slope, intercept}. The
     * slope is the sum of (x - mean) * y over the sum of (x - mean) squared, and the intercept is
     * (sum y - slope * sum x) / n. For x {0,1,2} and y {1,3,5}: the sums are 4 and 2, so slope 2,
     * and intercept (9 - 6) / 3 = 1.
     */
    public final double[] linearFit(DVector that) {
        double[] ret;
        int i;
        int n;
        double sumxy;
        double sumx;
        double sumy;
        double sumxs;
        double a, b;

        if (data == null || that.data == null)
            throw new IllegalArgumentException("Can't do linear fit on empty arrays");

        if ((n = data.length) != that.data.length)
            throw new IllegalArgumentException("Can't do linear fit on arrays that are different sizes");

        if (n < 2)
            throw new IllegalArgumentException("Can't do linear fit without at least 2 points");

        sumx  = sumy = sumxs = sumxy = 0.0D;

        for (i = 0; i < n; i++) {
            sumx += data[i];
            sumy += that.data[i];
        }

        for (i = 0; i < n; i++)
            sumxs += (data[i] - sumx / n) * (data[i] - sumx / n);

        for (i = 0; i < n; i++)
            sumxy += (data[i] - sumx / n) * that.data[i];

        a = sumxy / sumxs;
        b = (sumy - a * sumx) / n;

        ret = new double[2];
        ret[0] = a;
        ret[1] = b;

        return ret;
    }

    /**
     * Reads the format save writes: lines whose first character is ';' are skipped, the first
     * other line gives the length and each later one a value. An existing non-empty vector must
     * match that length or IOException is thrown; running out of lines also throws.
     */
    public void load(BufferedReader in) throws IOException {
        int i;
        int len;
        String line;

        do {
            if ((line = in.readLine()) == null)
                throw new IOException("Couldn't find DVector in file");
        } while (line.indexOf(';') == 0);

        if (data == null)
            len = 0;
        else
            len = data.length;

        i = StringUtil.atoi(line);

        if (len != 0 && i != len)
            throw new IOException("Error in DVector length");

        // A stored length of 0 keeps the current array, so loading a zero-length vector into a
        // non-empty one leaves its values untouched.
        if (i != 0)
            data = new double[i];

        for (len = 0; len < i; len++) {
            do {
                if ((line = in.readLine()) == null)
                    throw new IOException("Ran out of data reading DVector");
            } while (line.indexOf(';') == 0);

            data[len] = StringUtil.atod(line);
        }
    }

    /**
     * Opens the file through IO.openReader and closes the reader in finally, even when parsing
     * throws.
     */
    public void load(String file) throws IOException {
        BufferedReader in;

        in = IO.openReader(file);
        try {
            load(in);
        } finally {
            in.close();
        }
    }

    /**
     * Returns a new vector of (value - mean) / sample standard deviation. When the deviation is 0
     * every result stays 0, because new arrays start at zero and the loop is skipped.
     */
    public final DVector makeZScores() {
        int i;
        DVector ret;
        double sdev, avg;

        if (data == null)
            return null;

        sdev = stdev();
        avg = average();

        ret = new DVector(data.length);

        if (sdev != 0.0) {
            for (i = 0; i < data.length; i++)
                ret.data[i] = (data[i] - avg) / sdev;
        }

        return ret;
    }

    public final double max() {
        int i;
        double max;

        if (data == null)
            return Double.NaN;

        max = data[0];
        for (i = 0; i < data.length; i++) {
            if (data[i] > max)
                max = data[i];
        }

        return max;
    }

    /**
     * Uses the sorted index permutation without reordering data. For an even length it averages
     * the two middle values: with length 4 those are positions 1 and 2 of the sort order.
     */
    public final double median() {
        IVector tmp;
        int len;

        if (data == null)
            return Double.NaN;

        tmp = sort();
        len = data.length;

        if ((len % 2) == 1)
            return data[tmp.data[(len / 2)]];
        else
            return (data[tmp.data[(len / 2)]] + data[tmp.data[(len / 2) - 1]]) / 2.0D;
    }

    public final double min() {
        int i;
        double min;

        if (data == null)
            return Double.NaN;

        min = data[0];
        for (i = 0; i < data.length; i++) {
            if (data[i] < min)
                min = data[i];
        }

        return min;
    }

    public final void multiply(double d) {
        int i;

        if (data == null)
            return;

        for (i = 0; i < data.length; i++)
            data[i] *= d;
    }

    public static final DVector multiply(double d, DVector vect) {
        DVector tmp = new DVector(vect);

        tmp.multiply(d);

        return tmp;
    }

    /**
     * Replaces this vector with the sum over j of that.data[j][i] * data[j] for each i, so the
     * matrix is read by its first index as j and needs at least n by n entries.
     */
    public final void multiply(DMatrix that) {
        int i, j, n;
        double[] product;

        n = this.data.length;

        product = new double[n];

        for (i = 0; i < n; i++) {
            product[i] = 0.0;

            for (j = 0; j < n; j++)
                product[i] += that.data[j][i] * this.data[j];
        }

        this.data = product;
    }

    /**
     * Passes mat.transpose() to the in-place multiply, unlike multiply(vect, mat) below, which
     * passes mat itself, so the two forms sum over different matrix indices.
     */
    public static final DVector multiply(DMatrix mat, DVector vect) {
        DVector tmp;

        tmp = new DVector( vect );
        tmp.multiply( mat.transpose() );

        return tmp;
    }

    public static final DVector multiply(DVector vect, double d) {
        DVector tmp;

        tmp = new DVector( vect );
        tmp.multiply( d );

        return tmp;
    }

    public static final DVector multiply(DVector vect, DMatrix mat) {
        DVector tmp;

        tmp = new DVector( vect );
        tmp.multiply( mat );

        return tmp;
    }

    public final double norm() {
        int i;
        double sum;

        if (data == null)
            return 0.0;

        sum = 0.0;

        for (i = 0; i < data.length; i++)
            sum += (data[i] * data[i]);

        sum = Math.sqrt(sum);

        return sum;
    }

    /**
     * Scales to unit length in place and returns the length it had before; a zero or null vector
     * is left as is and returns 0.
     */
    public final double normalize() {
        int i;
        double norm;

        norm = this.norm();

        if (norm > 0.0) {
            for (i = 0; i < data.length; i++)
                data[i] /= norm;
        }

        return norm;
    }

    /**
     * Pearson correlation as population covariance over the product of the two population
     * deviations, both dividing by n so the factors cancel. If either vector is constant the
     * result is 0 instead of a division by zero; two empty vectors give 1.0.
     */
    public final double pearson(DVector that) {
        double covar;
        double thisSdev;
        double thatSdev;
        double r;

        if (data == null && that.data == null)
            return 1.0D;

        if (data == null || that.data == null)
            throw new IllegalArgumentException("Can't Pearson correlate arrays that are different sizes");

        if (data.length != that.data.length)
            throw new IllegalArgumentException("Can't Pearson correlate arrays that are different sizes");

        thisSdev =  stdevp();
        thatSdev = that.stdevp();

        if (thisSdev == 0.0 || thatSdev == 0.0)
            r = 0.0;
        else {
            covar = covar(that);
            r = covar / (thisSdev * thatSdev);
        }

        return r;
    }

    /**
     * Prints one line per element as its index followed by the value to two decimals; prints
     * nothing for null data.
     */
    public void print(Printf f) throws IOException {
        int i, n;

        if (data == null)
            return;

        n = data.length;

        for (i = 0; i < n; i++) {
            f.printf("%d ", i);
            f.printf("%5.2f\n", data[i]);
        }
    }

    public final void reverse() {
        int i, n;
        double tmp;

        if (data == null)
            return;

        n = data.length;

        for (i = 0; i < n / 2; i++) {
            tmp = data[i];
            data[i] = data[n - 1 - i];
            data[n - 1 - i] = tmp;
        }
    }

    public static final DVector reverse(DVector orig) {
        DVector ret;

        ret = new DVector( orig );

        ret.reverse();

        return ret;
    }

    /**
     * Writes a leading ';' comment line, the length and then one value per line, the layout load
     * expects; null data is written as length 0.
     */
    public void save(Printf out) throws IOException {
        int i;
        int len;

        if (data == null)
            len = 0;
        else
            len = data.length;

        out.printf("; Saved vector:  first int is dimension.\n");
        out.printf("%d\n", len);

        for (i = 0; i < len; i++)
            out.printf("%f\n", data[i]);
    }

    public void save(String file) throws IOException {
        PrintfStream out;

        out = new PrintfStream(file);
        save( out );
        out.close();
    }

    public final void setValue(double value) {
        int i;

        if (data == null)
            return;

        for (i = 0; i < data.length; i++)
            data[i] = value;
    }

    public final void setValueAt(int i, double value) {
        data[i] = value;
    }

    /**
     * Returns a permutation of indices that lists the elements in ascending order, leaving data
     * unchanged. Bubble sort swaps only on strictly greater, so equal values keep their original
     * order; the loop repeats until a full pass makes no swap.
     */
    public IVector sort() {
        int i, len;
        IVector ret;
        boolean sorted;

        if (data == null)
            return null;

        len = data.length;

        ret = new IVector(len);
        for (i = 0; i < len; i++)
            ret.data[i] = i;

        if (len == 1)
            return ret;

        // bubble sort of the index vector
        sorted = false;
        while (!sorted) {
            sorted = true;

            for (i = 0; i < len - 1; i++) {
                if (this.data[ret.data[i]] > this.data[ret.data[i + 1]]) {
                    sorted = false;

                    int tmp;
                    tmp = ret.data[i + 1];
                    ret.data[i + 1] = ret.data[i];
                    ret.data[i] = tmp;
                }
            }
        }

        return ret;
    }

    /**
     * Sample standard deviation from one pass of sum and sum of squares: the square root of (n *
     * sum2 - sum^2) / (n(n - 1)). For {1,2,3}, (42 - 36) / 6 = 1, giving 1.
     */
    public final double stdev() {
        int i, n;
        double sum, sum2;

        if (data == null)
            return Double.NaN;

        n = data.length;

        // A single element returns 0 here, since n - 1 would make the divisor zero.
        if (n == 1)
            return 0.0D;

        sum = sum2 = 0.0D;

        for (i = 0; i < n; i++) {
            sum += data[i];
            sum2 += data[i] * data[i];
        }

        sum = Math.sqrt((n * sum2 - sum * sum) / ((double)n * (n - 1)));

        return sum;
    }

    /**
     * Population form, dividing by n squared instead: for {1,2,3}, 6/9 gives about 0.816.
     */
    public final double stdevp() {
        int i, n;
        double sum, sum2;

        if (data == null)
            return Double.NaN;

        n = data.length;

        if (n == 1)
            return 0.0D;

        sum = sum2 = 0.0D;

        for (i = 0; i < n; i++) {
            sum += data[i];
            sum2 += data[i] * data[i];
        }

        sum = Math.sqrt((n * sum2 - sum * sum) / ((double)n * n));

        return sum;
    }

    /**
     * Subtracts that element by element in place, over this vector's length; a null this is a
     * no-op.
     */
    public final void subtract(DVector that) {
        int i;

        if (data == null)
            return;

        for (i = 0; i < data.length; i++)
            data[i] -= that.data[i];
    }

    public static final DVector subtract(DVector tthis, DVector tthat) {
        DVector tmp;

        tmp = new DVector(tthis);
        tmp.subtract(tthat);

        return tmp;
    }

    /**
     * Applies an affine map: each result i starts from mat.data[i][len], the column past the
     * square part, as an offset and then adds the row times the vector. For length 2, result[0] =
     * m[0][2] + m[0][0]*x + m[0][1]*y, so mat needs len rows of at least len + 1 entries.
     */
    public final void transform(DMatrix mat) {
        int i, j, len;
        double[] result;

        len = data.length;
        result = new double[len];

        for (i = 0; i < len; i++) {
            result[i] = mat.data[i][len];

            for (j = 0; j < len; j++)
                result[i] += mat.data[i][j] * data[j];
        }

        data = result;
    }

    public final double valueAt(int i) {
        return data[i];
    }

    /**
     * Uses the sample standard deviation, as makeZScores does; when it is 0 the score is 0.
     */
    public final double zScore(double value) {
        double sdev;
        double avg;

        sdev = stdev();
        avg = average();
        if (sdev != 0.0)
            return (value - avg) / sdev;

        return 0.0D;
    }
}
