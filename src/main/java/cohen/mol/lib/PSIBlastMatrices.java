package cohen.mol.lib;

import cohen.IO;
import cohen.io.Printf;
import cohen.math.DMatrix;
import cohen.math.DVector;
import cohen.math.IMatrix;
import cohen.mol.Protein;
import cohen.mol.Residue;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * This object contains all of the information used in PSI_Blast.
 */
public class PSIBlastMatrices {

    /**
     * If this is set before loadFreqs, the file is checked against it; otherwise loadFreqs takes
     * the sequence from the file.
     */
    private String querySequence;
    // Position-frequency matrices
    public DMatrix posFreqs;

    // Position with final optimizations...
    public IMatrix posMatrix;
    // some prior parameters...
    private static final double lambda = 0.3176;
    /**
     * Stored for an amino acid with zero observed frequency at a position, and for the 'z' code.
     */
    private static final int BLAST_SCORE_MIN = -32768;
    private static final int BLAST_SCORE_MAX =  32767 + 1;
    /**
     * Log-odds are truncated to thousandths, then to a whole score: 2.9876 becomes 2987, then
     * 2.987, then 2. -1.5 becomes -1, since casts truncate toward zero.
     */
    private static final double POSIT_SCALE_FACTOR = 1000.0;

    public PSIBlastMatrices() {
    }

    /**
     * Make a PSIBlastMatrices with an initial query sequence.
     */
    public PSIBlastMatrices(String seq) {
        this.setQuery(seq);
    }

    /**
     * Make a PSIBlastMatrices with an initial query sequence.
     */
    public PSIBlastMatrices(Protein p) {
        this.setQuery(p);
    }

    /**
     * Set the query sequence, which is necessary for loadFreqs to work
     * properly.
     */
    public void setQuery(String seq) {
        querySequence = new String(seq);
    }

    /**
     * Set the query sequence, which is necessary for loadFreqs to work
     * properly.
     */
    public void setQuery(Protein p) {
        // The length of sequenceValidNonGap() must match the length stored in any checkpoint
        // loaded later.
        querySequence = p.sequenceValidNonGap();
    }

    /**
     * Is the object Initialized yet?  The answer should be yes if
     * loadCheckpoint has been successfully completed.
     */
    public boolean isInitialized() {
        // Also true after load or stringToScores, which set posMatrix without posFreqs.
        if (posMatrix == null) {
            return false;
        }
        return true;
    }

