package cohen.mol;

import cohen.io.Printf;
import cohen.util.DLinkedList;
import cohen.util.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

//--- This class provides the additional features needed for managing
//    a profile of a protein.
public class ProfRes extends Residue {
  /**
   * Position i of this string is HSSP's column order for frequency slot i. HSSPnum2Num converts
   * that position into this package's residue number.
   */
  public static final String
  						oneLetterHSSP = "VLIMFWYGAPSTCHRKQEND";
  /**
   * frequency is indexed by residue number minus one, and 100000 means every counted sequence has
   * that residue. nonZeroFrequency holds 1-based residue numbers, not frequencies. They are packed
   * at the front and the unused tail stays 0.
   */
  public int[]
        frequency,        // frequency of residues in alignment
        				  // Frequencies are stored as percentages * 1,000.
        nonZeroFrequency;
  public double
        weight;           // weight of this residue position
  public char[]
      	seq;              // aligned sequence residues at this position

//--- Create a new ProfRes.  No parameters.
  public ProfRes() {
    super();
    frequency = new int[20];
    weight = 1.0f;
  }

//--- Create a new ProfRes.  Args:
//        type = one letter code type
  public ProfRes(char type) {
    super(type);
    frequency = new int[20];
    weight = 1.0f;
  }

//--- Create a new ProfRes as a copy of the given ProfRes.
  public ProfRes(ProfRes r) {
    // frequency is not allocated here. It is allocated by copyDataFrom, which does so only because
    // r is a ProfRes.
    copyDataFrom(r);
  }

//--- Create a new ProfRes initialized from the given Residue.
  public ProfRes(Residue r) {
    super(r);
    frequency = new int[20];
    weight = 1.0f;
  }

//--- Create a new ProfRes.  Args:
//        s = string that representing the ProfRes.
//    This constructor should be used only with short, oneline strings.
  public ProfRes(String s) {
    super(s);
    frequency = new int[20];
    weight = 1.0f;
  }

//--- Return the residue number of the residue at index n
//    of the HSSP one letter code order.
  public static final int HSSPnum2Num(int n) throws IllegalArgumentException {
    try {
			// An n outside 0..19 makes charAt throw, and that is rethrown as
			// IllegalArgumentException.
			return Residue.res2Num(oneLetterHSSP.charAt(n));
    } catch(StringIndexOutOfBoundsException e) {
      throw new IllegalArgumentException("Residue number must be 0..19");
    }
  }

//--- Make sure that there is room for s sequences.
  public void allocSeqs(int s) {
    // The array never shrinks. Existing residues are kept and new slots are filled with the '-'
    // gap.
    if(s <= sequences()) return;
    char[] tmp = new char[s];
    int i = 0;
    if(seq != null) {
      System.arraycopy(seq,0,tmp,0,seq.length);
      i = seq.length;
    }
    for(;i<s;i++) tmp[i] = '-';
    seq = tmp;
  }

//--- Remove all sequences from this ProfRes.
  public void clearSeqs() {
    seq = null;
  }

//--- Copy all data from Monomer m into this.
  public void copyDataFrom(Monomer m) {
    super.copyDataFrom(m);
    if(m instanceof ProfRes) {
      ProfRes p = (ProfRes) m;
      // The arrays are copied, not shared, so changing the copy leaves the source residue
      // untouched. When the source has no nonZeroFrequency or seq, this object keeps its own.
      frequency = new int[20];
      System.arraycopy(p.frequency,0,frequency,0,20);
      if(p.nonZeroFrequency != null) {
        nonZeroFrequency = new int[20];
        System.arraycopy(p.nonZeroFrequency,0,nonZeroFrequency,0,20);
      }
      weight = p.weight;
      if(p.seq != null) {
        int n = p.seq.length;
        seq = new char[n];
        System.arraycopy(p.seq,0,seq,0,n);
      }
    }
  }

//--- Return a copy of this.
  public DLinkedList.Node copyNode() {
    return new ProfRes(this);
  }

//--- Find the frequencies of residues in the sequence.
  public final void findFrequencies() {
    // Gaps and non-residue characters count toward neither the tally nor the normaliser. Example:
    // "A","G","G" gives A = 33333 and G = 66667. With no sequences, the residue's own type gets
    // 100000.
    int i,n = sequences();
    if(n > 0) {
      float[] f = new float[20];
      int norm = 0;
      for(i=0;i<n;i++) {
        if(!Residue.isRes(seq[i])) continue;
        // isRes alone does not exclude '-', so gaps are dropped here.
        if(seq[i] == '-') continue;
        f[Residue.res2Num(seq[i])-1]++;
        norm++;
      }
      if(norm > 0)
        for(i=0;i<20;i++)
          frequency[i] = Math.round(1.0e5f*(f[i]/norm));
      else for(i=0;i<20;i++) frequency[i] = 0;
    } else {
      for(i=0;i<20;i++) frequency[i] = 0;
      if(Residue.isRes(type) && type != '-')
        frequency[Residue.res2Num(type)-1] = 100000;
    }
  }

//--- Make an array of non-zero frequencies.
  public final void findNonZeroFrequencies() {
    // A value of 0 marks the end of the packed list, since residue numbers start at 1.
    nonZeroFrequency = new int[20];
    int i,n = 0;
    for(i=0;i<20;i++)
      if(frequency[i] != 0) nonZeroFrequency[n++] = i+1;
  }

//--- Find the consensus residue.
  public final void frequencies2Consensus() {
    // The strict > means a tie goes to the lower residue number. All-zero frequencies leave the
    // type as '-'.
    int i, max = 0;
    type = '-';
    for(i=0;i<20;i++) {
      if(frequency[i] > max) {
        max = frequency[i]; type = Residue.num2Res(i+1);
      }
    }
  }

//--- Read an Overington substitution profile (RSCW records.)
  public void readCWRecord(String s) throws IOException {
    // Column 11 must match this residue's type only when it holds a residue letter. writeCWRecord
    // puts the type there: "RSCW %5d " is 11 characters long.
    char c = s.charAt(11);
    if (type != c && Residue.isRes (c)) {
      throw new IOException ("RSCW record '" + c + "' for residue " + n
          + " doesn't match '" + type + "' in sequence");
    }
    weight = StringUtil.atod(s,12);
  }

//--- Read a FREQ record.
  public void readFREQRecord(String s) throws IOException {
    char c = s.charAt(11);
    if (type != c && Residue.isRes (c)) {
      throw new IOException ("FREQ record '" + c + "' for residue " + n
          + " doesn't match '" + type + "' in sequence");
    }
    // Exactly 20 counts are required and any extra tokens are ignored. Values are stored unscaled,
    // as writeFREQRecord writes them.
    StringTokenizer st = new StringTokenizer(s.substring(12)," ");
    try {
      for(int i=0;i<20;i++)
        frequency[i] = StringUtil.atoi(st.nextToken());
    } catch(NoSuchElementException e) {
      throw new IOException("ProfRes::readFREQRecord : bad FREQ record : " + s);
    }
  }

//--- Read the sequence data from a HSSP file.  Only fill sequences from..to.
  public final boolean readHSSPSeqs(BufferedReader is, int from, int to) {
    String s;
    try {
      // The mark lets a header line or a short line be pushed back, so the caller can read it
      // next.
      is.mark(512);
      s = is.readLine();
      if(null == s) throw new IOException();
      int i, len = s.length();
      if(s.indexOf('#') == 0 || len < 18) {
        is.reset();
        return false;
      }
      // Only the first column block (from == 0) carries the per-residue fields. A lowercase
      // residue letter is read as 'C'.
      if(from == 0) {
        n = StringUtil.atoi(s,6);
        predStructure = s.charAt(12);
        type = s.charAt(14);
        if(Character.isLowerCase(type)) type = 'C';
        structure = s.charAt(17);
      }
      // Sequence i of this block is in column 51+(i-from), and a line too short to reach it gives
      // a gap. seq must already hold at least to+1 entries.
      for(i=from;i<=to;i++) {
        if(len >= 52+i-from) {
          seq[i] = s.charAt(51+i-from);
          if(seq[i] == ' ') seq[i] = '-';
          else if(Character.isLowerCase(seq[i]))
            seq[i] = Character.toUpperCase(seq[i]);
        } else seq[i] = '-';
      }
    } catch (IOException e) {
      return false;
    }
    return true;
  }

//--- Read the prof of the next residue from the profile.  Return:
//    - true if successful.
//    - false if there's no residue data in the file.
  public final boolean readProf( BufferedReader is ) {
    String s;
    try {
      is.mark(512);
      // The mark is set before the comment-skipping loop, so a '*' terminator resets to before any
      // skipped '#' lines.
      do {
        s = is.readLine();
        if(null == s) throw new IOException();
      } while(s.indexOf('#') == 0);
      if(s.indexOf('*') == 0) {
        is.reset();
        return false;
      }
    } catch (IOException e) { return false; }
    n = StringUtil.atoi(s,0,5);
    type = s.charAt(6);
    structure = s.charAt(8);
    predStructure = s.charAt(10);
    StringTokenizer st = new StringTokenizer(s.substring(11)," ");
    try {
      predH = StringUtil.atof(st.nextToken());
      predE = StringUtil.atof(st.nextToken());
      for(int i=0;i<20;i++)
        frequency[i] = 1000*StringUtil.atoi(st.nextToken());
      weight = StringUtil.atof(st.nextToken());
    }
    catch(NoSuchElementException e) { return false; }
    // A non-residue type other than '!' is replaced by the consensus of the frequencies.
    if(!Residue.isRes(type) && type != '!') frequencies2Consensus();
    return true;
  }

//--- Read an SEQ record.
  public final void readSeqRecord(String s) throws IOException {
    n = StringUtil.atoi(s,4,9);
    type = s.charAt(10);
    // Every character from column 12 onward is one sequence. The first SEQ record fixes the count,
    // and every later record must match it.
    int i, sequences = sequences(), l = s.length()-12;
    if(sequences>0 && l != sequences)
      throw new IOException("SEQ format error:  expected "
        + sequences + " sequences, found " + l + " for line '" + s + "'.");
    if(sequences == 0) allocSeqs(l);
    for(i=0;i<l;i++) seq[i] = s.charAt(i+12);
  }

//--- Remove the ith sequence.
  public void removeSeq(int i) {
    // An index at or beyond the count is ignored. Removing the only sequence leaves seq null, so
    // sequences() returns 0.
    int n = sequences();
    if(i>=n) return;
    if(n==1) { clearSeqs(); return; }
    char[] tmp = new char[n-1];
    if(i != 0) System.arraycopy(seq,0,tmp,0,i);
    if(i != n-1) System.arraycopy(seq,i+1,tmp,i,n-i-1);
    seq = tmp;
  }

//--- Return the number of sequences stored.
  public int sequences() {
    return seq == null ? 0 : seq.length;
  }

//--- Write out a substitution profile (RSCW records.)
  public final void writeCWRecord(Printf os) throws IOException {
    os.printf("RSCW %5d ",n);
    os.printf("%c",type);
    os.printf(" %f\n",weight);
  }

//--- Write a FREQ record.
  public final void writeFREQRecord(Printf os) throws IOException {
    // "FREQ %5d " is 11 characters, which puts the type at column 11 as readFREQRecord expects.
    os.printf("FREQ %5d ",n);
    os.printf("%c",type);
    for(int i=0;i<20;i++)
      os.printf(" %d",frequency[i]);
    os.printf("\n");
  }

//--- Write a prof record for the residue.
  public final void writeProf( Printf out ) throws IOException {
//--- Residue number...
    out.printf( "%5d ", n );
//--- Residue type...
    out.printf( "%c ", type );
//--- Secondary structure...
    out.printf( "%c ", structure );
//--- Predicted secondary structure...
    out.printf( "%c", predStructure );
//--- Predicted alpha-helix and beta-sheet conformation...
    out.printf( " %.4f ", predH );
    out.printf( "%.4f ", predE );
//--- Frequencies, scaled down by 1000...
    int i;
    // Each frequency is rounded to thousandths here; readProf multiplies it back by 1000.
    for( i=0; i<20; i++ )
      out.printf( "%3d ", Math.round(frequency[i]/1000.0f) );
//--- Weight...
    out.printf( "%.4f\n", weight );
  }

//--- Write an SEQ record for the residue.
  public final void writeSeqRecord( Printf os ) throws IOException {
    // "SEQ %5d " puts the type at column 10 and the sequences from column 12, matching
    // readSeqRecord.
    os.printf("SEQ %5d ",n);
    int sequences = sequences();
    if(sequences != 0) {
      os.printf("%c ",type);
      for(int i=0;i<sequences;i++) os.printf("%c",seq[i]);
    } else os.printf("%c",type);
    os.printf("\n");
  }

}
