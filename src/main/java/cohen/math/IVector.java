package cohen.math;

import cohen.IO;
import cohen.io.Printf;
import cohen.io.PrintfStream;
import cohen.util.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;

/* Class comments:
 *	Only contains ints.
 */

public class IVector {

    /////////////////////////////////////////////////////////////////
    // FIELDS
    public int [] data;


    /////////////////////////////////////////////////////////////////
    // CONSTRUCTORS
    public IVector() { this(0); }
    /**
     * A size of 0 leaves data null rather than a zero-length array. length() and dimension()
     * report both as 0. A negative size throws NegativeArraySizeException.
     */
    public IVector(int m) { if (m == 0) data = null; 
 	                    else            data = new int[m]; }
    /**
     * If v.data is null, this vector's data stays null as well.
     */
    public IVector(IVector v) { this(v.data); }
    public IVector(int [] array) {
	if (array != null) {
	    data = new int[array.length];
	    // Spend a little time copying arrays, to make life easier for the average user.
	    System.arraycopy(array, 0, data, 0, data.length);
	}
    }


    /////////////////////////////////////////////////////////////////
    // METHODS
    /** Add a vector onto the current vector */
    public final void add (IVector v) {
	// v must have at least as many elements as this vector. Extra elements in v are ignored, and a
	// shorter v throws ArrayIndexOutOfBoundsException.
	if (data == null) return;
	for (int i=0; i<data.length; i++)
	    data[i] += v.data[i];
    }

    /** Return the sum of two vectors */
    public final static IVector add (IVector v1, IVector v2) {
	// The result has v1's length and v1 is left unchanged.
	IVector temp = new IVector(v1);
	temp.add(v2);
	return temp;
    }

    /** Return the cross product of 2 3-dim vectors.  */
    public final IVector cross(IVector v) {
	// Only the first three elements of each vector are read. Example: (1,0,0) x (0,1,0) = (0,0,1).
	IVector temp = new IVector(3);

	temp.data[0] = data[1]*v.data[2] - data[2]*v.data[1];
	temp.data[1] = data[2]*v.data[0] - data[0]*v.data[2];
	temp.data[2] = data[0]*v.data[1] - data[1]*v.data[0];

	return temp;
    }

    /** Static version of cross(IVector) */
    public final static IVector cross (IVector v1, IVector v2) {
	return v1.cross(v2);
	                                                
    }

    /** What is the dimension of this vector? */
    public final int dimension() {
	if (data == null) return 0;
	return data.length;
    }

    /** Dot product of this vector and v. */
    public final int dot (IVector v) {
	int sum = 0;

	if (data == null) return 0;
	for(int i=0; i<data.length; i++) {
	    // The products and the sum are ints and wrap silently on overflow.
	    sum += data[i] * v.data[i];
	}
	return sum;
    }

    /** Static version of dot(IVector) */
    public final static int dot (IVector v1, IVector v2) {
	return v1.dot(v2);
    }

    /** Return the vector obtained from the current vector by deleting
     *  the ith element.  NOTE that the function assumes that 0 <= i <
     *  data.length!  If that isn't true, a runtime exception will be thrown.
     */
    public IVector eliminate(int i) {
        // Example: data {4,5,6} with i=1 gives {4,6}. Eliminating from a one-element vector leaves
        // a zero-length array, not null.
        IVector v = new IVector();
        v.data = new int[data.length-1];
        System.arraycopy(data, 0, v.data, 0, i);
        // Note that src/destination loses a +1, in order to skip element i
        System.arraycopy(data, i+1, v.data, i, data.length-i-1);
        return v;
    }

    /** Look inside object to see if 'equal' */
    public boolean equals(Object o) {
	IVector v;
	    
	if (o == null) return false;
	// Classes must match exactly, so a subclass instance never equals a plain IVector.
	if (getClass() != o.getClass()) return false;

	v = (IVector) o;
	    
	// Going through length() makes null data equal to a zero-length array.
	if (length() != v.length()) return false;
	for(int i=0; i<length(); i++)
	    if (data[i] != v.data[i]) return false;
	return true;
    }

    /** Equal vectors hash alike (an empty vector's data may be null or of length 0) */
    public int hashCode() {
	// Arrays.hashCode gives 1 for an empty array and 0 for null, so both empty forms are mapped to
	// 0 to agree with equals.
	return length() == 0 ? 0 : java.util.Arrays.hashCode(data);
    }

    /** Returns the size or length of this vector. */
    public final int length() {
	return data == null ? 0 : data.length;
    }
	
    /** Load the vector from infile.  Lines starting with ';' are comments;
     * the first value is the dimension, followed by one int per line.
     */
    public final void load(BufferedReader infile) throws IOException {
	int i;
	int len;
	String line;
	    
	// Find the first non-commented line
	do {
	    line = infile.readLine();
	    if (line == null)
		throw new IOException("Couldn't find IVector in file");
	} while(line.indexOf(';') == 0);
			
	len = (data == null) ? 0 : data.length;
	i = StringUtil.atoi(line);	
	// An already-sized vector only accepts a file of the same dimension. An unsized one takes
	// whatever dimension the file gives.
	if ((len != 0) && (i != len)) //kludge
	    throw new IOException("Error in IVector length");
			
	// A dimension of 0 leaves data untouched, so a vector saved while empty reads back empty.
	if (i != 0)   // Don't try to load a vector of dimension 0
	    data = new int[i];
	for(int j=0; j<i; j++) {
	    // Find the next non-commented line
	    do {
		line = infile.readLine();
		if (line == null)
		    throw new IOException("Ran out of data reading IVector");
	    } while(line.indexOf(';') == 0);
	    data[j] = StringUtil.atoi(line);
	}
    }