    /**
     * Actually load part of the checkpoint file.
     */
    public void loadFreqs(DataInputStream in) throws IOException {
        // Checkpoint layout, read with DataInputStream (big-endian): an int length n, then n
        // one-byte residue characters, then n rows of 20 doubles.
        int n = in.readInt();

        if (querySequence != null &&
            querySequence.length() != n) {
            throw new IOException("Query length (" +
                String.valueOf(querySequence.length()) +
                ") doesn't match length stored in file (" +
                String.valueOf(n) + ").");
        }

        char[] fileSequence = new char[n];
        for (int i = 0; i < n; i++) {
            fileSequence[i] = (char) in.readByte();
        }

        if (querySequence == null) {
            querySequence = new String(fileSequence);
        } else {
            String temp = new String(fileSequence);

            // An 'X' in the file matches any query character; any other difference is an error.
            // The query itself is kept unchanged.
            if (querySequence.compareTo(temp) != 0) {
                // double-check vs. X in file
                for (int i = 0; i < n; i++) {
                    if (fileSequence[i] == 'X') {
                        continue;
                    }
                    if (querySequence.charAt(i) != fileSequence[i]) {
                        throw new IOException("Orignal query '" +
                            querySequence + "' differs from file:  '" +
                            temp + "'!");
                    }
                }
            }
        }

        // posFreqs is replaced only after the sequence checks pass, so a mismatch leaves earlier
        // frequencies in place.
        posFreqs = new DMatrix(n, 20);
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < 20; j++) {
                posFreqs.data[i][j] = in.readDouble();
            }
        }
    }

    /**
     * Print the relevant sequence frequencies, as a matrix.
     */
    public void printFreqs(Printf out) throws IOException {
        // Requires posFreqs with a row for each query position; returns without output if no query
        // is set.
        if (querySequence == null) {
            return;
        }

        double rowSum;

        out.printf("     ");
        for (int i = 0; i < 20; i++) {
            // Residue numbers are 1-based, so column i holds residue i+1.
            out.printf("    %c", Residue.num2Res(i + 1));
        }
        out.printf("\n");

        for (int i = 0; i < querySequence.length(); i++) {
            out.printf("%3d ", i + 1);
            out.printf("%c", querySequence.charAt(i));

            rowSum = 0.0;
            for (int j = 0; j < 20; j++) {
                out.printf(" %3.2f", posFreqs.data[i][j]);
                rowSum += posFreqs.data[i][j];
            }
            // The row total is printed as a check on each position's frequencies.
            out.printf(" %5.4f", rowSum);
            out.printf("\n");
        }
    }

    /**
     * Print the relevant sequence scores, as a matrix.
     */
    public void printScores(Printf out) throws IOException {
        if (querySequence == null) {
            return;
        }

        out.printf("     ");
        for (int i = 0; i < 20; i++) {
            out.printf("  %c", Residue.num2Res(i + 1));
        }
        out.printf("\n");

        for (int i = 0; i < querySequence.length(); i++) {
            out.printf("%3d ", i + 1);
            out.printf("%c", querySequence.charAt(i));

            for (int j = 0; j < 20; j++) {
                out.printf(" %2d", posMatrix.data[i][j]);
            }
            out.printf("\n");
        }
    }

    /**
     * Needs querySequence and posFreqs with at least as many rows as the query. Each score is
     * log(freq / background) / lambda, truncated to an int.
     */
    public void makeScoreMatrix() {
        int i;
        int j;
        int M = querySequence.length();
        double temp;
        int itemp;
        IMatrix blosum62;
        DVector standardProb;

        blosum62 = BlastConstants.blosum62();
        standardProb = BlastConstants.standardProb();

        posMatrix = new IMatrix(M, 20);

        for (i = 0; i < M; i++) {
            // rows with no observed frequencies fall back to BLOSUM62
            boolean sameMatrix = true;
            for (j = 0; j < 20; j++) {
                temp = posFreqs.data[i][j] / standardProb.data[j];
                // A zero ratio has no logarithm, so the minimum score stands in.
                if (temp == 0.0) {
                    posMatrix.data[i][j] = BLAST_SCORE_MIN;
                } else {
                    double logTemp = Math.log(temp) / lambda;

                    sameMatrix = false;

                    itemp = (int)(POSIT_SCALE_FACTOR * logTemp);
                    posMatrix.data[i][j] = (int) (itemp /
                                                            POSIT_SCALE_FACTOR);
                }
            }
            // All 20 frequencies were zero, so the BLOSUM62 row of the query residue is used;
            // res2Num is 1-based.
            if (sameMatrix) {
                int qres = Residue.res2Num(
                    querySequence.charAt(i)) - 1;

                for (j = 0; j < 20; j++) {
                    posMatrix.data[i][j] = blosum62.data[qres][j];
                }
            }
        }
    }

    /**
     * Read in a checkpoint file which has been opened eslewhere.
     */
    public void loadCheckpoint(DataInputStream in) throws IOException {
        // Order matters: makeScoreMatrix reads the posFreqs and query set by loadFreqs. The stream
        // is left open for the caller.
        this.loadFreqs(in);
        this.makeScoreMatrix();
    }

    /**
     * Read in a checkpoint file.  Store the results in the private field.
     */
    public void loadCheckpoint(String filename) throws IOException {
        DataInputStream in;
        in = new DataInputStream(IO.openStream(filename));

        try {
            this.loadCheckpoint(in);
        } finally {
            in.close();
        }
    }

    /**
     * Load in the object directly from a file.
     *
     * Typical use includes optimizing pairwise sequence alignments, then
     * rebuilding the objects later.
     */
    public void load(String filename) throws IOException {
        // Replaces only posMatrix; the query and posFreqs keep whatever they held.
        posMatrix = new IMatrix();
        posMatrix.load(filename);
    }

    /**
     * Load in the object directly from an input reader.
     *
     * Typical use includes optimizing pairwise sequence alignments, then
     * rebuilding the objects later.
     */
    public void load(BufferedReader in) throws IOException {
        posMatrix = new IMatrix();
        posMatrix.load(in);
    }

    /**
     * Save the object directly to a file.  This is useful for computing
     * a Blast matrix once, and reloading it later repeatedly.
     */
    public void save(String filename) throws IOException {
        // Only posMatrix is written; the query and frequencies are not saved.
        if (posMatrix == null) {
            throw new IllegalArgumentException(
                "Scoring matrix saved before being computed.");
        }
        posMatrix.save(filename);
    }

    /**
     * Save the object directly to an existing printing handle.
     *
     * This is useful if two blasts are being stored in a single file.
     */
    public void save(Printf out) throws IOException {
        if (posMatrix == null) {
            throw new IllegalArgumentException(
                "Scoring matrix saved before being computed.");
        }
        posMatrix.save(out);
    }

    /**
     * Decode a string of encoded scores, one character per BLAST residue
     * code for each query position, into the scoring matrix.
     */
    public void stringToScores(String sc) {
        // Needs the query set and at least 26 characters of sc for each query position.
        int M = querySequence.length();
        int offset;

        posMatrix = new IMatrix(M, 20);

        offset = 0;
        for (int i = 0; i < M; i++) {
            for (int j = 0; j < 26; j++) {
                char code = sc.charAt(offset);
                char token = BlastConstants.num2ResBLAST(j);

                // Advanced before the skip, so ignored codes still consume their character.
                offset++;

                // Codes with no column among the 20 residues are skipped.
                if (token == '-' ||
                    token == 'B' ||
                    token == 'Z' ||
                    !Residue.isRes(token)) {
                    continue;
                }
                int k = Residue.res2Num(token) - 1;
                if (code == 'z') {
                    posMatrix.data[i][k] = BLAST_SCORE_MIN;
                } else if (code == 'Z') {
                    posMatrix.data[i][k] = BLAST_SCORE_MAX;
                } else if (Character.isUpperCase(code)) {
                    // Upper case encodes negatives: 'A' (65) gives -1 and 'C' gives -3.
                    posMatrix.data[i][k] = 64 - code;
                } else if (Character.isDigit(code)) {
                    // Digits give 0 to 9.
                    posMatrix.data[i][k] = code - '0';
                } else if (Character.isUpperCase(code)) {
                    throw new IllegalArgumentException(
                        "Couldn't decode character string.");
                } else {
                    // Lower case continues upward from 'a' = 10, so 'f' gives 15.
                    posMatrix.data[i][k] = code - 'W';
                }

            }
        }
    }
}
