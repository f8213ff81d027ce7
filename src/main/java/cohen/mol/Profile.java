/*
 * Holds a multiple alignment on top of a protein chain: the profile keeps a name, a base-10 log
 * BLAST E value and a BLAST bit score per aligned sequence in three parallel arrays, while each
 * ProfRes monomer keeps one aligned character per sequence in its seq array. Readers for HSSP,
 * MSF, Clustal, BLAST text and YAPF records fill both levels, then compute consensus key residues,
 * frequencies and conservation weights. Writers emit MSF, Clustal, TDP, prof and YAPF text.
 * allocSeqs and removeSeq keep the profile arrays and every residue's seq array the same length.
 * Property flags 1024 and 512 mark frequencies and conservation weights as present, which decides
 * what YAPF output contains and what recognizeAndRead recomputes.
 */
package cohen.mol;

import cohen.io.Printf;
import cohen.io.PrintfStream;
import cohen.local.VarTom;
import cohen.math.DMatrix;
import cohen.mol.lib.Blast;
import cohen.mol.lib.DayhoffMatrices;
import cohen.net.BlastNCBI;
import cohen.util.DLinkedList;
import cohen.util.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class Profile extends Protein {

  // Things added to protein in order to make profile
  public String seqName[]; // seq[] is in units of monomer
  /**
   * Slots added by allocSeqs start as NaN, and writeYAPFInfo skips NaN entries, so an unscored
   * sequence produces no BLAST_LOG10_E record.
   */
  public double blastLog10E[]; // base 10 logarithm of blast E value
  /**
   * A zero entry counts as "no score": writeYAPFInfo writes only non-zero bit scores.
   */
  public int blastBits[]; // blast Score, in bits

  /**
   * The count is taken from seqName alone, so after clearSeqs nulls seqName it reads zero even
   * though the score arrays are still allocated.
   */
  public int sequences() {
    if(seqName == null)
      return 0;
    else
      return seqName.length;
  }

  /** -1 on failure to find seq. */
  public int findSeqByName(String n) {
    // Linear scan that returns the lowest matching index, so among duplicate names the first one
    // wins; ensureUniqueNames relies on this to spot later duplicates. A null argument matches the
    // first null name.
    for(int i=0; i<sequences(); i++) {
      if((n == null) && (seqName[i] == null))
        return i;
      if((n != null) && (seqName[i] != null) && (n.compareTo(seqName[i]) == 0))
        return i;
    }
    return -1;
  }

  public String getSeqName(int seq) {
    // no bounds checking!
    return seqName[seq];
  }

  /**
   * new String(newSeqName) throws NullPointerException for a null argument, so a name cannot be
   * cleared through this method.
   */
  public void setSeqName(int seq, String newSeqName) {
    // no bounds checking!
    seqName[seq] = new String(newSeqName);
  }

  public Profile() {
    super();

    // everything id zero, null
  }

  public Profile(Protein p) {
    super(p);

    // new object with correct number of monomers, names, numbered.
  }

  /**
   * Names and scores are copied index by index, and a null name stays null. The per-residue seq
   * columns come only through the Protein copy constructor.
   */
  public Profile(Profile source) {
    super(source);

    int seqs = source.sequences();

    // With no sequences the arrays are left null, so sequences() on the copy is also zero.
    if(seqs != 0) {
      seqName = new String[seqs];
      blastLog10E = new double[seqs];
      blastBits = new int[seqs];

      for(int i=0; i<seqs; i++) {
        if(source.seqName[i] != null) {
          seqName[i] = new String(source.seqName[i]);
        }
        blastLog10E[i] = source.blastLog10E[i];
        blastBits[i] = source.blastBits[i];
      }
    }
  }

  public Polymer copy() {
    return new Profile(this);
  }

  /**
   * Protein 0 supplies the residue backbone and key types. Protein i then fills column i, position
   * by position, up to the shorter of the two lengths. Positions beyond a shorter protein keep
   * whatever allocSeqs left there.
   */
  public Profile(ProteinSet s) {
    this(s.protein(0)); // blank copy, with names and residues.
    // The backbone residues were created while sequences() was zero, so they have no seq slots
    // yet; allocSeqs grows the profile arrays and then every residue's column array.
    allocSeqs(s.n()); // allocate space for seqs in profile

    for(int i=0; i<s.n(); i++) {
      if(s.protein(i).name != null)
        seqName[i] = new String(s.protein(i).name);

      for(int r=0; (r<residues()) && (r<s.protein(i).residues()); r++)
        ((ProfRes) AA(r)).seq[i] = s.protein(i).AA(r).type;
    }

    // findConsensus already runs findFrequencies before it sets the key types; the calls after it
    // run again on the updated profile.
    findConsensus();
    findFrequencies();
    findConservationWeights();
  }

  /**
   * Each new residue is sized to the current sequence count so it lines up with the columns
   * already held by its neighbours. The same holds for the other two overloads below.
   */
  public Monomer newMonomer() {
    ProfRes newprof = new ProfRes();

    // Create space for sequences.

    newprof.allocSeqs(sequences());

    // done!
    return newprof;
  }

  public Monomer newMonomer(char t) {
    ProfRes newprof = new ProfRes(t);

    // Create space for sequences.

    newprof.allocSeqs(sequences());

    // done!
    return newprof;
  }

  public Monomer newMonomer(String n) {
    ProfRes newprof = new ProfRes(n);

    // Create space for sequences.

    newprof.allocSeqs(sequences());

    // done!
    return newprof;
  }

  /**
   * Only names and score arrays are copied, not monomers; if the original has no names, this
   * profile's fields are left untouched.
   */
  protected void splitCopy(Profile original) {
    // Always compatible.

    // Copy new names and BLAST scores.

    if(original.seqName != null) {
      int seqs = original.seqName.length;

      seqName = new String[seqs];
      blastLog10E = original.blastLog10E.clone();
      blastBits = original.blastBits.clone();

      for(int s=0; s<seqs; s++)
        if(original.seqName[s] != null)
          seqName[s] = new String(original.seqName[s]);
    }
  }

  /**
   * The result has the same names and scores but no monomer list; choose attaches one afterwards.
   */
  protected Polymer splitCopy() {
    Profile profcopy = new Profile();

    profcopy.splitCopy(this);

    return profcopy;
  }

  /**
   * Only seqName is nulled here. The stale score arrays are harmless because the next allocSeqs
   * copies just sequences() entries, which is then zero, and replaces them.
   */
  public void clearSeqs() {
    if(sequences() == 0)
      return;

    seqName = null;

    for(ProfRes res=(ProfRes) firstRes(); res!=null; res=(ProfRes) res.next)
      res.clearSeqs();
  }

  public void allocSeqsRes() {
    // Allocate space for sequence array in every Monomer

    int seqs = sequences();

    for(ProfRes res=(ProfRes) firstRes(); res!=null; res=(ProfRes) res.next)
      res.allocSeqs(seqs);
  }

  /**
   * Grows the storage and never shrinks it. Example: with 3 sequences, allocSeqs(5) copies entries
   * 0 to 2, gives entries 3 and 4 a null name, a NaN E value and 0 bits, and then widens every
   * residue's seq array to 5. A request for the current size or less returns at once.
   */
  public void allocSeqs(int seqs) {
    // Allocate (or reallocate) space for seqs in array.
    // allocate space for additional seqs, maintaining old ones.

    if(seqs <= sequences())
      return;

    if(seqs == sequences())
      return;

    // Allocate things to hold data

    String newseqName[] = new String[seqs];
    double newBlastE[] = new double[seqs];
    int newBlastBits[] = new int[seqs];

    // Copy old data to new array

    for(int i=0; (i<sequences()) && (i<seqs); i++) {
      newseqName[i] = seqName[i];
      newBlastE[i] = blastLog10E[i];
      newBlastBits[i] = blastBits[i];
    }

    // NaN marks "no E value" so that YAPF output can leave these slots out.
    for(int i=sequences(); i<seqs; i++)
      newBlastE[i] = Double.NaN;

    // Set new data pointers

    seqName = newseqName;
    blastLog10E = newBlastE;
    blastBits = newBlastBits;

    // Must come after the fields are replaced, because allocSeqsRes reads the new size through
    // sequences().
    allocSeqsRes();
  }

  /**
   * Appends one empty column at index sequences(); a null name leaves that slot null.
   */
  public final void addSeq(String n) {
    int seq = sequences();

    allocSeqs(seq + 1);

    if(n != null)
      seqName[seq] = new String(n);
  }

  /**
   * The index is taken before addSeq raises the count. The new column is the profile's own key
   * residues, named after the profile.
   */
  public final void addKeySeq() {
    int seq = sequences();

    addSeq(name);

    for(ProfRes res=(ProfRes) firstRes(); res!=null; res=(ProfRes) res.next)
      res.seq[seq] = res.type;
  }

  /**
   * Appends the source's columns after the existing ones with no alignment step, position by
   * position. Example: this profile has 2 sequences and the source has 3, so new indexes 2, 3 and
   * 4 take the source's 0, 1 and 2, together with their names and scores.
   */
  public final void addSeqsDirectlyFrom(Profile source) {
    if((source == null) || (source.nMonomers() != nMonomers()))
      throw new IllegalArgumentException("can't copy seqs from different length profile");

    int seqs = sequences();
    int addSeqs = source.sequences();

    allocSeqs(seqs + addSeqs);

    for(int i=seqs; i<seqs+addSeqs; i++) {
      if(source.seqName[i-seqs] == null)
        seqName[i] = null;
      else
        seqName[i] = new String(source.seqName[i-seqs]);

      blastLog10E[i] = source.blastLog10E[i-seqs];
      blastBits[i] = source.blastBits[i-seqs];
    }

    ProfRes res, sourceres;

    // Walks both residue lists in lockstep; the equal monomer count checked at the top is what
    // keeps sourceres from running out first.
    for(res =(ProfRes) firstRes(),
        sourceres =(ProfRes) source.firstRes();
        res != null;
        res=(ProfRes) res.next,
        sourceres =(ProfRes) sourceres.next
      )
      for(int i=seqs; i<seqs+addSeqs; i++)
        res.seq[i] = sourceres.seq[i-seqs];
  }

  /**
   * Replaces rather than appends: the columns are cleared first, so the source's sequences start
   * at index 0.
   */
  public final void copySeqsDirectlyFrom(Profile source) {
    clearSeqs();
    addSeqsDirectlyFrom(source);
  }

  /**
   * quickAlign runs on the source before the direct add, and addSeqsDirectlyFrom then throws if
   * the monomer counts still differ. stripGaps afterwards runs on both this profile and the
   * source.
   */
  public final void addSeqsFrom(Profile source) {
    // Add in all sequences that are in source
    // may allocate these sequences

    if(source == null)
      return;

    quickAlign(source);

    // Add seqs in source, to left and right.
    addSeqsDirectlyFrom(source);

    stripGaps();
    source.stripGaps();
  }

  public final void copySeqsFrom(Profile source) {
    if(source == null)
      return;

    clearSeqs();
    addSeqsFrom(source);
  }

  /**
   * Builds the aligned row for one sequence by reading column seq from every residue in order, gap
   * characters included. Returns null when seq is not below sequences().
   */
  public final String sequence(int seq) {
    if(seq >= sequences())
      return null;

    int reslen = residues();

    char[] chars = new char[reslen];

    for(int r=0; r<reslen; r++)
      chars[r] = ((ProfRes) AA(r)).seq[seq];

    return new String(chars);
  }

  /**
   * s must hold at least residues() characters; otherwise charAt throws
   * StringIndexOutOfBoundsException.
   */
  public final void setSequence(int seq, String s) {
    int reslen = residues();

    for(int r=0; r<reslen; r++)
      ((ProfRes) AA(r)).seq[seq] = s.charAt(r);
  }

  /**
   * Rebuilds the three arrays one shorter, skipping index seq. Example: with 4 sequences, removing
   * 1 gives new[0]=old[0], new[1]=old[2], new[2]=old[3]. Each residue then drops the same column.
   */
  public final void removeSeq(int seq) {
    int seqs = sequences();

    if(seq >= seqs)
      return;

    // Leaves seqName null instead of zero-length arrays, matching the "no sequences" state the
    // other methods test for.
    if(seqs == 1) { // Removing last seq leaves none!
      clearSeqs();
      return;
    }

    String newseqName[] = new String[seqs - 1];
    double newBlastE[] = new double[seqs - 1];
    int newBlastBits[] = new int[seqs - 1];

    int s = 0;

    for(; s<seq; s++) {
      newseqName[s] = seqName[s];
      newBlastE[s] = blastLog10E[s];
      newBlastBits[s] = blastBits[s];
    }

    for(; s<seqs-1; s++) {
      newseqName[s] = seqName[s+1];
      newBlastE[s] = blastLog10E[s+1];
      newBlastBits[s] = blastBits[s+1];
    }

    seqName = newseqName;
    blastLog10E = newBlastE;
    blastBits = newBlastBits;

    for(ProfRes res=(ProfRes) firstRes(); res!=null; res=(ProfRes) res.next)
      res.removeSeq(seq);
  }

  /**
   * Compares whole aligned rows, gaps included, and keeps the earlier of two identical rows.
   * Example with rows A, B, A, A: at i=0, j=2 matches and is removed, and j-- with seqs-- re-tests
   * index 2, which now holds the last A, so it is removed too, leaving A, B.
   */
  public final void removeRedundantSequences() {
    int seqs = sequences();

    if(seqs < 2)
      return;

    for(int i=0; i<seqs-1; i++) {
      String iseq = sequence(i);
      int j = i + 1;

      while(j < seqs) {
        if(iseq.compareTo(sequence(j)) == 0) {
          removeSeq(j);
          j--;
          seqs--;
        }
        j++;
      }
    }
  }

  /**
   * Each residue computes its own counts. The profile is flagged 1024 only when there is more than
   * one sequence to count over.
   */
  public final void findFrequencies() {
    for(ProfRes res=(ProfRes) firstRes(); res!=null; res=(ProfRes) res.next)
      res.findFrequencies();

    if(sequences() > 1)
      setProperty(1024);
  }

  public final void findNonZeroFrequencies() {
    for(ProfRes res=(ProfRes) firstRes(); res!=null; res=(ProfRes) res.next)
      res.findNonZeroFrequencies();
  }

  /**
   * Frequencies are refreshed first, so each residue's frequencies2Consensus call works from
   * current counts.
   */
  public final void findConsensus() {
    findFrequencies();

    for(ProfRes res=(ProfRes) firstRes(); res!=null; res=(ProfRes) res.next) {
      res.frequencies2Consensus();
    }
  }

  /**
   * Identity is the number of positions where both rows hold the same non-gap character, divided
   * by an aligned length. That length first counts every position where at least one row is not a
   * gap ('.' or '-').
   */
  private double seqPctID(int m, int n) {
    double score = 0.0;
    int len = 0;

    for(int r=0; r<residues(); r++) {
      ProfRes res = (ProfRes) AA(r);

      if(res.seq[m] == res.seq[n])
        if((res.seq[m] != '.') && (res.seq[m] != '-'))
          score += 1.0;

      if((res.seq[m] == '.') || (res.seq[m] == '-'))
        if((res.seq[n] == '.') || (res.seq[n] == '-'))
          ;
        else
          len++;
      else
        len++;
    }

    // Don't count leading and trailing positions where either sequence has a gap

    boolean nogap = true;
    boolean nogapend = true;

    for(int r=0; r<residues(); r++) {
      ProfRes res = (ProfRes) AA(r);
      ProfRes resend = (ProfRes) AA(residues()-1-r);

      if(nogap) {
        if((res.seq[m] == '.') || (res.seq[n] == '.')
            || (res.seq[m] == '-') || (res.seq[n] == '-'))
          len--;

        if((res.seq[m] != '.') && (res.seq[n] != '.')
            && (res.seq[m] != '-') && (res.seq[n] != '-'))
          nogap = false;
      }

      if(nogapend) {
        if((resend.seq[m] == '.') || (resend.seq[n] == '.')
            || (resend.seq[m] == '-') || (resend.seq[n] == '-'))
          len--;

        if((resend.seq[m] != '.') && (resend.seq[n] != '.')
            && (resend.seq[m] != '-') && (resend.seq[n] != '-'))
          nogapend = false;
      }
    }

    // With a zero length the raw match count is returned unchanged.
    if(len != 0.0)
      score /= len;

    return score;
  }

  /**
   * Only the first 500 sequences take part. Pairwise distance is 1 minus seqPctID. l[i] counts the
   * real residues in sequence i, and it later decides the order in which sequences are processed.
   */
  public final void findConservationWeights() {
    /*
      Find the conservation weight at each position in profile.
    */

    int seqs = Math.min(sequences(), 500);
    DMatrix m = new DMatrix(seqs, seqs);
    int i, j, r;

    for(i=0; i<seqs; i++)
      for(j=i+1; j<seqs; j++) {
        double tmp = seqPctID(i,j);

        m.data[i][j] = 1.0 - tmp;
        m.data[j][i] = 1.0 - tmp;
      }

    int l[] = new int[seqs];

    for(i=0; i<seqs; i++) {
      l[i] = 0;

      for(ProfRes res = (ProfRes) firstRes(); res != null;
          res = (ProfRes) res.next)
        if(Residue.isRes(res.seq[i]) && (res.seq[i] != '-'))
          l[i]++;
    }

    // Substitution scores come from this matrix, indexed by residue number minus one.
    DMatrix S = DayhoffMatrices.GribskovBurgess();
    double tmpsum, simsum;

    // Each column's weight is the distance-weighted mean substitution score over all pairs of
    // non-gap residues. Divergent pairs therefore count more. A mean at or below 0.2 becomes
    // 0.165, a larger one is scaled by 0.71, and a column with no such pair gets 1.0.
    for(r=0; r<residues(); r++) {
      ProfRes res = (ProfRes) AA(r);

      simsum = tmpsum = 0.0;

      for(i=0; i<seqs; i++)
        for(j=i+1; j<seqs; j++)
          if(Residue.isRes(res.seq[i]) && Residue.isRes(res.seq[j])
              && (res.seq[i] != '-') && (res.seq[j] != '-')) {
            // res2Num is one-based here, hence the -1 for the zero-based matrix row and column.
            double s = S.data[Residue.res2Num(res.seq[i]) - 1][Residue.res2Num(res.seq[j]) - 1];

            tmpsum += m.data[i][j] * s;
            simsum += m.data[i][j];
          }

      if(simsum != 0.0) {
        res.weight = tmpsum / simsum;

        if(res.weight <= 0.2)
          res.weight = 0.165;
        else
          res.weight *= 0.71;
      } else
        res.weight = 1.0;
    }

    // Visits sequences from fewest residues upward, with ties going to the lowest index. Each
    // visit adds one shared amount to the residues of that sequence not yet touched by an earlier
    // one.
    boolean lookedat[] = new boolean[seqs];

    for(i=0; i<seqs; i++)
      lookedat[i] = false;

    boolean lookedatres[] = new boolean[residues()];

    for(r=0; r<residues(); r++)
      lookedatres[r] = false;

    int minseq;

    do {
      minseq = -1;

      int minsize = 99999;

      for(i=0; i<seqs; i++)
        if(lookedat[i] == false) {
          if(l[i] < minsize) {
            minseq = i;
            minsize = l[i];
          }
        }

      if(minseq != -1) // Found something
      {
        int o = 0;
        int n = 0;
        double os = 0.0;
        double ns = 0.0;

        for(r=0; r<residues(); r++) {
          ProfRes res = (ProfRes) AA(r);

          if(Residue.isRes(res.seq[minseq]) && (res.seq[minseq] != '-')) {
            if(lookedatres[r]) {
              ns += res.weight;
              n++;
            } else {
              os += res.weight;
              o++;
            }
          }
        }

        double newfrct = 0.0;

        // newfrct makes that sequence's weights sum to its residue count n+o. Example: 2 residues
        // already seen with weights summing 1.5, and 2 unseen summing 0.6, give (2+2-1.5-0.6)/2 =
        // 0.95. The unseen pair then gains 1.9, and the total is 4.0.
        if(o != 0.0)
          newfrct = (n + o - ns - os) / o;

        for(r=0; r<residues(); r++) {
          ProfRes res = (ProfRes) AA(r);

          if(Residue.isRes(res.seq[minseq])
              && (res.seq[minseq] != '-')
              && !lookedatres[r]) {
            res.weight += newfrct;
            lookedatres[r] = true;
          }
        }

        lookedat[minseq] = true;
      }
    } while(minseq != -1); // Continue until all sequences looked at (fails)

    // Flag 512 marks conservation weights as present, which writeYAPFInfo and recognizeAndRead
    // check.
    setProperty(512);
  }

  /**
   * Returns the zero-based index of the first residue whose character for this sequence is neither
   * '.' nor '-'. It returns -1 for an out-of-range index or an all-gap row.
   */
  public final int firstNonGap(int seq) {
    if((seq < 0) || (seq >= sequences()))
      return -1;

    int r = 0;

    for(ProfRes res=(ProfRes) firstRes(); res!=null; res=(ProfRes) res.next) {
      if((res.seq[seq] == '.') || (res.seq[seq] == '-'))
        r++;
      else
        return r;
    }

    return -1;

  }

  /**
   * Mirror of firstNonGap, walking backwards through prev links from the last residue.
   */
  public final int lastNonGap(int seq) {
    if((seq < 0) || (seq >= sequences()))
      return -1;

    int r = residues() - 1;

    if(r == -1)
      return -1;

    for(ProfRes res=(ProfRes) AA(r); res!=null; res=(ProfRes) res.prev) {
      if((res.seq[seq] == '.') || (res.seq[seq] == '-'))
        r--;
      else
        return r;
    }

    return -1;

  }

  /**
   * One line per residue: the indent, the key type, a space, that residue's character for every
   * sequence, then its weight.
   */
  public final void printProfile(Printf pf, int indent) throws IOException {
    if(pf == null)
      return;

    for(int i=0; i<indent; i++)
      pf.printf("%c", ' ');

    pf.printf("key (usually consensus) residue, sequences, conservation weight:\n");

    for(int r=0; r<residues(); r++) {
      for(int i=0; i<indent; i++)
        pf.printf("%c", ' ');

      ProfRes res = (ProfRes) AA(r);

      pf.printf("%c", res.type);
      pf.printf("%c", ' ');

      for(int i=0; i<sequences(); i++)
        pf.printf("%c", res.seq[i]);

      pf.printf(" %f\n", res.weight);
    }
  }

  /**
   * Each row holds the residue number, the key residue and one character per sequence, with '-'
   * outside that sequence's first..last non-gap span. An all-gap sequence has first = -1 and is
   * left out of every row, so rows can have fewer characters than sequences().
   */
  public final void writeTDP(Printf pf) throws IOException {
    if(pf == null)
      return;

    int first[] = new int[sequences()];
    int last[] = new int[sequences()];

    for(int i=0; i<sequences(); i++) {
      first[i] = firstNonGap(i);

      if(first[i] != -1)
        last[i] = lastNonGap(i);
    }

    for(int r=0; r<residues(); r++) {
      ProfRes res = (ProfRes) AA(r);

      pf.printf("%d ", res.n); // Number

      pf.printf("%c", res.type); // Key residue

      for(int i=0; i<sequences(); i++)
        if(first[i] != -1)
          if((r < first[i]) || (r > last[i]))
            pf.printf("%c", '-'); // This sequence doesn't have this one
          else
            // One of the normal sequences
            pf.printf("%c", res.seq[i]);

      pf.printf("\n");
    }
  }

  /**
   * Records are fixed-column, matching writeYAPFInfo's "%5d " layout. In "SEQNAME     3 foo" the
   * 1-based index sits in columns 8-12 and the name starts at 14, giving seqName[2]="foo". NALIGN
   * must come before the indexed records, because they store into the arrays it allocates.
   */
  public void processYAPF(String l) throws IOException {
    if(l.indexOf("NALIGN ") == 0)  // # of alignments
      allocSeqs(StringUtil.atoi(l, 7));
    else if(l.indexOf("SEQNAME ") == 0)  // Sequence names
      seqName[StringUtil.atoi(l, 8, 13) - 1] = l.substring(14);
    else if(l.indexOf("BLAST_LOG10_E ") == 0)  // Blast relative score
      blastLog10E[StringUtil.atoi(l, 14, 19) - 1] = StringUtil.atod(l, 20);
    else if(l.indexOf("BLAST_BITS ") == 0)  // Blast absolute score
      blastBits[StringUtil.atoi(l, 11, 16) - 1] = StringUtil.atoi(l, 17);
    else if(l.indexOf("RSCW ") == 0) { // Conservation weight

      ((ProfRes) YAPFGetNextMonomer(StringUtil.atoi(l, 5, 10))).
      readCWRecord(l);

      // A conservation-weight record marks the weights as present, so they are written back out
      // and not recomputed.
      setProperty(512);
    } else if(l.indexOf("FREQ ") == 0) { // Residue frequencies

      ((ProfRes) YAPFGetNextMonomer(StringUtil.atoi(l, 5, 10))).
      readFREQRecord(l);

      setProperty(1024);
    } else {
      super.processYAPF(l);
    }
  }

  /**
   * NALIGN is written first so that a reader has the arrays allocated before the SEQNAME,
   * BLAST_LOG10_E and BLAST_BITS records index into them. Null names, NaN E values and zero bit
   * scores are omitted, because they equal what allocSeqs fills in on reading.
   */
  protected void writeYAPFInfo(Printf pf) throws IOException {
    // Write number of alignments first
    int nAligns = sequences();

    if(nAligns > 0) {
      pf.printf("NALIGN %d\n", nAligns);

      // Write sequence names next
      for(int i=0; i<nAligns; i++)
        if(seqName[i] != null) {
          pf.printf("SEQNAME %5d ", i + 1);
          pf.printf("%s\n", seqName[i]);
        }

      // Write relative blast statistics
      for(int i=0; i<nAligns; i++)
        if(!Double.isNaN(blastLog10E[i])) {
          pf.printf("BLAST_LOG10_E %5d ", i + 1);
          pf.printf("%f\n", blastLog10E[i]);
        }

      // Write absolute blast statistics
      for(int i=0; i<nAligns; i++)
        if(blastBits[i] != 0) {
          pf.printf("BLAST_BITS %5d ", i + 1);
          pf.printf("%d\n", blastBits[i]);
        }
    }

    super.writeYAPFInfo(pf);

    // Write sequence profile, if present

    if(getProperty(1024)) {
      // Frequency and weight records are written only when the matching flag is set, and never for
      // gap residues.
      for(ProfRes res = (ProfRes) firstRes(); res != null;
          res = (ProfRes) res.next())
        if(!res.isGap())
          res.writeFREQRecord(pf);
    }

    // Write conservation weights, if present

    if(getProperty(512)) {
      for(ProfRes res = (ProfRes) firstRes(); res != null;
          res = (ProfRes) res.next())
        if(!res.isGap())
          res.writeCWRecord(pf);
    }
  }

  public final void printProfile(Printf pf) throws IOException {
    printProfile(pf, 0);
  }

  /**
   * Cuts each name to at most len characters and then trims surrounding whitespace, so a name can
   * end up shorter than len.
   */
  public final void truncateNames(int len) {
    for(int i=0; i<sequences(); i++) {
      if((seqName[i] != null) && (seqName[i].length() > len))
        seqName[i] = seqName[i].substring(0, len);

      if(seqName[i] != null)
        seqName[i] = seqName[i].trim();
    }
  }

  public final void removeSpacesInNames() {
    for(int i=0; i<sequences(); i++)
      if(seqName[i] != null)
        seqName[i] = seqName[i].replace(' ', '_');
  }

  /**
   * Repeats until name i is non-null and findSeqByName finds it first at i. A null name becomes
   * "A". A last character that is upper case and not 'Z' is incremented ("X" clashing with an
   * earlier "X" becomes "Y"). Otherwise 'A' is appended ("Z" becomes "ZA"), or, when the name is
   * already len long, its last character is overwritten with 'A'.
   */
  public final void ensureUniqueNames(int len) {
    for(int i=0; i<sequences(); i++) {
      while((seqName[i] == null) || (findSeqByName(seqName[i]) != i)) {
        if(seqName[i] == null)
          seqName[i] = "A";
        else {
          StringBuffer b = new StringBuffer(seqName[i]);
          int l = b.length();
          char last = b.charAt(l - 1);

          if(Character.isUpperCase(last) && (last != 'Z'))
            b.setCharAt(l - 1, ++last);
          else
            if(l == len)
              b.setCharAt(len - 1, 'A');
            else
              b.append('A');

          seqName[i] = b.toString();
        }
      }
    }
  }

  public final void ensureUniqueNames() {
    ensureUniqueNames(50);
  }

  /**
   * Scans forward to the PDBID line. The name is taken from column 11 on and cut to 4095
   * characters.
   */
  public final void readHSSP(BufferedReader is, Printf log) throws IOException {
    // Header -- find Nseq and header

    String l;

    do
      l = is.readLine();
    while((l.indexOf("PDBID") != 0) && is.ready());

    if(l.length() > 11) {
      name = l.substring(11);

      if(name.length() > 4096)
        name = name.substring(0, 4096 - 1);
    }

    if((log != null) && (name != null))
      log.printf("Reading '%s' from HSSP file.\n", name);

    // Number of aligned sequences

    int nSeqs;

    do
      l = is.readLine();
    while((l.indexOf("NALIGN") != 0) && is.ready());

    // The alignment count follows the NALIGN keyword and sizes every column array before any names
    // are read.
    nSeqs = StringUtil.atoi(l, 6);

    allocSeqs(nSeqs);

    // Sequence names -- For later use throughout profile!

    do
      l = is.readLine();
    while((l.indexOf("## PROTEINS") != 0) && is.ready());

    l = is.readLine(); // Skip legend of fields.

    // One line per sequence follows the legend; the name is taken from columns 8-17 and trimmed.
    for(int i=0; i<nSeqs; i++) {
      l = is.readLine();
      seqName[i] = l.substring(8, 18).trim();
    }

    // Residues selected for alignments

    setProperty(4);

    // The monomer list is rebuilt from scratch. Residues are created only while reading the block
    // that starts at sequence 0.
    monomers = new DLinkedList();

    ProfRes firstres = (ProfRes) newMonomer();
    ProfRes res = firstres;
    int sn;
    int r = -1;

    // Block headers give the first and last 1-based sequence numbers, and reading continues until
    // a block ends at the last sequence.
    while(r != nSeqs - 1) {
      do
        l = is.readLine();
      while((l.indexOf("## ALIGNMENTS") != 0) && is.ready());

      sn = StringUtil.atoi(l, 13) - 1; // First sequence # in this block, from 0
      r = StringUtil.atoi(l, 20) - 1; // Last sequence # in this block, from 0
      l = is.readLine();

      // Later blocks reuse the residues created by the first block
      if(sn != 0)
        res = (ProfRes) firstRes();

      boolean hasnext = true;

      // A residue is appended only when readHSSPSeqs returns true. A false return ends the block,
      // and in the first block the monomer just created is dropped.
      while(hasnext && (res != null)) {
        hasnext = res.readHSSPSeqs(is, sn, r);

        if(hasnext)
          if(sn == 0) {
            monomers.insertNodeLast(res);

            res = (ProfRes) newMonomer();
          } else
            res = (ProfRes) res.next;
      }
    }

    // Residue frequencies

    do
      l = is.readLine();
    while((l.indexOf("## SEQUENCE PROFILE") != 0) && is.ready());

    l = is.readLine(); // skip legend

    // Each profile line must be at least 124 characters. It holds 20 counts at columns 12, 16, 20
    // and so on, stored ×1000 under HSSPnum2Num's ordering, and the conservation weight from
    // column 124.
    for(res=(ProfRes) firstRes(); res!=null; res=(ProfRes) res.next) {
      l = is.readLine();

      if((l == null) || (l.length() < 124))
        throw new IOException("Unexpected end of HSSP file");

      for(int i=0; i<20; i++) {
        int num = StringUtil.atoi(l, 12 + 4 * i);

        res.frequency[ProfRes.HSSPnum2Num(i) - 1] = num * 1000;
      }

      // Conservation weight

      res.weight = StringUtil.atof(l, 124);
    }

    // About Structure

    char chainstart = ' ';

    // A chain change in predStructure inserts a '!' residue before the first residue of the new
    // chain. chainID is that chain's letter when only one chain has been seen, and '*' once a
    // second appears.
    for(res=(ProfRes) firstRes(); res!=null; ) {
      if((res.predStructure != ' ') && (res.predStructure != '?'))
        if(res.predStructure != chainstart) { // New chain
          setProperty(2);

          if(chainstart == ' ')
            chainID = res.predStructure;
          else
            chainID = '*';

          ProfRes newres = (ProfRes) newMonomer('!');

          newres.n = res.predStructure; // chain ID kept in the residue number

          // The inserted marker sits before res, so this pass never reaches it; only '!' residues
          // already in the list when they are reached are dropped below.
          monomers.insertNodeBefore(newres, res);

          chainstart = res.predStructure;
        }

      res.predStructure = '?'; // Structure no longer defined

      // Property 4, set before the residues were read, stays set only if no residue has an
      // undefined structure.
      if(res.structure == '?')
        clearProperty(4);

      // Drop chain-break residues already in the list
      if(res.type == '!') {
        ProfRes tmpres = res;

        res = (ProfRes) res.next;

        monomers.remove(tmpres);
      } else
        res = (ProfRes) res.next;
    }

    if((log != null) && !getProperty(2))
      printSequence(log);
  }

  /**
   * The first line is skipped as the type line. A leading "!!AA_MULTIPLE_ALIGNMENT" line means the
   * "MSF " line comes next. The header carries " Name:" lines up to "//", and residue blocks
   * follow. Reading stops at the next line starting with "MSF" or at end of input.
   */
  public final void readMSF(BufferedReader is, Printf log) throws IOException {
    String l = is.readLine(); // Skip type line

    // Multiple formats for MSF file!

    if(l.indexOf("!!AA_MULTIPLE_ALIGNMENT") == 0)
      l = is.readLine();

    int expectedLen[] = null;
    int residuesFound[] = null;
    boolean header = false; // true in body
    int firstResidue = 0; // 0 unless otherwise indicated

    // find Name: lines --seems more standardized then title

    if(l.indexOf("MSF ") == 0) {
      if(l.length() > 4)
        name = l.substring(4);

      if(name.length() > 4096)
        name = name.substring(0, 4096 - 1);

      l = is.readLine(); // Just skip extra blank line

      // The mark is set before each read so that the line that ends the loop can be pushed back
      // with reset.
      is.mark(512);
    }

    if(log != null) {
      if(name != null)
        log.printf("Reading '%s' from MSF file.\n", name);
      else
        log.printf("Reading profile from MSF file.\n");

      log.flush();
    }

    int llen;

    if(l != null)
      llen = l.length();
    else
      llen = 0;

    while((l != null) && (l.indexOf("MSF") != 0)) {
      if(l.indexOf("//") == 0) // End of header
      {
        header = true;
      } else if(!header && (l.indexOf(" Name:") == 0)) // name line
      {
        // The name runs from column 7 to the next space; "Len:" supplies the expected length that
        // is checked once reading is done.
        int i = l.indexOf(' ', 7);
        String tmpName;

        if(i == -1) // no spaces, read rest of line.
          tmpName = l.substring(7);
        else
          tmpName = l.substring(7, i);

        int s = findSeqByName(tmpName);

        if(s == -1) {
          // This seq hasn't been created yet.  Do so.

          addSeq(tmpName);
          s = findSeqByName(tmpName);
        }

        int sizeTmpArray = 0;

        if(expectedLen != null)
          sizeTmpArray = expectedLen.length;

        // The array is grown to sequences(), which addSeq has already raised past s, keeping old
        // counts.
        if(sizeTmpArray <= s) {
          int[] tmpArray = new int[sequences()];

          for(int j=0; j<sizeTmpArray; j++)
            tmpArray[j] = expectedLen[j];

          expectedLen = tmpArray;
        }

        int m = l.indexOf("Len:");

        if(m != -1) {
          expectedLen[s] = StringUtil.atoi(l, m + 4, m + 10);
        }
      } //  name
      else if((firstResidue == 0)
              && StringUtil.containsDigit(l) && !StringUtil.containsLetter(l)) {
        // Find the first residue number.  Some programs number residues.
        firstResidue = StringUtil.atoi(l);
      } // of no name found
      else if((llen > 2) && (l.indexOf("!!AA_MULTIPLE_ALIGNMENT") != 0)
              && StringUtil.containsLetter(l) && (header || (name != null))) {
        header = true;
        int nameStart = 0;

        // Leading spaces are skipped; the first token is the sequence name, and every later
        // non-space character is one residue.
        for(; (nameStart<llen) && (l.charAt(nameStart) == ' '); nameStart++)
          ;

        int nameEnd = nameStart + 1;

        for(; (nameEnd<llen) && (l.charAt(nameEnd) != ' '); nameEnd++)
          ;

        String iname = l.substring(nameStart, nameEnd);
        int i = findSeqByName(iname);

        if(i == -1) {
          // This seq hasn't been created yet.  Do so.

          addSeq(iname);
          i = findSeqByName(iname);
        }

        int sizeTmpArray = 0;

        if(residuesFound != null)
          sizeTmpArray = residuesFound.length;

        if(sizeTmpArray <= i) {
          int tmpArray[] = new int[sequences()];

          for(int j=0; j<sizeTmpArray; j++)
            tmpArray[j] = residuesFound[j];

          residuesFound = tmpArray;
        }

        // Read sequence itself.

        for(int j=nameEnd + 1; j<llen; j++) {
          char monomerType = l.charAt(j);

          if(monomerType != ' ') {
            // Translate to Protein format conversions
            if((monomerType == '~') || (monomerType == '.'))
              monomerType = '-';

            if(Character.isLowerCase(monomerType))
              monomerType = Character.toUpperCase(monomerType);

            ProfRes res;
            // residuesFound[i] is the next column for this sequence. A column past the current
            // length creates a new residue numbered r + firstResidue, so with a numbering line of
            // 5 the first column is numbered 5.
            int r = residuesFound[i];

            if(r >= residues()) {
              res = (ProfRes) newMonomer();
              res.n = r + 1 + firstResidue - 1;

              if(monomers == null)
                monomers = new DLinkedList();

              monomers.insertNodeLast(res);
            } else
              res = (ProfRes) AA(r);

            res.seq[i] = monomerType;
            residuesFound[i]++;
          } // of space found
        } // of loop through residues in this block.
      } // of loop through named seqs in block

      if(!is.ready())
        l = null;
      else {
        is.mark(512);

        l = is.readLine();

        if(l != null)
          llen = l.length();
        else
          llen = 0;
      }
    }

    // All done, if we stopped for end-of-file.
    if(is.ready()) // true if eof has not been reached
      is.reset();

    // An expected length of 0, or a missing one, makes the current residue count the reference; a
    // mismatch is only logged.
    for(int i=0; i<sequences(); i++) {
      int expected = residues();

      if((expectedLen != null) && (i < expectedLen.length))
        expected = expectedLen[i];

      if(expected != residuesFound[i])
        if((expected != 0) && (log != null)) {
          log.printf("  Warning:  sequence ");

          if(seqName[i] != null)
            log.printf("'%s'", seqName[i]);
          else
            log.printf("#%d", i);

          log.printf(" has %d residues;", residuesFound[i]);
          log.printf(" expected %d.\n", expected);
        }
    }

    // Determine key residues and conservation weights.

    findConsensus();
    stripType('.');
    stripType('-');
    findFrequencies();
    findConservationWeights();

    if(log != null)
      printSequence(log);
  }

  /**
   * Follows the MSF reader without a header. The name is the text up to the first space, lines
   * starting with a space (the conservation line) are skipped, and '-' is kept as-is. Reading
   * stops at a line starting with "CLUSTAL".
   */
  public final void readClustal(BufferedReader is, Printf log) throws IOException {
    // expecting this kind of garbage
    //
    // <protein name>  sequence sequence -- -- -- -- sequence
    String l = is.readLine(); // Skip type line

    int residuesFound[] = null;

    if(log != null) {
      log.printf("Reading profile from CLUSTAL format file.\n");

      log.flush();
    }

    int llen;

    l = is.readLine();

    if(l != null)
      llen = l.length();
    else
      llen = 0;

    while((l != null) && (l.indexOf("CLUSTAL") != 0)) // a header line
    {
      if((llen > 2) && StringUtil.containsLetter(l)
          && (l.charAt(0) != ' ')) { // doesn't start with space-- not consensus line
        // First token is name

        int nameEnd = l.indexOf(' ');
        String iname = l.substring(0, nameEnd);
        int i = findSeqByName(iname);

        if(i == -1) {
          // This seq hasn't been created yet.  Do so.

          addSeq(iname);
          i = findSeqByName(iname);
        }

        int sizeTmpArray = 0;

        if(residuesFound != null)
          sizeTmpArray = residuesFound.length;

        if(sizeTmpArray <= i) {
          int tmpArray[] = new int[sequences()];

          for(int j=0; j<sizeTmpArray; j++)
            tmpArray[j] = residuesFound[j];

          residuesFound = tmpArray;
        }

        // Read sequence itself.

        for(int j=nameEnd + 1; j<llen; j++) {
          char monomerType = l.charAt(j);

          if(monomerType != ' ') {
            // Translate to Protein format conversions

            if(Character.isLowerCase(monomerType))
              monomerType = Character.toUpperCase(monomerType);

            ProfRes res;
            int r = residuesFound[i];

            if(r >= residues()) {
              res = (ProfRes) newMonomer();
              // Clustal columns are numbered from 1 with no offset.
              res.n = r + 1;

              if(monomers == null)
                monomers = new DLinkedList();

              monomers.insertNodeLast(res);
            } else
              res = (ProfRes) AA(r);

            res.seq[i] = monomerType;
            residuesFound[i]++;
          } // of space found
        } // of loop through residues in this block.
      } // of loop through named seqs in block

      if(!is.ready())
        l = null;
      else {
        is.mark(512);

        l = is.readLine();

        if(l != null)
          llen = l.length();
        else
          llen = 0;
      }
    }

    // All done, if we stopped for end-of-file.
    if(is.ready()) // true if eof has not been reached
      is.reset();

    // Determine key residues and conservation weights.

    findConsensus();
    stripType('.');
    stripType('-');
    findFrequencies();
    findConservationWeights();

    if(log != null)
      printSequence(log);
  }

  /**
   * The profile itself is the query. The returned hits are merged through addSeqsFrom, duplicates
   * are removed, and frequencies and weights are recomputed. Logging failures are ignored so that
   * they cannot stop the merge.
   */
  public void blast(Printf log, Blast server) {
    if(log != null)
      try {
        if(name != null)
          log.printf("Blasting %s...\n", name);
        else
          log.printf("Blasting generic protein...\n");

        log.flush();
      } catch (IOException e) {
      }

    server.setQuery(this);

    Profile result = server.blastProfile(log);

    if((result == null)) {
      if(log != null)
        try {
          log.printf("  got nothing, or Blast didn't work.\n");
          log.flush();
        } catch (IOException e) {
        }
    } else {
      // Taken before merging, so the logged difference counts only the hits that survived
      // removeRedundantSequences.
      int minseqs = this.sequences();

      addSeqsFrom(result);
      removeRedundantSequences();
      findFrequencies();
      findConservationWeights();

      if(log != null)
        try {
          log.printf("  got %d matches, ", result.sequences());
          log.printf("%d of which were non-redundant.\n", this.sequences() - minseqs);
          log.flush();
        } catch (IOException e) {
        }
    }
  }

  public void blast(Printf log) {
    blast(log, new BlastNCBI()); // Default blast query --do remotely
  }

  /**
   * The query becomes sequence 0 and each hit a later column, all laid over a residue chain of the
   * query's length.
   */
  public final void readBLAST(BufferedReader is, Printf log) throws IOException {
    String l;

    // Skip down to Query= line
    do {
      l = is.readLine();

      if(l == null)
        throw new IOException("Unexpected end of BLAST file.");
    } while((l.indexOf("Query=") == -1) && is.ready());

    // Bold query name in HTML output of some versions.
    if(l.indexOf("Query=") > 0) {
      l = StringUtil.replace(l, "</b>", "").substring(3);
    }

    allocSeqs(1);

    if(l.length() > 7) {
      name = l.substring(7); // Skip "Query= "

      if(name.length() > 4096)
        name = name.substring(0, 4096 - 1);

      // The definition can span several lines; each line before the one containing " letters)" is
      // appended to both names.
      seqName[0] = l.substring(7);

      // Skip to "(xx letters)", taking the whole definition line as
      // a name for this sequence.

      do {
        l = is.readLine();

        if(l == null)
          throw new IOException("Unexpected end of BLAST file.");

        if(l.indexOf(" letters)") == -1) {
          name += " " + l;
          seqName[0] += " " + l;
        }
      } while((l.indexOf(" letters)") == -1) && is.ready());
    } else {
      name = null;
      seqName[0] = null;
      // Skip to "(xx letters)"

      do
        l = is.readLine();
      while((l.indexOf(" letters)") == -1) && is.ready());
    }

    if((log != null) && (name != null))
      log.printf("Reading '%s' from BLAST file.\n", name);

    // Find "(99 letters)" at end of description, wrest 99 from it.
    int p = StringUtil.atoi(l, l.indexOf('(') + 1);

    pad(p);

    int seq = 0;

    boolean queryNext = false; // true: an alignment block has been read for this seq.
    String qline = null;

    while(is.ready()) {
      // Start subsequent search-rounds from scratch.
      if(l.indexOf("Results from round ") == 0) {
        clearSeqs();
        allocSeqs(1);
        if (name != null)
          seqName[0] = new String(name);
        monomers = null;

        pad(p); // from- definition line at start of round 1
        seq = 0;
        queryNext = false;
      } else if((l.indexOf('>') == 0) || (l.indexOf("<a name = ") == 0)) {
        // Name for next sequence.
        int caret = 1;

        if(l.indexOf('>') == 0)
          caret = 0;
        // A '>' line or an HTML anchor line opens a new subject column. Continuation lines up to "
        // Length = " add their text from column 10 onward to its name.
        seq++;
        queryNext = false;

        allocSeqs(seq + 1);

        if(l.length() > 1) {
          if(caret != 0) {
            int nStart = l.indexOf("<a href");

            if(nStart > 0) {
              int nEnd = l.indexOf('>', nStart);

              if(l.length() > nEnd + 1) {
                String tmp = l.substring(nEnd + 1);

                seqName[seq] = StringUtil.replace(tmp, "</a>", "");
              }
            }
          } else
            seqName[seq] = l.substring(1); // Skip ">"

          do {
            l = is.readLine();

            if(l == null)
              throw new IOException("Unexpected end of BLAST file.");

            if((l.indexOf(" Length = ") == -1) && (l.length() > 10))
              seqName[seq] += l.substring(10); // Skip indentation
          } while((l.indexOf(" Length = ") == -1) && is.ready());
        }
      } else if(queryNext && (l.indexOf(" Score =") == 0)) {
        // Another alignment with the same sequence: new seq, same name.
        seq++;
        queryNext = false;

        allocSeqs(seq + 1);

        if(seqName[seq - 1] != null)
          seqName[seq] = new String(seqName[seq - 1]);
      }

      if((l.indexOf(" Score =") == 0)) // statistics--top of alignmnt
      {
        // Bits are read after the 8-character " Score =" prefix. Without "e-" the E value goes in
        // as its base-10 log, so "Expect = 0.002" stores -2.699. With "e-" the integer read at
        // that point and log10 of the number before it are added.
        blastBits[seq] = StringUtil.atoi(l, 9); // " Score =" is 8 chars.

        int expectStart = l.indexOf("Expect =");

        if(expectStart != -1) {
          int expE = l.indexOf("e-", expectStart);

          if(expE == -1) {
            double val = StringUtil.atod(l, expectStart + 9);

            blastLog10E[seq] = Math.log(val) / Math.log(10.0);
          } else {
            blastLog10E[seq] = StringUtil.atoi(l, expE);
            double val = StringUtil.atoi(l, expectStart + 9, expE);

            if(val > 0)
              blastLog10E[seq] += Math.log(val) / Math.log(10.0);
          }
        }
      } else if(l.indexOf("Query:") == 0) {
        queryNext = true;
        qline = l;

        is.readLine(); // skip match line

        final String sline = is.readLine();

        if((sline == null) || (sline.indexOf("Sbjct:") != 0))
          throw new IOException("BLAST problem: Query found without Sbjct");

        // Only characters up to the last space of the shorter line are used, which excludes the
        // trailing position number.
        int qEnd = qline.lastIndexOf(' ');
        int sEnd = sline.lastIndexOf(' ');

        if(sEnd < qEnd)
          qEnd = sEnd;

        if(qEnd < 10)
          throw new IOException("BLAST problem: query/sbjct lines too short");

        // The query line's start number, made zero-based, is the monomer index for the first
        // aligned character.
        int rnum = StringUtil.atoi(qline, 6) - 1;

        int firstline = 6; // Skip "Query:"

        while((firstline < qEnd - 1)
              && !Residue.isRes(qline.charAt(firstline))
              && (qline.charAt(firstline) != 'X'))
          firstline++;

        // Only positions where the query has a residue or 'X' advance rnum, so subject characters
        // opposite query gaps are not stored.
        for(int i=firstline; i<qEnd; i++) {
          if((Residue.isRes(qline.charAt(i))
              && (qline.charAt(i) != '-')) || (qline.charAt(i) == 'X')) {
            ProfRes res = null;

            try {
              // An rnum past the padded length is reported as an IOException instead of an array
              // error.
              res = (ProfRes) monomer(rnum);
            } catch (ArrayIndexOutOfBoundsException e) {
              throw new IOException("Blast read error:  too many monomers");
            }

            // Where the chain still holds a gap, the query's character fills both the key type and
            // column 0.
            if(res.isGap()
                && (Residue.isRes(qline.charAt(i))
                    || (qline.charAt(i) == 'X'))
                && (qline.charAt(i) != '-')) {
              res.type = qline.charAt(i);
              res.seq[0] = res.type;
            }

            if(Residue.isRes(sline.charAt(i)))
              res.seq[seq] = sline.charAt(i);

            rnum++;
          }
        }
      } /* if query line */

      do {
        l = is.readLine();
      } while(is.ready() && (l == null));
    } // of file

    // trim leading and trailing spaces from names
    for(int j=0; j<sequences(); j++)
      if(seqName[j] != null)
        seqName[j] = seqName[j].trim();

    if(name != null)
      name = name.trim();

    // Names are trimmed and residues renumbered from 1 before frequencies and weights are
    // computed.
    renumberMonomers(1);
    findFrequencies();
    findConservationWeights();

    if(log != null)
      printSequence(log);
  }

  /**
   * Chooses a reader from the first line. For most formats the stream is reset to its mark, so the
   * reader sees that line again. readBLAST is not reset, because it scans forward for "Query="
   * itself.
   */
  protected boolean recognizeAndRead(String l, BufferedReader is, Printf log) throws IOException {
    // First check various profile types.

    if(l.indexOf("PDBID") == 0) {
      is.reset();
      readHSSP(is, log);
      return true;
    } else if((l.indexOf("MSF") == 0)
              || (l.indexOf("!!AA_MULTIPLE_ALIGNMENT") == 0)
              || (l.indexOf("//") == 0)) {
      is.reset();
      readMSF(is, log);
      return true;
    } else if(l.indexOf("CLUSTAL ") == 0) {
              is.reset();
              readClustal(is, log);
              return true;
            } else if((l.indexOf("BLASTP ") == 0)
                      || (l.indexOf("<b>BLASTP ") == 0)) {
              readBLAST(is, log);
              return true;
            } else if(l.indexOf("*") == 0) {
              // After a '*' line, a second line longer than 110 characters means the prof layout;
              // anything shorter is read with readEA.
              if(is.readLine().length() > 110) {
                is.reset();
                readProf(is, log);
                setProperty(1024);

                return true;
              } else {
                is.reset();
                readEA(is, log);
                findFrequencies();

                return true;
              }
            }

    // If not found, try normal Protein formats

    if(!super.recognizeAndRead(l, is, log))
      return false;

    // at this point, current record is profile, and Protein formats
    // have read it.

    if(!getProperty(1024))
      findFrequencies();

    // Anything read by the Protein readers gets frequencies and, if it has sequences, weights,
    // unless the matching flag shows that the file already supplied them.
    if((sequences() > 0) && !getProperty(512))
      findConservationWeights();

    return true;
  }

  /**
   * The profile's own names are truncated, cleaned of spaces and made unique in place before
   * writing. A profile with no sequences first gains its key sequence as one.
   */
  public final void writeMSF(Printf pf) throws IOException {
    if(pf == null)
      return;

    pf.printf("!!AA_MULTIPLE_ALIGNMENT\n");

    if(name == null)
      pf.printf("MSF profile\n");
    else
      pf.printf("MSF %s\n", name);

    // Add consensus sequence
    if(sequences() == 0)
      addKeySeq();

    // Write short, unique names
    truncateNames(50); // Make 50 chars
    removeSpacesInNames(); // Map spaces to underscores
    ensureUniqueNames(50); // Make unique

    // namelen is the longest written name plus 2, and it sets the right-aligned name column in
    // every block.
    int namelen = 0;

    for(int i=0; i<sequences(); i++)
      if(seqName[i] != null) {
        pf.printf(" Name: %-15s", seqName[i]);
        pf.printf("  Len: %5d\n", residues());

        if(seqName[i].length() + 2 > namelen)
          namelen = seqName[i].length() + 2;
      }

    pf.printf("//\n");

    int first[] = new int[sequences()];
    int last[] = new int[sequences()];

    for(int i=0; i<sequences(); i++) {
      first[i] = firstNonGap(i);
      last[i] = lastNonGap(i);
    }

    for(int i=0; i<residues(); i+=50) {
      int minval = Math.min(i + 50, residues());
      pf.printf("\n");

      // Markers on top of block

      for(int j=0; j<namelen; j++)
        pf.printf("%c", ' ');

      String istr = String.valueOf(i + 1);
      String endstr = String.valueOf(minval);

      pf.printf("%s", istr);

      // Pads between the start and end numbers of each 50-column block. Example for the first
      // block: 50-0-1-2 plus 49/10 = 4 gives 51 spaces between "1" and "50".
      int spaces = minval - i - istr.length() - endstr.length()
                   + (minval - i - 1) / 10;

      if(spaces < 1)
        spaces = 1; // always at least 1 space at end
      for(int j=0; j<spaces; j++)
        pf.printf("%c", ' ');

      pf.printf("%s\n", endstr);

      // Put out one line for each seq.

      for(int j=0; j<sequences(); j++)
        if(seqName[j] != null) {
          for(int s=0; s<namelen-2-seqName[j].length(); s++)
            pf.printf("%c", ' ');

          pf.printf("%s  ", seqName[j]);

          for(int r=i; r<i+50; r++)
            if(r < residues()) {
              // Positions outside a sequence's first..last span print as '~'. An all-gap sequence
              // has last = -1, so its whole row prints as '~'.
              if((r < first[j]) || (r > last[j]))
                pf.printf("%c", '~'); // Outside this sequence's span
              else
                pf.printf("%c", ((ProfRes) AA(r)).seq[j]);

              // A space follows every tenth residue of the block.
              if(((r - i + 1) % 10) == 0)
                pf.printf("%c", ' ');
            }

          pf.printf("\n");
        }
    }

    pf.printf("\n");
  }

  /**
   * Blocks are 60 columns wide. Each row is the name plus a space, padded with spaces to column
   * 16, then the residues. Names are rewritten in place as in writeMSF.
   */
  public final void writeClustal(Printf pf) throws IOException {
    if(pf == null)
      return;

    final int blocksize = 60;
    final int namelen = 16;

    pf.printf("CLUSTAL X (0.01) multiple sequence alignment\n\n\n");

    // Add consensus sequence
    if(sequences() == 0)
      addKeySeq();

    // Write short, unique names
    truncateNames(50); // Make 50 chars
    removeSpacesInNames(); // Map spaces to underscores
    ensureUniqueNames(50); // Make unique

    for(int i=0; i<residues(); i+=blocksize) {
      for(int j=0; j<sequences(); j++)
        if(seqName[j] != null) {
          pf.printf("%s ", seqName[j]);
          for(int s=0; s<namelen-seqName[j].length()-1; s++)
            pf.printf("%c", ' ');

          for(int r=i; r<i+blocksize; r++)
            if(r < residues()) {
              pf.printf("%c", ((ProfRes) AA(r)).seq[j]);
            }

          pf.printf("\n");
        }

      for(int j=0; j<namelen; j++)
        pf.printf("%c", ' ');

      // A column gets '*' when every sequence matches the key residue, and also whenever the key
      // residue is a gap.
      for(int r=i; r<i+blocksize; r++)
        if(r < residues()) {
          boolean allSame = true;

          for(int j=0; j<sequences(); j++) {
            final ProfRes res = (ProfRes) AA(r);

            if((res.seq[j] != res.type) && !res.isGap())
              allSame = false;
          }

          pf.printf("%c", allSame ? '*' : ' ');
        }

      pf.printf("\n\n");
    }

    pf.printf("\n");
  }

  /**
   * The leading "*" line is the one recognizeAndRead dispatches on when this output is read back.
   */
  public final void writeProf(Printf pf) throws IOException {
    if(pf == null)
      return;

    // Introductory lines of pf file.

    if(name != null)
      pf.printf("*%s\n", name);
    else
      pf.printf("*profile\n");

    // Write each key residue with its frequencies.

    for(ProfRes res=(ProfRes) firstRes(); res!=null; res=(ProfRes) res.next)
      res.writeProf(pf);
  }

  /**
   * Builds a single-sequence protein from one column. Names and scores are copied by splitCopy,
   * the column's characters become the key types, gap residues are stripped, and numbering
   * restarts at 1. The name falls back to the profile's own when the column has none.
   */
  public final Profile choose(int seq) {
    if((seq < 0) || (seq >= sequences()))
      return null;

    Profile newpf = (Profile) splitCopy();

    // Force name from choice pair, fall back to old one.

    if(seqName[seq] == null) {
      if(name != null)
        newpf.name = new String(name);
      else
        newpf.name = null;
    } else
      newpf.name = new String(seqName[seq]);

    newpf.monomers = new DLinkedList(monomers); // Copy monomer list

    // Choose particular sequence and replace indels.

    for(ProfRes res=(ProfRes) newpf.firstRes(); res!=null; res=(ProfRes) res.next)
      res.type = res.seq[seq];

    newpf.stripType('.');
    newpf.stripType('-');

    newpf.renumberMonomers(1);

    return newpf;
  }

  /**
   * Without sequences the key sequence is written as a single entry; otherwise each protein that
   * ProteinSet builds from this profile is written.
   */
  public void writeFasta(Printf pf) throws IOException {
    if(pf == null)
      return;

    if(sequences() == 0)
      super.writeFasta(pf);
    else {
      ProteinSet pfData = new ProteinSet(this);

      for(int i=0; i<pfData.n(); i++)
        pfData.p(i).writeFasta(pf);
    }
  }

  /**
   * Writes the TDP layout to a temporary file, runs VarTom from it into a second temporary file,
   * and reads the result back with readVar. An empty result is turned into an IOException, so
   * every failure follows the same path: a log line and a null return.
   */
  public Protein doVarTom(Printf log) throws IOException {
    Protein vt = null;

    try {
      String infileName = StringUtil.tmpnam();
      PrintfStream infile = new PrintfStream(infileName);

      this.writeTDP(infile);

      infile.close();

      String outfileName = StringUtil.tmpnam();

      new VarTom().runSilent(infileName + " " + outfileName);

      BufferedReader vtr = new BufferedReader(new FileReader(outfileName));

      vt = new Protein();
      vt.readVar(vtr, null);

      vtr.close();
      new File(outfileName).delete();
      new File(infileName).delete();

      if(vt.residues() == 0)
        throw new IOException(); // go to catch as if File() threw exception
    } catch (IOException e) {
      if(log != null)
        log.printf("  var-tom output on " + name + " contains no identifiable proteins\n");

      return null; // exception has been handled by displaying warning message.
    }

    // this stuff won't happen unless the try block above completes normally

    if(name != null)
      vt.name = new String(name);

    return vt;
  }
}
