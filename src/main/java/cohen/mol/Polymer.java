package cohen.mol;

import cohen.IO;
import cohen.io.Printf;
import cohen.math.DHalfMatrix;
import cohen.math.DMatrix;
import cohen.math.DVector;
import cohen.mol.lib.AlignmentParameters;
import cohen.mol.lib.GapAffine;
import cohen.mol.lib.GapModel;
import cohen.mol.lib.ScoreID;
import cohen.mol.lib.ScoreList;
import cohen.util.DLinkedList;
import cohen.util.StringUtil;
import cohen.util.db.Data;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Polymer extends Molecule {

  /**
   * Bit flags. 1 means atom records are present and 2 means split characters are present.
   */
  protected int properties;

  public DLinkedList monomers;
  public char chainID;
  public DHalfMatrix monDistance;

  private Monomer YAPFNextMonomer;

  public void setProperty(int property) {

    properties |= property;
  }

  public boolean getProperty(int property) {

    // True when any bit of the mask is set.
    if( (properties & property)==0 ) {
      return false;
    }
    else {
      return true;
    }
  }

  public void clearProperty(int property) {

    properties &= ~property;
  }

  public void clearProperties() {

    properties = 0;
  }

  public Monomer newMonomer() {

    return new Monomer();
  }

  public Monomer newMonomer(char type) {

    return new Monomer(type);
  }

  public Monomer newMonomer(String typeName) {

    return new Monomer(typeName);
  }

// TODO: Extend this method to DLinkedList and just call it here...
  public int nMonomers() {

    if( monomers == null ) {
      return 0;
    }
    else {
      return monomers.nodes();
    }
  }

  public int length() {

    return nMonomers();
  }

// TODO: Extend this method to DLinkedList and just call it here...
  public Monomer[] getMonomers() {

    Monomer [] m;
    Monomer mon;
    int i;

    m = new Monomer[nMonomers()];
    i = 0;
    mon = (Monomer) monomers.head();
    while( mon != null ) {
      m[i++] = mon;
      mon = mon.next;
    }
    return m;
  }

// TODO: Extend this method to DLinkedList and just call it here...
  public Monomer firstMon() {

    if( monomers == null ) {
      return null;
    }
    else {
      return (Monomer) monomers.head();
    }
  }

// TODO: Extend this method to DLinkedList and just call it here...
  public int nonGapMonomers() {

    Monomer mon;
    int n;

    if( monomers == null ) {
      return 0;
    }
    n = 0;
    mon = (Monomer) monomers.head();
    while( mon != null ) {
      if( !mon.isGap() ) {
	n++;
      }
      mon = mon.next;
    }
    return n;
  }

// TODO: Extend this method to DLinkedList and just call it here...
  public Monomer[] getNonGapMonomers() {

    Monomer [] m;
    Monomer mon;
    int i;

    m = new Monomer[nonGapMonomers()];
    i = 0;
    mon = (Monomer) monomers.head();
    while( mon != null ) {
      if( !mon.isGap() ) {
	m[i++] = mon;
      }
      mon = mon.next;
    }
    return m;
  }

// TODO: Extend this method to DLinkedList and just call it here...
  public int validNonGapMonomers() {

    Monomer mon;
    int n;

    if( monomers == null ) {
      return 0;
    }
    n = 0;
    mon = (Monomer) monomers.head();
    while( mon != null ) {
      if( mon.isValidNonGap() ) {
	n++;
      }
      mon = mon.next;
    }
    return n;
  }

// TODO: Extend this method to DLinkedList and just call it here...
  public Monomer[] getValidNonGapMonomers() {

    Monomer [] m;
    Monomer mon;
    int i;

    m = new Monomer[validNonGapMonomers()];
    i = 0;
    mon = (Monomer) monomers.head();
    while( mon != null ) {
      if( mon.isValidNonGap() ) {
	m[i++] = mon;
      }
      mon = mon.next;
    }
    return m;
  }

  public void clear() {

    super.clear();
    monomers = null;
	chainID = ' ';
	monDistance = null;
    properties = 0;    // Must be AFTER "super.clear()"
  }

  public Polymer() {

    super();
    chainID = ' ';
  }

  public void printSequence(Printf out) throws IOException {

    Monomer mon;
    int i;

    if( out==null || monomers==null ) {
      return;
    }

    out.printf("     ");
    i = 0;
    mon = (Monomer) monomers.head();
    while( mon != null ) {
      out.printf("%c",mon.type);
      // Prints 60 residues per line with a space after every 10. Each new line starts with the
      // 5-space indent.
      if( ((i+1)%60)==0 ) {
	out.printf("\n     ");
      }
      else if( ((i+1)%10)==0 ) {
	out.printf("%c",' ');
      }
      i++;
      mon = mon.next;
    } // End while( mon != null )
    out.printf("\n");
    out.flush();
  }

  public String sequence() {

    char [] seq;
    Monomer mon;
    int i;

    seq = new char[nMonomers()];
    i = 0;
    for( mon = (Monomer) monomers.head(); mon != null; mon = mon.next ) {
      seq[i++] = mon.type;
    }
    return new String(seq);
  }

  public String sequenceValidNonGap() {

    char [] seq;
    Monomer mon;
    int i;

    seq = new char[validNonGapMonomers()];
    i = 0;
    for( mon = (Monomer) monomers.head(); mon != null; mon = mon.next ) {
      if( mon.isValidNonGap() ) {
	seq[i++] = mon.type;
      }
    }
    return new String(seq);
  }

  public String sequenceNonGap() {

    char [] seq;
    Monomer mon;
    int i;

    seq = new char[nonGapMonomers()];
    i = 0;
    for( mon = (Monomer) monomers.head(); mon != null; mon = mon.next ) {
      if( !mon.isGap() ) {
	seq[i++] = mon.type;
      }
    }
    return new String(seq);
  }

// TODO: Extend this method to DLinkedList and just call it here...
  public Monomer monomer(int n) {

    if( monomers == null ) {
      return null;
    }
    else {
      return (Monomer) monomers.node(n);
    }
  }

  public void makeMonDistance() {

    Atom atm1;
    Atom atm2;
    double dist;
    int n;
    int i;
    int j;
    Monomer mon1;
    Monomer mon2;

    if( monomers == null ) {
      return;
    }
    n = monomers.nodes();

    monDistance = new DHalfMatrix(n);

    for( i=0; i<n; i++ ) {
      for( j=i+1; j<n; j++ ) {
	mon1 = monomer(i);
	mon2 = monomer(j);
	// Only the first atom of each monomer is used, and a monomer without atoms gives NaN. Only
	// pairs with i<j are stored.
	atm1 = (mon1.atoms!=null) ? (Atom) mon1.atoms.head() : null;
	atm2 = (mon2.atoms!=null) ? (Atom) mon2.atoms.head() : null;
	if( atm1==null || atm2==null ) {
	  dist = Double.NaN;
	}
	else {
	  dist = Atom.distance(atm1, atm2);
	}
	monDistance.setValueAt(i,j,dist);
      }
    }
  }

  public void makeMonDistanceAllAtomMin() {

    AtomNode atNode;
    AtomNode atm1;
    AtomNode atm2;
    double dist;
    int n;
    int i;
    int j;
    Monomer mon1;
    Monomer mon2;

    if( monomers == null ) {
      return;
    }
    n = monomers.nodes();

    monDistance = new DHalfMatrix(n);

    for( i=0; i<n; i++ ) {
      for( j=i+1; j<n; j++ ) {
	mon1 = monomer(i);
	mon2 = monomer(j);
	atm1 = (mon1.atoms!=null) ? (AtomNode) mon1.atoms.head() : null;
	atm2 = (mon2.atoms!=null) ? (AtomNode) mon2.atoms.head() : null;
	if( atm1==null || atm2==null ) {
	  dist = Double.NaN;
	}
	else {
	  dist = Atom.distance(atm1, atm2);
	  // The head-to-head pair has already seeded dist, so the first inner pass starts after atm2's
	  // head. Later passes start again from the head of mon2.
	  atNode = (AtomNode) atm2.next();
	  for( ; atm1!=null; atm1=(AtomNode) atm1.next() ) {
	    for( ; atNode!=null; atNode=(AtomNode) atNode.next() ) {
	      dist = Math.min(dist, Atom.distance(atm1, atNode));
	    }
	    atNode = (AtomNode) mon2.atoms.head();
	  }
	}
	monDistance.setValueAt(i,j,dist);
      }
    }
  }

  public final void deleteMonDistance() {

    monDistance = null;
  }

// Note that this routine gets rid of other "monDistance", "properties", etc, etc etc!
  public final void readFasta(BufferedReader in, Printf log) throws IOException {

    int n;
    Monomer mon;
    String str;
    boolean cont;
    char c;
    int t;

    clear();
    cont = true;

    str = in.readLine();       // Must be read FIRST!
    if( str.length()>1 ) {
      // The leading '>' is dropped, and longer names are cut to 4095 characters.
      name = str.substring(1);
      if( name.length() > MAX_NAME_LENGTH ) {
	name = name.substring(0,4095);
      }
    }

    if( log!=null && name!=null ) {
      log.printf("Reading '%s' from Fasta (.seq) file.\n",name);
    }

    n = 0;
    monomers = new DLinkedList();
    while( cont ) {
      mon = newMonomer();
      cont = mon.readFasta(in);
      if( cont ) {
	n++;               // Must be BEFORE "mon.n=n", since n needs to start at 1
	mon.n = n;
	monomers.insertNodeLast(mon);
      }
    }
    if( n == 0 ) {
      monomers = null;
    }

    if( log != null ) {
      printSequence(log);
    }

    // Skip forward to the next '>' header. Marking before each one-character read lets the reset
    // put that '>' back, so the next readFasta starts on its header. If no '>' is found, the
    // stream is left where ready() turned false.
    in.mark(2);
    c = ' ';
    t = in.read();
    if( t != -1 ) {
      c = (char) t;
    }
    while( c != '>' && in.ready() ) {
      in.mark(2);
      t = in.read();
      if( t != -1 ) {
	c = (char) t;
      }
    }
    if( c == '>' ) {
      in.reset();
    }
  }

  public final void readList(BufferedReader in, Printf log) throws IOException {

    String str;

    clear();

    str = in.readLine(); // Not trimmed, so leading and trailing spaces are kept
    // Only the name line is read, and no monomers are created.
    if( str!=null && str.length()!=0 ) {
      name = new String(str);
      if( name.length() > MAX_NAME_LENGTH ) {
	name = name.substring(0,4095);
      }
    }

    if( log!=null && name!=null ) {
      log.printf("Reading '%s' from .list file.\n\n",name);
    }
  }

  protected Monomer YAPFGetNextMonomer(int n) throws IOException {

    Monomer monNext;

    if( YAPFNextMonomer == null ) {
      YAPFNextMonomer = firstMon();
    }
    // Search forward from the cursor for the non-gap monomer numbered n, then wrap to the head
    // once. ATOM records in chain order cost one pass in total, and records out of order are still
    // found.
    while( YAPFNextMonomer!=null && (YAPFNextMonomer.isGap() || YAPFNextMonomer.n!=n) ) {
      YAPFNextMonomer = YAPFNextMonomer.next;
    }
    if( YAPFNextMonomer == null ) {
      YAPFNextMonomer = firstMon();
      while( YAPFNextMonomer!=null && (YAPFNextMonomer.isGap() || YAPFNextMonomer.n!=n) ) {
	YAPFNextMonomer = YAPFNextMonomer.next;
      }
    }

    if( YAPFNextMonomer == null ) {
      throw new IOException("YAPF format error:  no monomer numbered "+String.valueOf(n)
			    +" was found (need SEQ record)");
    }
    else {
      monNext = YAPFNextMonomer;
      YAPFNextMonomer = YAPFNextMonomer.next;
      return monNext;
    }
  }

  public void processYAPF(String str) throws IOException {

    Monomer mon;

    if( str.indexOf("SEQ ") == 0 ) {
      mon = newMonomer();
      mon.readSeqRecord(str);
      monomers.insertNodeLast(mon);
    }
    else if( str.indexOf("CHAINID ") == 0 ) {
      // The chain ID is the first character after "CHAINID ".
      chainID = str.charAt(8);
    }
    else if( str.indexOf("ATOM ") == 0 ) {
      // Columns 22 to 36 of an ATOM record hold the monomer number, so the SEQ record for that
      // monomer must come earlier in the file.
      YAPFGetNextMonomer(StringUtil.atoi(str,22,36)).readAtomRecord(str);
      setProperty(1);      // Bit 1: atom records present
    }
    else if( str.indexOf("DATA ") == 0 ) {
      if( data == null ) {
	data = new Data();
      }
      data.processYAPF(str);
    }
  }

// This routine gets rid of other properties, etc etc etc!
  public final void readYAPF(BufferedReader in, Printf log) throws IOException {

    String str;
    boolean stop;

    clear();

    str = in.readLine();     // Must come FIRST!
    if( str.length()>5 ) {
      name = str.substring(5);
      if( name.length() > MAX_NAME_LENGTH ) {
	name = name.substring(0,4095);
      }
    }

    if( log!=null && name!=null ) {
      log.printf("Reading '%s' from YAPF file.\n",name);
    }

    monomers = new DLinkedList();
    YAPFNextMonomer = null;

    str = null;
    stop = false;
    // Reading stops at an END line, at end of stream, or when the reader is not ready, so a
    // missing END marker is accepted.
    while( in.ready() && !stop ) {
      str = in.readLine();      // The "END" marker may be missing
      if( str==null || str.indexOf("END")==0 ) {
	stop = true;
      }
      else {
	try {
	  processYAPF(str);
	}
	catch( ArrayIndexOutOfBoundsException e ) {
	  throw new IOException("Bad line in YAPF file: '"+str+"'.");
	}
      }
    }

    // The cursor is only meaningful during one readYAPF call and is reset so a later read starts
    // from the head.
    YAPFNextMonomer = null;

    // An empty list is stored as null, and the strip methods and readFasta follow the same rule.
    // nMonomers() returns 0 for null.
    if( monomers.nodes() == 0 ) {
      monomers = null;
    }

    if( log != null ) {
      printSequence(log);
    }
  }

  protected void writeYAPFInfo(Printf out) throws IOException {

    Monomer mon;

    if( data != null ) {
      data.writeYAPF(out);
    }
    if( chainID != ' ' ) {
      out.printf("CHAINID %c\n",chainID);
    }
    mon = firstMon();
    while( mon != null ) {
      mon.writeSeqRecord(out);
      mon = mon.next;
    }
    // Atoms are written only when atom records were read or flagged. SEQ records are written
    // before ATOM records because readYAPF needs the monomers to exist before their atoms.
    if( getProperty(1) ) {
      writeYAPFAtom(out);
    }
  }

  public final void writeYAPF(Printf out) throws IOException {

    if( out == null ) {
      return;
    }

    if( name != null ) {
      out.printf("YAPF %s\n",name);
    }
    else {
      out.printf("YAPF generic\n");
    }

    writeYAPFInfo(out);

    out.printf("END\n");
  }

  protected boolean recognizeAndRead(String start, BufferedReader in, Printf log) throws IOException {

    // Both branches rely on the mark set by read(), so the reset rereads the header line that the
    // format reader expects first.
    if( start.indexOf('>') == 0 ) {  // If user wants Fasta format, detect the required initial '>'
      in.reset();
      readFasta(in,log);
      return true;
    }
    else if( start.indexOf("YAPF ") == 0 ) {
      in.reset();
      readYAPF(in,log);
      return true;
    }
    else {
      return false;
    }
  }

  /**
   * The include state is static, so it is shared by every Polymer and only one include can be open
   * at a time. A line starting with '@' names the file; each later call to read() on the outer
   * reader takes the next polymer from the include file instead, until that file is no longer
   * ready. Only then is the '@' line consumed from the outer reader.
   */
  protected static boolean includingFile = false;
  protected static BufferedReader includeFile = null;
  protected void read(BufferedReader in, Printf log, boolean included) {

    String str;

    clear();

    try {
      if( includingFile && !included ) {
	read(includeFile,log,true);
	if( !includeFile.ready() ) {
	  includingFile = false;
	  includeFile.close();
	  includeFile = null;
	  in.readLine();    // Get rid of the file include line
	}
      }
      else {
	do {
	  // A first line longer than 512 characters may invalidate the mark, and the reset in
	  // recognizeAndRead can then fail.
	  in.mark(512);                    // Lets a recognized first line be read again
	  str = in.readLine();
	  if( str!=null && str.length()>0 ) {
	    if( str.indexOf("@") == 0 ) {
	      if( includingFile ) {
		if( log != null ) {
		  log.printf("\n\nProblem reading polymer:  can't recursively include files\n\n");
		}
		System.out.println("Polymer::read : Can't recursively include files");
		in.readLine();          // Get rid of the file include line
		return;
	      }
	      // Put the '@' line back so the outer reader stays on it while the include file still has
	      // polymers to give.
	      in.reset();
	      includingFile = true;
	      try {
		includeFile = IO.openReader(str.substring(1));
	      }
	      catch(FileNotFoundException e) {
		if( log != null ) {
		  log.printf("\n\nProblem reading polymer:  included file '%s' not found\n\n",str.substring(1));
		}
		System.out.println("Polymer::read : Include file "+str.substring(1)+" (or gzip'ed version) not found");
		includingFile = false;
		includeFile = null;
		in.readLine();          // Get rid of the file include line
		// This rethrow is caught at the end of the method and only printed, so the caller gets a
		// cleared polymer, not an exception.
		throw e;
	      }
	      read(includeFile,log,true);
	      if( !includeFile.ready() ) {
		includeFile.close();
		includingFile = false;
		includeFile = null;
		in.readLine();          // Get rid of the file include line
	      }
	      return;
	    }
	    if( recognizeAndRead(str,in,log) ) {
	      return;
	    }
	  }
	} while( in.ready() );
      }
    }
    catch( IOException e ) {
      // IOExceptions never reach the caller; after a failed read the polymer is left cleared or
      // partly filled.
      System.out.println("Caught IOException in Polymer::read : '"+e.getMessage()+"'");
    }
  }

  public void read(BufferedReader in) {

// clear() must NOT be called here by any method that depends on this one!
    read(in,null,false);
  }

  public void read(BufferedReader in, Printf log) {

// clear() must NOT be called here by any method that depends on this one!
    read(in,log,false);
  }

  public void writePDBSeqres(Printf out) throws IOException {

    Monomer mon;
    String nm;
    int lines;
    int nMon;
    int i;
    int j;

    if( monomers==null || out==null ) {
      return;
    }

    nm = null;
    if( name != null ) {
      // Only the first four characters of the name are used, in upper case.
      if( name.length() > 3 ) {
	nm = name.substring(0,4).toUpperCase();
      }
      else {
	nm = name.toUpperCase();
      }
    }

    nMon = monomers.nodes();
    mon = (Monomer) monomers.head();
    // 13 residues per SEQRES line, rounded up. For example, 27 monomers give 3 lines, and the last
    // holds 1 residue and 12 blank slots.
    lines = nMon/13;
    if( nMon%13 != 0 ) {
      lines++;
    }
    for( i=0; i<lines; i++ ) {
      out.printf("SEQRES %3d",i+1);
      out.printf(" %c",Character.toUpperCase(chainID));
      out.printf(" %4d  ",nMon);
      for( j=0; j < 13; j++ ) {
	if( mon != null ) {
	  out.printf("%-3s ",mon.typeName());
	  mon = mon.next;
	}
	else {
	  out.printf("    ");
	}
      }
      if( nm != null ) {
	out.printf(" %.4s\n",nm);
      }
      else {
	out.printf(" NAME\n");
      }
    }
  }

  public void writePDBAtom(Printf out) throws IOException {

    Monomer mon;
    String nm;

    if( monomers==null || out==null ) {
      return;
    }

    nm = null;
    if( name != null ) {
      if( name.length() > 3 ) {
	nm = name.substring(0,4).toUpperCase();
      }
      else {
	nm = name.toUpperCase();
      }
    }

    mon = (Monomer) monomers.head();
    while( mon != null ) {
      mon.writePDBAtom(out,nm,Character.toUpperCase(chainID));
      mon = mon.next;
    }
  }

  public void writeYAPFAtom(Printf out) throws IOException {

    Monomer mon;

    if( monomers==null || out==null ) {
      return;
    }

    mon = (Monomer) monomers.head();
    while( mon != null ) {
      mon.writeYAPFAtom(out,Character.toUpperCase(chainID));
      mon = mon.next;
    }
  }

  public void writePDB(Printf out) throws IOException {

    writePDBSeqres(out);
    writePDBAtom(out);
    out.printf("END\n");
  }

  public final void writePTS(Printf out) throws IOException {

    Monomer mon;

    if( out==null || monomers==null ) {
      return;
    }

    out.printf("%d\n",monomers.nodes());
    mon = (Monomer) monomers.head();
    while( mon != null ) {
      mon.writePts(out);
      mon = mon.next;
    }
  }

  public void writeFasta(Printf out) throws IOException {

    Monomer mon;
    int i;

    if( out == null ) {
      return;
    }

    if( name == null ) {
      out.printf(">generic\n");
    }
    else {
      out.printf(">%s\n",name);
    }

    i = 0;
    mon = firstMon();
    while( mon != null ) {
      out.printf("%c",mon.type);
      // 60 residues per line with no spacing.
      if( ((i+1)%60)==0 ) {
	out.printf("\n");
      }
      i++;
      mon = mon.next;
    } // End while( mon != null )
    out.printf("\n");
    out.flush();
  }

// TODO: Extend this method to DLinkedList and just call it here...
  public final void stripType(char type) {  // Removes all monomers of the given type

    Monomer mon;
    Monomer nextMon;

    if( monomers == null ) {
      return;
    }
    mon = (Monomer) monomers.head();
    while( mon != null ) {
      // The next monomer is read before removal, so the walk does not depend on the removed node's
      // links.
      nextMon = mon.next;
      if( mon.type == type ) {
	monomers.remove(mon);
      }
      mon = nextMon;
    } // End while( mon != null )
    if( monomers.nodes() == 0 ) {
      monomers = null;
    }
  }

// TODO: Extend this method to DLinkedList and just call it here...
  public final void stripGaps() {

    Monomer mon;
    Monomer nextMon;

    if( monomers == null ) {
      return;
    }
    mon = (Monomer) monomers.head();
    while( mon != null ) {
      nextMon = mon.next;
      if( mon.isGap() ) {
	monomers.remove(mon);
      }
      mon = nextMon;
    } // End while( mon != null )
    if( monomers.nodes() == 0 ) {
      monomers = null;
    }
  }

// TODO: Extend this method to DLinkedList and just call it here...
  public final void stripInvalidAndGaps() {

    Monomer mon;
    Monomer nextMon;

    if( monomers == null ) {
      return;
    }
    mon = (Monomer) monomers.head();
    while( mon != null ) {
      nextMon = mon.next;
      if( !mon.isValidNonGap() ) {
	monomers.remove(mon);
      }
      mon = nextMon;
    } // End while( mon != null )
    if( monomers.nodes() == 0 ) {
      monomers = null;
    }
  }

// TODO: Extend this method to DLinkedList and just call it here...
  public final void stripNoAtoms() {

    Monomer mon;
    Monomer nextMon;

    if( monomers == null ) {
      return;
    }
    mon = (Monomer) monomers.head();
    while( mon != null ) {
      nextMon = mon.next;
      if( mon.atoms == null ) {
	monomers.remove(mon);
      }
      mon = nextMon;
    } // End while( mon != null )
    if( monomers.nodes() == 0 ) {
      monomers = null;
    }
  }

  public final void stripAllAtoms() {

    Monomer mon;

    mon = firstMon();
    while( mon != null ) {
      mon.stripAllAtoms();
      mon = mon.next;
    }
  }

  public final void stripAllBut(String [] atomNames) {

    Monomer mon;

    mon = firstMon();
    while( mon != null ) {
      mon.stripAllBut(atomNames);
      mon = mon.next;
    }
  }

  public final void stripAllButFirstAtom() {

    Monomer mon;

    mon = firstMon();
    while( mon != null ) {
      mon.stripAllButFirstAtom();
      mon = mon.next;
    }
  }

// TODO: Extend this method to DLinkedList and just call it here...
  public final void keepMonomers(int from, int to) {

    Monomer mon;
    Monomer nextMon;

    if( monomers == null ) {
      return;
    }
    mon = (Monomer) monomers.head();
    while( mon != null ) {
      nextMon = mon.next;
      // The range is inclusive and checked against monomer numbers, not list positions.
      if( (mon.n<from) || (mon.n>to) ) {
	monomers.remove(mon);
      }
      mon = nextMon;
    }
    if( monomers.nodes() == 0 ) {
      monomers = null;
    }
  }

// TODO: Extend this method to DLinkedList and just call it here...
  public final void renumberMonomers(int start) {

    Monomer mon;
    int i;

    if( monomers == null ) {
      return;
    }
    mon = (Monomer) monomers.head();
    i = start;
    while( mon != null ) {
      mon.n = i;
      mon = mon.next;
      i++;
    }
  }

// TODO: Extend this method to DLinkedList and just call it here...
  public final void renumberValidNonGapMonomers(int start) {

    Monomer mon;
    int i;

    if( monomers == null ) {
      return;
    }
    mon = (Monomer) monomers.head();
    i = start;
    while( mon != null ) {
      if( mon.isValidNonGap() ) {
	mon.n = i++;
      }
      else {
	// Gaps and invalid monomers are given number 0.
	mon.n = 0;
      }
      mon = mon.next;
    }
  }

  public Polymer(Polymer p) {

    super(p);

    Monomer m;
    Monomer q;
    int i;

    properties = p.properties;
    if( p.monomers != null ) {
      monomers = new DLinkedList();
      // New Monomer objects are filled by copyDataFrom. Name and data come from super(p).
      for( i=0; i<p.monomers.nodes(); i++ ) {
	m = newMonomer();
	q = p.monomer(i);
	m.copyDataFrom(q);
	monomers.insertNodeLast(m);
      }
    }
    else {
      monomers = null;
    }
    if( p.monDistance != null ) {
      monDistance = new DHalfMatrix(p.monDistance);
    }
    chainID = p.chainID;
  }

  public Polymer(String str) {   // WARNING: It is the caller's responsibility to set appropriate properties bits

    this();     // chainID is set up inside default constructor, so this method doesn't need to do it

    int i;
    Monomer mon;

    monomers = new DLinkedList();
    // One monomer per character, numbered from 1. Properties stay 0.
    for( i=0; i<str.length(); i++ ) {
      mon = newMonomer(str.charAt(i));
      monomers.insertNodeLast(mon);
    }
    renumberMonomers(1);
  }

  public Polymer copy() {

    return new Polymer(this);
  }

  public void reverse() {

    // A reversed polymer gets an "R" prefix, so reversing twice gives "RR".
    if( name == null ) {
      name = "R";
    }
    else {
      name = "R" + name;
    }
    if( monomers != null ) {
      monomers.reverse();
    }
  }

  public Polymer reverseCopy() {

    Polymer p;

    p = copy();
    p.reverse();
    return p;
  }

  protected Polymer splitCopy() {      // Subclasses return pieces of their own type

    return new Polymer();
  }

// TO DO: Monomers should probably contain extra information as type "Object" in order to
//        make copyAtoms simply a leaf method separately defined in monomer subclasses
  public final void copyAtoms(Polymer p) {

    Monomer m;
    Monomer q;

    if( monomers==null || p.monomers==null ) {
      return;
    }
    m = (Monomer) monomers.head();
    q = (Monomer) p.monomers.head();
    // Pairs are matched by position, and the copy stops at the end of the shorter chain.
    while( m!=null && q!=null ) {
      m.copyAtoms(q);
      m = m.next;
      q = q.next;
    }
  }

// Computes global alignment score for every combination of residues
  private final void computeMatrix(double [][] matrix, Polymer p, ScoreList scorer) {

    Monomer m, q;
    int a, b;
    int n, t;

    n = nMonomers();
    t = p.nMonomers();

// Precompute scores for each possible alignment point
    for( a=0, m=(Monomer)monomers.head(); a<n; a++, m=m.next ) {
      for( b=0, q=(Monomer)p.monomers.head(); b<t; b++, q=q.next ) {
	matrix[a][b] = scorer.totalScore(m,q);
      }
    }
  }

  private final void nailMatrix(double [][] matrix, Polymer p, int [] array) {

    int a, b;
    int n, t;

    n = nMonomers();
    t = p.nMonomers();

// Make sure already aligned pieces don't change!
    for( a=0; a<n; a++ ) {
      // An entry of -1 means unaligned. The array needs at least nMonomers() entries.
      b = array[a];
      if( b != -1 ) {
	matrix[a][b] = -10000.0;
      }
    }
  }

  public final double globalAlign(Polymer pol, AlignmentParameters params, Alignment nail) {

    Alignment al;

    al = getGlobalAlignment(pol,params,nail);
    if( al != null ) {
      al.arrayToPolymers();
      return al.lastScore;
    }
    return Double.NaN;
  }

  public final double globalAlign(Polymer p, GapModel gapModel, ScoreList scoreModel,
                                  int [] nail) {

    Alignment al;

    al = null;
    if( nail != null ) {
      al = new Alignment(this, p, nail);
    }
    return globalAlign(p,new AlignmentParameters(gapModel,scoreModel),al);
  }

// Returns an alignment object
// If the nail alignment is not null, its aligned positions are fixed in the score matrix
  public final Alignment getGlobalAlignment(Polymer p, AlignmentParameters params, Alignment nail) {

    ScoreList score;
    GapModel gap;
    Alignment al;
    int [][] fromI;
    int [][] fromJ;
    double [][] matrix;
    int n;
    int t;
    int i, j, I, J;

    al = null;
    score = params.scoreList;
    gap = params.gapModel;
    if( score == null || gap == null ) {
      return al;
    }

    // This strips gaps and invalid monomers from both polymers in place, so callers lose them.
    // Nail indices must refer to positions after stripping.
    stripInvalidAndGaps();
    p.stripInvalidAndGaps();

    n = nMonomers();
    t = p.nMonomers();
    if( n==0 || t==0 ) {
      return al;
    }

    al = new Alignment(n);
    al.seq = this;
    al.fold = p;
    matrix = new double[n+1][t+1];
    fromI = new int[n+1][t+1];
    fromJ = new int[n+1][t+1];

// Precompute scores for each possible alignment point
    computeMatrix(matrix,p,score);

// Fix the pairs already aligned by the nail alignment
    if( nail != null ) {
      nailMatrix(matrix,p,nail.sfArray);
    }

// Fill in the global alignment matrix and its traceback pointers
    gap.processGlobalMatrix(matrix,fromI,fromJ,this,p);

    // The score for the whole alignment sits in the last cell, which processGlobalMatrix is
    // expected to fill.
    al.lastScore = matrix[n][t];
    i = fromI[n][t];
    j = fromJ[n][t];
// Follow the traceback pointers until they reach the end position
    for( ; ; ) {
      al.setAligned(i,j);
      I = i;
      J = j;
      i = fromI[I][J];
      j = fromJ[I][J];
      if( i==n || j==t ) {
	break;
      }
    }

    return al;
  }

// No need to align, just compare scores (slight advantage over using getAlignment)
  public final double globalCompare(Polymer p, GapModel gap, ScoreList score) {

    return globalCompare(p,new AlignmentParameters(gap,score));
  }

// No need to align, just compare scores (slight advantage over using getAlignment)
  public final double globalCompare(Polymer p, AlignmentParameters params) {

    ScoreList score;
    GapModel gap;
    int [][] fromI;
    int [][] fromJ;
    double [][] matrix;
    int n;
    int t;

    score = params.scoreList;
    gap = params.gapModel;
    if( score == null ) {
      return 0.0;
    }

    // Only gaps are stripped here, not invalid monomers, and both polymers are changed in place.
    stripGaps();
    p.stripGaps();

    n = nMonomers();
    t = p.nMonomers();
    if( n==0 || t==0 ) {
      return 0.0;
    }

    matrix = new double[n+1][t+1];
    fromI = new int[n+1][t+1];
    fromJ = new int[n+1][t+1];

// Precompute scores for each possible alignment point
    computeMatrix(matrix,p,score);

// Fill in the global alignment matrix to determine gaps
    gap.processGlobalMatrix(matrix,fromI,fromJ,this,p);

    return matrix[n][t];
  }

// No need to align, just compare scores
// Shouldn't be any need to remove invalid residues, so perform no corrections here
  public final double quickCompare(Polymer p, double open, double extend) {  // Returns total "distance" score between them
    // The score is negated, so with the identity scorer a larger result means less similar. The
    // defaults are open 1, extend 0.
    return 0.0 - globalCompare(p,new AlignmentParameters(new GapAffine(open,extend),new ScoreList(new ScoreID())));
  }

// No need to align, just compare scores
  public final int quickCompare(Polymer p) {  // Returns total "distance" score between them

    // The cast truncates toward zero.
    return (int) quickCompare(p,1.0,0.0);
  }

// Useful for debugging and to get pre-aligned data
  public final void quickAlign(Polymer p, double open, double extend) {
    globalAlign(p,new AlignmentParameters(new GapAffine(open,extend),new ScoreList(new ScoreID())), null);
  }

// Useful for debugging and to get pre-aligned data
  public final void quickAlign(Polymer p) {

    quickAlign(p,1.0,0.0);
  }

  public final void alignToArray(int [] a) {

    Monomer mon;
    int index;
    int point;
    int lastPos;

    stripGaps();
    if( monomers == null ) {
      return;
    }
    lastPos = 0;
    index = 0;
    mon = (Monomer) monomers.head();
    while( mon != null ) {
      int j;

      // a[index] is the aligned position of the index-th monomer, and that many minus lastPos gap
      // monomers go in front of it. For example, a = {0,3,4} on "ABC" gives "A..BC". With -1, no
      // gaps are inserted and lastPos stays the same.
      point = a[index];
      for( j=0; j < point-lastPos; j++ ) {
	Monomer g = newMonomer('.');
	monomers.insertNodeBefore(g, mon);
      }
      if( point != -1 ) {
	lastPos = point+1;
      }
      mon = mon.next;
      index++;
    }
  }

// Useful for debugging and to get pre-aligned data
  public final void correctAlignSeq(int [] mapTo) {

    alignToArray(mapTo);
  }

  public final void alignToInverseArray(int [] a) {

    Monomer mon;
    int index;
    int lastPos;

    stripGaps();
    if( monomers == null ) {
      return;
    }
    lastPos = 0;
    mon = (Monomer) monomers.head();
    for( index=0; index<a.length && mon!=null; index++ ) {
      int g;

      // a[index] is the monomer at aligned position index, and -1 means a gap goes there. For
      // example, a = {0,-1,1} on "AB" gives "A.B". Gaps after the last monomer are not added,
      // because the loop stops once mon is null.
      if( a[index] == -1 ) {
	Monomer G = newMonomer('.');
	monomers.insertNodeBefore(G, mon);
      }
      else {
	// Step past the monomers up to and including a[index], counted from lastPos.
	for( g=0; g<a[index]-lastPos+1 && mon!=null; g++ ) {
	  mon = mon.next;
	}
	lastPos = a[index]+1;
      }
    }
  }

// Useful for debugging and to get pre-aligned data
  public final void correctAlignFold(int [] mapTo) {

    alignToInverseArray(mapTo);
  }

  public final void pad(int len) {

    Monomer mon;
    int n;
    int i;

    n = nMonomers();
    if( len <= n ) {
      return;
    }
    if( n == 0 ) {
      monomers = new DLinkedList();
    }
    for( i=0; i < len-n; i++ ) {
      mon = newMonomer('.');
      monomers.insertNodeLast(mon);
    }
  }

  public void translate(DVector vec) {

    Monomer mon;

    super.translate(vec);

    if( monomers == null ) {
      return;
    }

    mon = (Monomer) monomers.head();
    while( mon != null ) {
      mon.translate(vec);
      mon = mon.next;
    }
  }

// TO DO: Make this effectively private
  public void rotate(DMatrix rot) {

    Monomer mon;

    super.rotate(rot);

    if( monomers == null ) {
      return;
    }

    mon = (Monomer) monomers.head();
    while( mon != null ) {
      mon.rotate(rot);
      mon = mon.next;
    }
  }

  public void transform(DMatrix m) {

    Monomer mon;

    super.transform(m);

    if( monomers == null ) {
      return;
    }

    mon = (Monomer) monomers.head();
    while( mon != null ) {
      mon.transform(m);
      mon = mon.next;
    }
  }

  public DVector centerOfMass() {

    DVector com;

    com = new DVector(3);
    centerOfMass(com);
    return com;
  }

// Atom-weighted average of the monomer centers of mass
  public void centerOfMass(DVector com) {

    int n;
    DVector cm;
    Monomer m;
    int na;

    n = 0;
    com.setValue(0.0d);
    if( monomers == null ) {
      return;
    }

    cm = new DVector(3);
    m = (Monomer) monomers.head();
    while( m != null ) {
      na = m.nAtoms();
      if( na > 0 ) {
	m.centerOfMass(cm);
	// Each monomer's center is weighted by its atom count. For example, 2 atoms centered at x=0
	// and 1 atom at x=3 give x=1. With no atoms the result stays zero.
	n += na;
	cm.multiply(na);
	com.add(cm);
      }
      m = m.next;
    }
    if( n > 1 ) {      // Skip divide and round-off error if n==1
      com.divide(n);
    }
  }

  protected Polymer [] autoSplit() {    // Splits by '!' chain separation character

    Monomer mon;
    Monomer next;
    Polymer [] subPolymer;
    int i;
    int s, n;
    char chainID;
    char prevChainID;
    int sameChainCount;

    s = 0;
    n = 0;
    i = 0;
    mon = firstMon();
    // First pass: s counts non-empty runs between '!' markers. For example, "AB!!C!" gives 2
    // pieces.
    while( i < nMonomers() ) {
      if( mon.type == '!' ) {
	if( n > 0 ) {
	  s++;
	}
	n = 0;
	setProperty(2);     // Bit 2: split characters present
      }
      else {
	n++;
      }
      i++;
      mon = mon.next;
    }
    if( n > 0 ) {
      s++;
    }

    // Nothing is split unless there are two pieces or a marker was seen. Markers with no residues
    // give an empty array.
    if( s<2 && !getProperty(2) ) {        // Nothing to split
      return null;
    }

    subPolymer = new Polymer[s];
    for( i=0; i<s; i++ ) {
      subPolymer[i] = splitCopy();
      subPolymer[i].properties = properties;
      subPolymer[i].clearProperty(2);
      subPolymer[i].monomers = new DLinkedList();
    }

    s = 0;
    n = 0;
    mon = firstMon();
    while( mon != null ) {
      next = mon.next;
      if( mon.type == '!' ) {
	if( n > 0 ) {
	  s++;
	}
	n = 0;
	// A marker's chain ID applies to the piece that follows it. When markers come back to back,
	// the last one wins.
	chainID = (char) mon.n;    // Split markers carry the chain ID in their number
	if( chainID == '?' ) {
	  chainID = ' ';
	}
	// A trailing marker moves s past the last piece, and this guard keeps it in range.
	if( s < subPolymer.length ) {
	  subPolymer[s].chainID = chainID;
	}
      }
      else {
	n++;
	// Links are cleared before the monomer moves to its piece's list.
	mon.next = null;
	mon.prev = null;
	if( s < subPolymer.length ) {
	  subPolymer[s].monomers.insertNodeLast(mon);
	}
      }
      mon = next;
    } // End while( mon != null )

// Name each piece after the chain ID, numbering repeated chain IDs
    if( name != null ) {
      // For name "X" with chains A, A, B, the pieces are named "XA", "XA_1", "XB". Because chainID
      // starts as blank, a leading blank chain is numbered at once: blank, blank gives "X_1",
      // "X_2".
      chainID = ' ';
      sameChainCount = 0;
      for( s=0; s<subPolymer.length; s++ ) {
	prevChainID = chainID;
	chainID = subPolymer[s].chainID;
	if( chainID == prevChainID ) {
	  sameChainCount++;
	  if( chainID != ' ' ) {
	    subPolymer[s].name = name + chainID + "_" + String.valueOf(sameChainCount);
	  }
	  else {
	    subPolymer[s].name = name + "_" + String.valueOf(sameChainCount);
	  }
	}
	else {
	  sameChainCount = 0;
	  if( chainID != ' ' ) {
	    subPolymer[s].name = name + String.valueOf(chainID);
	  }
	  else {
	    subPolymer[s].name = new String(name);
	  }
	}
      }
    }

    for( s=0; s<subPolymer.length; s++ ) {
      if( subPolymer[s].monomers.nodes() == 0 ) {
	subPolymer[s].monomers = null;
      }
    }
    // This polymer gives up its monomers to the pieces.
    monomers = null;

    return subPolymer;
  }

// To avoid having multiple overloaded methods for "DNA", "RNA", etc, etc, make primary one use
// "Polymer" parameters, since the subclasses can be easily cast to it, but not vice versa
  public static void minareaSuperimpose(Polymer p, Polymer q) {

    AlignmentSet aln;

    aln = new AlignmentSet();
    aln.seq = p;
    aln.fold = q;
    aln.minareaSuperimpose();
  }

  public void kludgeChainID() {

    if( name!=null && name.length()>4 ) {
      // The fifth character of the name is taken as the chain ID, and '_' means blank. For
      // example, "1abcA" gives 'A'.
      chainID = Character.toUpperCase(name.charAt(4));
      if( chainID == '_' ) {
	chainID = ' ';
      }
    }
  }

// Remember that Monomers have their own "stripAtomsByName(String)", and other names, so don't merge these!
  public final void stripAtomsByName(String atm) {

    Monomer mon;

    mon = firstMon();
    while( mon != null ) {
      mon.stripAtomsByName(atm);
      mon = mon.next;
    }
  }

}
