/*
 * Stores a two-dimensional grid of ints as data[i][j], where cols() counts the first index and
 * rows() the second, taken from data[0], so every inner array is assumed to have that length. A
 * null array is the empty matrix: constructors given a zero dimension store null, and most methods
 * then return early or report 0. Arithmetic works in place; each static form copies its first
 * matrix through the copy constructor and then applies the in-place method. Matrices persist as
 * commented text or as binary opened by a 0x00 marker byte, and load(String) picks between the two
 * by peeking at the first byte.
 */
package cohen.math;

import cohen.IO;
import cohen.io.Printf;
import cohen.io.PrintfStream;
import cohen.util.StringUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class IMatrix {
    public int[][] data;

    public IMatrix() {
        this(0, 0);
    }

    public IMatrix(int xdim, int ydim) {
        if (xdim == 0 || ydim == 0)
            data = null;
        else
            data = new int[xdim][ydim];
    }

    public IMatrix(IMatrix orig) {
        this(orig.data);
    }

    /**
     * Copies element by element into new arrays sized from array[0], so the copy shares no storage
     * with the source.
     */
    public IMatrix(int[][] array) {
        int i, j;

        if (array != null) {
            data = new int[array.length][array[0].length];
            for (i = 0; i < array.length; i++) {
                for (j = 0; j < array[0].length; j++)
                    this.data[i][j] = array[i][j];
            }
        }
    }

    /**
     * Adds element by element in place over this matrix's dimensions, so that must be at least as
     * large; null data is a no-op.
     */
    public final void add(IMatrix that) {
        int i, j;

        if (data == null)
            return;

        for (i = 0; i < data.length; i++) {
            for (j = 0; j < data[0].length; j++)
                data[i][j] += that.data[i][j];
        }
    }

    public static final IMatrix add(IMatrix mat1, IMatrix mat2) {
        IMatrix tmp;
        
        tmp = new IMatrix( mat1 );
        tmp.add( mat2 );

        return tmp;
    }

    public final int cols() {
        if (data == null)
            return 0;
        
        return data.length;
    }

    /**
     * Matrices are equal when both dimensions and every element match; two empty matrices are
     * equal.
     */
    public boolean equals(Object obj) {
        IMatrix that;
        int i, j;

        if (obj == null)
            return false;

        if (this.getClass() != obj.getClass())
            return false;

        that = (IMatrix)obj;

        if (this.cols() != that.cols())
            return false;

        if (this.rows() != that.rows())
            return false;

        for (i = 0; i < this.cols(); i++) {
            for (j = 0; j < this.rows(); j++) {
                if (this.data[i][j] != that.data[i][j])
                    return false;
            }
        }

        return true;
    }

    /**
     * Hashes the same element contents that equals compares, so equal matrices give equal hashes.
     */
    public int hashCode() {
        return java.util.Arrays.deepHashCode(data);
    }

    /**
     * True for null data or when every element is zero, not only when the matrix has no storage.
     */
    public final boolean isEmpty() {
        int i, j;

        if (data == null)
            return true;

        for (i = 0; i < data.length; i++) {
            for (j = 0; j < data[0].length; j++) {
                if (data[i][j] != 0)
                    return false;
            }
        }

        return true;
    }

    /**
     * Text form: lines starting with ';' are skipped, the next two lines give cols then rows, and
     * each later line one value, with the second index running fastest. An existing non-empty
     * matrix must match both dimensions or IOException is thrown.
     */
    public final void load(BufferedReader in) throws IOException {
        int i, j;
        int origCols, origRows;
        int cols;
        int rows;
        String line;

        do {
            if ((line = in.readLine()) == null)
                throw new IOException("Couldn't find IMatrix in file");
        } while (line.indexOf(';') == 0);

        if (data == null) {
            origCols = 0;
            origRows = 0;
        } else {
            origCols = data.length;
            origRows = data[0].length;
        }

        cols = StringUtil.atoi(line);

        do {
            if ((line = in.readLine()) == null)
                throw new IOException("Ran out of data reading IMatrix");
        } while (line.indexOf(';') == 0);

        rows = StringUtil.atoi(line);

        if (origCols != 0 && cols != origCols)
            throw new IOException("Error in IMatrix cols");

        if (origRows != 0 && rows != origRows)
            throw new IOException("Error in IMatrix rows");

        // Only a matrix with both dimensions non-zero is reallocated; otherwise the current array
        // is kept.
        if (cols != 0 && rows != 0)
            data = new int[cols][rows];

        for (i = 0; i < cols; i++) {
            for (j = 0; j < rows; j++) {
                do {
                    if ((line = in.readLine()) == null)
                        throw new IOException("Ran out of data reading IMatrix");
                } while (line.indexOf(';') == 0);

                data[i][j] = StringUtil.atoi(line);
            }
        }
    }

    /**
     * Binary form from saveBinary: a marker byte that must be 0x00, then cols, rows and each value
     * as four-byte ints in DataInput order.
     */
    public final void load(DataInputStream tin) throws IOException {
        int i, j;
        int origCols, origRows;
        int cols;
        int rows;
        byte bType;

        bType = tin.readByte();

        if (bType != 0x00)
            throw new IOException("IMatrix::load - file is not in correct binary format");

        if (data == null) {
            origCols = 0;
            origRows = 0;
        } else {
            origCols = data.length;
            origRows = data[0].length;
        }

        cols = tin.readInt();
        rows = tin.readInt();

        if (origCols != 0 && cols != origCols)
            throw new IOException("Error in IMatrix cols");

        if (origRows != 0 && rows != origRows)
            throw new IOException("Error in IMatrix rows");

        if (cols != 0 && rows != 0)
            data = new int[cols][rows];

        for (i = 0; i < cols; i++) {
            for (j = 0; j < rows; j++) {
                data[i][j] = tin.readInt();
            }
        }
    }

    /**
     * Marks the stream, reads one byte and resets, so the chosen loader still sees that byte. A
     * 0x00 byte selects binary; text files from save start with ';' and go to the text loader. The
     * stream is closed in finally.
     */
    public final void load(String file) throws IOException {
        BufferedInputStream tin;
        DataInputStream in;
        BufferedReader btin;
        int c;

        tin = IO.openStream(file);
        try {
            tin.mark(1);
            c = tin.read();
            tin.reset();
            if (c == 0x00) {
                in = new DataInputStream(tin);
                load( in );
            } else {
                btin = new BufferedReader( new InputStreamReader(tin) );
                load( btin );
            }
        } finally {
            tin.close();
        }
    }

    /**
     * Returns 0 for null data, since an int has no NaN; otherwise scans every element.
     */
    public final int max() {
        int i, j, max;

        if (data == null)
            return 0;

        max = data[0][0];
        for (i = 0; i < data.length; i++) {
            for (j = 0; j < data[0].length; j++) {
                if (data[i][j] > max)
                    max = data[i][j];
            }
        }

        return max;
    }

    public final int min() {
        int i, j, min;

        if (data == null)
            return 0;

        min = data[0][0];
        for (i = 0; i < data.length; i++) {
            for (j = 0; j < data[0].length; j++) {
                if (data[i][j] < min)
                    min = data[i][j];
            }
        }

        return min;
    }

    public final void multiply(int i) {
        int j, k;

        if (data == null)
            return;

        for (j = 0; j < data.length; j++) {
            for (k = 0; k < data[0].length; k++)
                data[j][k] *= i;
        }
    }

    public static final IMatrix multiply(int i, IMatrix mat) {
        IMatrix tmp;
        
        tmp = new IMatrix( mat );
        tmp.multiply( i );

        return tmp;
    }

    public static final IMatrix multiply(IMatrix mat, int i) {
        IMatrix tmp;
        
        tmp = new IMatrix( mat );
        tmp.multiply( i );

        return tmp;
    }

    /**
     * Prints one line per second index, with the first index running across the line, each value
     * five characters wide.
     */
    public void print(Printf out) throws IOException {
        int i, j;
        int x, y;

        if (data == null)
            return;

        x = data.length;
        y = data[0].length;

        for (i = 0; i < y; i++) {
            for (j = 0; j < x; j++)
                out.printf(" %5d", data[j][i]);

            out.printf("\n");
        }
    }

    public final int rows() {
        if (data == null)
            return 0;

        return (data[0].length);
    }

    /**
     * Writes the comment line, cols, rows and then the values with the second index fastest, the
     * order the text load reads; null data is saved as 0 by 0.
     */
    public final void save(Printf out) throws IOException {
        int i, j;
        int cols;
        int rows;

        if (data == null) {
            cols = 0;
            rows = 0;
        } else {
            cols = data.length;
            rows = data[0].length;
        }

        out.printf("; Saved matrix:  first several ints are dimensions.\n");
        out.printf("%d\n", cols);
        out.printf("%d\n", rows);

        for (i = 0; i < cols; i++) {
            for (j = 0; j < rows; j++)
                out.printf("%d\n", data[i][j]);
        }
    }

    public final void save(String file) throws IOException {
        PrintfStream out;

        out = new PrintfStream(file);
        save( out );
        out.close();
    }

    /**
     * Writes the 0x00 marker first, which is what load(String) checks to choose the binary reader.
     */
    public final void saveBinary(DataOutputStream out) throws IOException {
        int i, j;
        int cols;
        int rows;

        out.writeByte(0x00);

        if (data == null) {
            cols = 0;
            rows = 0;
        } else {
            cols = data.length;
            rows = data[0].length;
        }

        out.writeInt(cols);
        out.writeInt(rows);

        for (i = 0; i < cols; i++) {
            for (j = 0; j < rows; j++)
                out.writeInt(data[i][j]);
        }
    }

    /**
     * Wraps the file stream in a buffer and closes it after writing, which also flushes the
     * buffer.
     */
    public final void saveBinary(String file) throws IOException {
        DataOutputStream out;

        out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
        saveBinary( out );
        out.close();
    }

    public final void setValue(int value) {
        int i, j;

        if (data == null)
            return;

        for (i = 0; i < data.length; i++) {
            for (j = 0; j < data[0].length; j++)
                data[i][j] = value;
        }
    }

    public final void setValueAt(int i, int j, int value) {
        data[i][j] = value;
    }

    /**
     * Subtracts element by element in place over this matrix's dimensions; null data is a no-op.
     */
    public final void subtract(IMatrix that) {
        int i, j;

        if (data == null)
            return;

        for (i = 0; i < data.length; i++) {
            for (j = 0; j < data[0].length; j++)
                data[i][j] -= that.data[i][j];
        }
    }

    public static final IMatrix subtract(IMatrix matrix1, IMatrix matrix2) {
        IMatrix tmp;

        tmp = new IMatrix( matrix1 );
        tmp.subtract( matrix2 );

        return tmp;
    }

    public final int valueAt(int i, int j) {
        return data[i][j];
    }
}