    /** Load self from filename */
    public final void load(String fname) throws IOException {
	BufferedReader f = IO.openReader(fname);

	// The reader is closed even when load fails part way.
	try {
	    load(f);
	} finally {
	    f.close();
	}
    }

    /** Get the maximum value in the vector. */
    public final int max() {
	if (data == null) return 0;

	// The scan starts from the first element, so comparing index 0 again is harmless.
	int biggest = data[0];

	for(int i=0; i<data.length; i++) {
	    if (data[i] > biggest) {
		biggest = data[i];
	    }
	}
	return biggest;
    }

    /** Get the minimum value in the vector. */
    public final int min() {
	if (data == null) return 0;

	int smallest = data[0];

	for(int i=0; i<data.length; i++) {
	    if (data[i] < smallest) {
		smallest = data[i];
	    }
	}
	return smallest;
    }

    /** Multiply vector by a scalar */
    public final void multiply (int f) {
	if (data == null) return;
	for(int i=0; i<data.length; i++)
	    data[i] *= f;
    }

    /** Multiply vector by a scalar */
    public final static IVector multiply (int f, IVector v) {
	IVector temp = new IVector(v);
	temp.multiply(f);
	return temp;
    }

    /** Multiply vector by a scalar */
    public final static IVector multiply (IVector v, int f) {
	IVector temp = new IVector(v);
	temp.multiply(f);
	return temp;
    }

    /** Print each index and its value, one per line. */
    public void print(Printf outf) throws IOException {
	if (data == null) return;
	for (int i = 0, l = data.length; i < l; i++) {
	    outf.printf("%d ", i);
	    outf.printf("%5d\n", data[i]);
	}
    }

    /** Reverse the vector. */
    public final void reverse() {
	if (data == null) return;
	// Stops at the middle, so an odd length leaves its centre element in place. Example: {1,2,3}
	// becomes {3,2,1}.
	for (int i = 0, l = data.length; i < l/2; i++) {
	    int t = data[i];

	    data[i] = data[l - 1 - i];
	    data[l - 1 - i] = t;
	}
    }

    /** Return a reversed copy of v. */
    public final static IVector reverse (IVector v) {
	IVector w = new IVector(v);

	w.reverse();
	return w;
    }

    /** Save in a format that can be read back in. */
    public final void save(Printf outf) throws IOException {
	int len;

	len = data == null ? 0 : data.length;
	// This line starts with ';', so load skips it when the file is read back.
	outf.printf("; Saved vector:  first int is dimension.\n");
	outf.printf("%d\n", len);

	for(int i = 0; i<len; i++)
	    outf.printf("%d\n", data[i]);
    }

    /** Save to the named file. */
    public final void save(String outfile) throws IOException {
	PrintfStream outf = new PrintfStream(outfile);

	save(outf);
	outf.close();
    }

    /** Every element in the vector is set to have this value. */
    public final void setValue(int val) {
	if (data == null) return;
	for (int i=0; i<data.length; i++)
	    data[i] = val;
    }

    /** Set the value of the ith element of this vector to val.  No bounds checking! */
    public final void setValueAt(int index, int val) {
	data[index] = val;
    }
        
    /** Returns a list of indices (as an IVector, oddly enough) which would put the vector into
        sorted order.  Algorithm may not be optimal.  Doesn't change IVector. */
    public IVector sort() {
	int len;
	IVector order;

	// A null vector gives null, not an empty order.
	if (data == null) return null;

	len = data.length;

	order = new IVector(len);
	for(int i=0; i<len; i++)
	    order.data[i] = i;

	if (len == 1) return order;

	boolean clean = false;		

	while(!clean) {
	    clean = true;
	    // Passes repeat until one makes no swap. Only strict '>' swaps, so equal values keep their
	    // original index order. Example: data {30,10,20} gives order {1,2,0}.
	    for (int i = 0; i < len - 1; i++)
		if (data[order.data[i]] > data[order.data[i+1]]) {
		    clean = false;
		    int t = order.data[i+1];

		    order.data[i+1] = order.data[i];
		    order.data[i] = t;
		}
	}
	return order;
    }

    /** Subtract a vector from this vector. */
    public final void subtract (IVector v) {
	if (data == null) return;
	for(int i=0; i<data.length; i++)
	    data[i] -= v.data[i];
    }

    /** Return the difference of two vectors. */
    public final static IVector subtract (IVector v1, IVector v2) {
	IVector temp = new IVector(v1);
	temp.subtract(v2);
	return temp;
    }

    /** Retrieve the value of the ith element of this vector.  Assumes index is legal.
     */
    public final int valueAt(int i) {
	return data[i];
    }
}
