package cohen.mol;

import cohen.io.Printf;
import cohen.math.DVector;
import cohen.util.DLinkedList;
import cohen.util.JMC;
import cohen.util.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/** This class does lots of things, which all seem relevant to researcher dealing with 
    biomolecules (e.g., proteins or nucleic acids) on a fundamental level. The problem is that
    a Residue reads and writes certain other information that should probably be stored in other
    classes. A researcher may wish to pull Residue apart to create his own monomer class.<br>
    <br>
    One-letter codes can be one of:<br>
    readable = "-ARNDCQEGHILKMFPSTWYV" (ordinal)<br>
    Defay = "-ACDEFGHIKLMNPQRSTVWY"<br>
    simple = "-ABCDEFGHIKLMNPQRSTVWXYZU*" (used by NCBI blast)<br>
*/
public class Residue extends Monomer {
  public static final String oneLetter = "-ARNDCQEGHILKMFPSTWYV";
  public static final String oneLetterDefay = "-ACDEFGHIKLMNPQRSTVWY";
  public static final String threeLetter = "NUL ALA ARG ASN ASP CYS GLN GLU GLY HIS ILE LEU LYS MET PHE PRO SER THR TRP TYR VAL ";
  public static final String oneLetterBLAST = "-ABCDEFGHIKLMNPQRSTVWXYZU*";

  /**
   * structure and predStructure stay '?' until read.
   */
  public char structure, predStructure;
  /** A neural networks prediction of the probability that the residue is is type H or E. 
      The remaining probability (which is 1.0-predH-predE) is attributed to type C. */
  public double predH, predE;

  /**
   * NaN means undefined. It is written and read as 1000.0.
   */
  public double cPhi, cPsi, cAlpha, cTau;

  /** The (probable) exposed area in Angstroms^2. This is used by Access. */
  public double exposedArea;
  // private biggest values
  private static double defayBiggest[]=null;
  /**
   * This is the percentage of the type's largest area, as set by readAccess.
   */
  public double pctExposed;
  // the Defay lower and upper bounds
  private static final double defayBreakLow = 7.23029839326702;
  private static final double defayBreakHigh = 28.8963774220725;
  // the environment values: -1 undefined, 0 low, 1 medium, and 2 is high
  public int env; // not particularly useful, but sometimes is nice to have lying around
  // variance bounds.
  private static final double midPhobic=0.000084;
  private static final double midPhillic=0.0027;

  public Residue() {
    super();
    structure=predStructure='?';
    predE=predH=0.0;
    cTau=cAlpha=cPsi=cPhi=pctExposed=exposedArea=Double.NaN;
    env=-1;
  }

  public Residue(char znType) {
    this();
    type=znType;
  }

  public Residue(Residue znR) {
    // this() is not called. copyDataFrom sets every Residue field from znR.
    copyDataFrom(znR);
  }

  public Residue(String znType) {
    this();
    try {	    
      // An unknown three-letter name leaves type as the default constructor set it.
      type=three2One(znType);
    } catch (IllegalArgumentException e) {}
  }

  /**
   * This is the CA-CA-CA angle centred on this residue. It needs both neighbours and is NaN
   * otherwise.
   */
  public final double alpha() {
    Atom a1=null, a2, a3;
    if(prev!=null) a1=prev.atomSearch("CA");
    a2=atomSearch("CA");
    if(next!=null) a3=next.atomSearch("CA");
    else a3=null;
    if((a1==null)||(a2==null)||(a3==null)) return(Double.NaN);
    return(Atom.bondAngle(a1, a2, a3));
  }

  public void copyDataFrom(Monomer znM) {
    super.copyDataFrom(znM);
    if (znM instanceof Residue) {
      structure=((Residue)znM).structure;
      predStructure=((Residue)znM).predStructure;
      predH=((Residue)znM).predH;
      predE=((Residue)znM).predE;
      cPhi=((Residue)znM).cPhi;
      cPsi=((Residue)znM).cPsi;
      cAlpha=((Residue)znM).cAlpha;
      cTau=((Residue)znM).cTau;
      exposedArea=((Residue)znM).exposedArea;
      pctExposed=((Residue)znM).pctExposed;
      env=((Residue)znM).env;
    }
  }

  public DLinkedList.Node copyNode() {
    return (new Residue(this));
  }

  /** Checks whether the string occurs in the three-letter amino acid table. */
  public static final boolean is3Res(String znS) {
    // This is a plain substring search of the table text, not a lookup of whole entries.
    return (threeLetter.indexOf(znS)!=-1);
  }

  public boolean isGap() {
    // Any of '.', '-' or '~' counts as a gap.
    if ((type=='.')||(type=='-')||(type=='~')) return(true);
    return(false);
  }

      /**
       Determines if the char is a valid amino acid type or a '-'
      */
  public static final boolean isRes(char znType) {
    // B and Z are accepted as N and E. '-' is valid because it is index 0 of oneLetter.
    if (znType=='B') znType='N';
    if (znType=='Z') znType='E';
    if (oneLetter.indexOf(znType)==-1) return(false);
    return(true);
  }
  public boolean isValidType() {
    return(isRes(type));
  }
  public void makeVirtualCB() {
    Atom a1=atomSearch("N");
    Atom a2=atomSearch("CA");
    Atom a3=atomSearch("C");
    // All three backbone atoms are needed, otherwise nothing is added.
    if((a1==null)||(a2==null)||(a3==null)) return;
    AtomNode aN=new AtomNode();
    aN.name=new String("CB");
    // The CB is placed from C, N and CA with fixed internal coordinates, and it is appended after
    // the existing atoms.
    aN.find4(a3, a1, a2, 1.532675,1.919475,-2.132964);
    if(atoms==null) atoms=new DLinkedList();
    atoms.insertNodeLast(aN);
  }
  public static final char num2Res(int znNum)
    throws IllegalArgumentException {
    char retVal;
    try {
      // Index 0 gives '-', and 1..20 give the residues in oneLetter order.
      retVal=oneLetter.charAt(znNum);
    } catch (IndexOutOfBoundsException e) {
      throw new IllegalArgumentException("Residue number must be 0..20");
    }
    return(retVal);
  }
  public static final char num2ResDefay(int znNum)
    throws IllegalArgumentException {
    char retVal;
    try {
      retVal=oneLetterDefay.charAt(znNum);
    } catch (IndexOutOfBoundsException e) {
      throw new IllegalArgumentException("Residue number must be 0..20");
    }
    return(retVal);
  }
  public static final String one2Three(char znType)
    throws IllegalArgumentException {
    if (znType=='B') znType='N';
    if (znType=='Z') znType='E';
    int a=oneLetter.indexOf(znType);
    if (a==-1) throw(new IllegalArgumentException("'"+String.valueOf(znType)+"is not a valid amino acid"));
    // Turns the one-letter index into the start of its four-wide three-letter entry. For example,
    // 'R' is index 2, which gives offset 8 and "ARG".
    a*=4;
    return(threeLetter.substring(a, a+3));
  }
  /**
   * This is the dihedral C(i-1)-N-CA-C. It is NaN for the first residue or when an atom is
   * missing.
   */
  public final double phi() {
    Atom a1=null, a2, a3, a4;
    if(prev!=null) a1=prev.atomSearch("C");
    a2=atomSearch("N");
    a3=atomSearch("CA");
    a4=atomSearch("C");
    if( ((a1==null)||(a2==null)) ||
	((a3==null)||(a4==null)) ) return(Double.NaN);
    return(Atom.dihedralAngle(a1, a2, a3, a4));
  }
  /**
   * This is the dihedral N-CA-C-N(i+1). It is NaN for the last residue or when an atom is missing.
   */
  public final double psi() {
    Atom a1, a2, a3, a4=null;
    a1=atomSearch("N");
    a2=atomSearch("CA");
    a3=atomSearch("C");
    if(next!=null) a4=next.atomSearch("N");
    if( ((a1==null)||(a2==null)) ||
	((a3==null)||(a4==null)) ) return(Double.NaN);
    return(Atom.dihedralAngle(a1, a2, a3, a4));
  }

  /** Will read the DSSP ACCESS file format. */
  public final boolean readAccess(BufferedReader znBR) {
    String s;
    try {
      do {
        s=znBR.readLine();
        if (s==null) throw(new IOException());
        // Reading stops at an END line as well as at end of input, and both return false.
        if (s.indexOf("END")==0) throw(new IOException()); // hack so we can read in whole PDB files to grab the first RES record
      } while (s.indexOf("ATOM      0  T ")!=0); // it's a TER atom			
    } catch (IOException e) {
      return(false);
    }
    // Columns 17-20 hold the residue name, 22-26 its number and 60-65 the area. An unknown name
    // throws IllegalArgumentException, which is not caught.
    type=three2One(s.substring(17, 20));
    n=StringUtil.atoi(s, 22, 26);
    exposedArea=StringUtil.atof(s, 60, 65);
    int num=res2Num(type);
    // Index 0 is the gap '-', which has no exposure value.
    if (num==0) return(false);
    // Loaded once and shared by every Residue. If the resource is missing, JMC.fatal is called.
    if (defayBiggest==null) {
      DVector biggest=new DVector();
      try {
        InputStream in=this.getClass().getResourceAsStream("lib/defay.biggest.dat");
        if (in==null) throw(new IOException());
        BufferedReader read=new BufferedReader(new InputStreamReader(in));
        biggest.load(read);
        read.close();
      } catch (IOException e) {
        JMC.fatal("Couldn't load resource lib/defay.biggest.dat");
      }
      defayBiggest=biggest.data;
    }
    // The table has no entry for the gap, so it is indexed from num-1. The result is the exposed
    // area as a percentage of the table's value for that type.
    pctExposed=exposedArea/defayBiggest[num-1]*100.0;
    if (pctExposed<defayBreakLow) env=0;
    else if (pctExposed<defayBreakHigh) env=1;
    else env=2;
    return(true);
  }
  /** Reads a residue record in the format "ACCESS %5d %c %d" with an optional percent exposed. */
  public void readAccessRecord(String znS)
    throws IOException {
    // "ACCESS %5d " is 13 characters, so the type letter is at 13. A letter that is not a residue
    // code skips the match check.
    char rec=znS.charAt(13);
    if ((type!=rec)&&(this.isRes(rec))) throw(new IOException("ACCESS record '"+rec+"' for residue "+n+" doesn't match '"+type+"' in sequence"));
    env=StringUtil.atoi(znS, 14);
    int num=znS.indexOf(' ', 15);
    if (num!=-1) {
      exposedArea=StringUtil.atod(znS, num);
      num=znS.indexOf(' ', 1+num);
      if (num!=-1) {
        pctExposed=StringUtil.atod(znS, num);
      }
    }
  }
  /** Reads a residue record in the format "ANGLE %5d %c %f %f %f %f" without an optional exposed area. It's acceptable for
      some or all angles to be undefined and represented by a 1000.0. */
  public void readAngleRecord(String znS)
    throws IOException {
    // "ANGLE %5d " is 12 characters, so the type letter is at 12 and the angles start after the
    // following space.
    char rec=znS.charAt(12);
    if ((type!=rec)&&(this.isRes(rec))) 
      throw(new IOException("ANGLE record '"+rec+"' for residue "+n+" doesn't match '"+type+"' in sequence"));
    StringTokenizer st=new StringTokenizer(znS.substring(14), " ");
    try {
      cPhi=StringUtil.atod(st.nextToken());
      // 1000.0 is the on-disk marker for an undefined angle. The writers emit it for NaN.
      if (cPhi==1000.0) cPhi=Double.NaN;
      cPsi=StringUtil.atod(st.nextToken());
      if (cPsi==1000.0) cPsi=Double.NaN;
      cAlpha=StringUtil.atod(st.nextToken());
      if (cAlpha==1000.0) cAlpha=Double.NaN;
      cTau=StringUtil.atod(st.nextToken());
      if (cTau==1000.0) cTau=Double.NaN;
    } catch (NoSuchElementException e) {
      throw(new IOException("Residue::readAngleRecord : bad ANGLE record : "+znS));
    }
  }
  /** Reads a residue record as formatted in .conv files. This will include environment and psi-phi-alpha-tau angles. */
  public final boolean readConv(BufferedReader znBR) {
    String s="";
    int num=0;
    try {
      // The mark covers 512 characters. reset restores the line only if fewer were read since the
      // mark.
      znBR.mark(512);  // just skip some reasonable number of bytes in case we blunder into a record
      do {
	s=znBR.readLine();
	if (s==null) throw(new IOException());
      } while (s.indexOf('#')==0);
      // A line starting with 'C' is pushed back, so another reader can take it, and false is
      // returned.
      if (s.indexOf('C')==0) { // Could be a razor file
	znBR.reset();
	return(false);
      }
    } catch (IOException e) {
      return(false);
    }
    StringTokenizer st=new StringTokenizer(s, " ");
    try {
      n=StringUtil.atoi(st.nextToken());
      num=StringUtil.atoi(st.nextToken());
      env=StringUtil.atoi(st.nextToken());
      if (st.hasMoreElements()) {
	cPhi=StringUtil.atod(st.nextToken());
	if (cPhi==1000.0) cPhi=Double.NaN;
	cPsi=StringUtil.atod(st.nextToken());
	if (cPsi==1000.0) cPsi=Double.NaN;
	cAlpha=StringUtil.atod(st.nextToken());
	if (cAlpha==1000.0) cAlpha=Double.NaN;
	cTau=StringUtil.atod(st.nextToken());
	if (cTau==1000.0) cTau=Double.NaN;
	// The structure defaults to '-' when angles are present but no structure token follows.
	structure='-';
      }
      if (st.hasMoreElements()) {
	structure=st.nextToken().charAt(0);
      }
    } catch (NoSuchElementException e) {
      return(false);
    }
    type=num2ResDefay(num);
    return(true);
  }
  /** Will read the DSSP file format. */
  public final boolean readDSSP(BufferedReader znBR)
    throws IOException {
    String s;
    s=znBR.readLine();
    if (s==null) return(false);
    n=StringUtil.atoi(s, 5);
    type=s.charAt(13);
    // DSSP writes bridged cysteines as lower-case letters, so any lower-case type is read as 'C'.
    if (Character.isLowerCase(type)) type='C';
    structure=s.charAt(16);
    predStructure=s.charAt(11);
    return(true);
  }
  /** Reads a DSSP residue record in the format "DSSP %5d %c %c". */
  public void readDSSPRecord(String znS)
    throws IOException {
    // "DSSP %5d " is 11 characters, so the type is at 11 and the structure at 13.
    char rec=znS.charAt(11);
    if ((type!=rec)&&(this.isRes(rec))) 
      throw(new IOException("DSSP record '"+rec+"' for residue "+n+" doesn't match '"+type+"' in sequence"));
    structure=znS.charAt(13);
  }
  /** Reads a residue record as written by writeEA, skipping comment lines. */
  public final boolean readEA(BufferedReader znBR) {
    String s;
    try {
      znBR.mark(512); // just skip some reasonable number of bytes in case we blunder into a record
      do {
	s=znBR.readLine();
	if (s==null) throw(new IOException());
      } while (s.indexOf('#')==0);
      // A '*' line or one shorter than 12 characters is not a record. It is pushed back for
      // another reader.
      if (s.indexOf('*')==0
	  || s.length()<12) {
	znBR.reset();
	return(false);
      }
    } catch (IOException e) {
      return(false);
    }
    // Fixed columns are used: number 0-4, type 6, structure 8, prediction 10, and from 11 the
    // percentages. '%' is a delimiter, so the signs are dropped before dividing by 100.
    n=StringUtil.atoi(s, 0, 5);
    type=s.charAt(6);
    structure=s.charAt(8);
    predStructure=s.charAt(10);
    StringTokenizer st=new StringTokenizer(s.substring(11), " %");
    try {
      predH=StringUtil.atof(st.nextToken())/100.0;
      predE=StringUtil.atof(st.nextToken())/100.0;
    } catch (NoSuchElementException e) {
      return(false);
    }
    return(true);
  }
  /** Reads a residue record in the format "JMCSTR %5d %c %c %c %f %f %f" with an optional 0 3 angle string. It's acceptable for
      some or all of the angles to be undefined and represented by a 1000.0. */
  public void readJMCSTR(String znS)
    throws IOException {
    char rec=znS.charAt(13);
    if ((type!=rec)&&(this.isRes(rec)))
      throw(new IOException("JMCSTR record '"+rec+"' for residue "+n+" doesn't match '"+type+"' in sequence"));
    n=StringUtil.atoi(znS, 6, 12);
    structure=znS.charAt(15);
    predStructure=znS.charAt(17);
    StringTokenizer st=new StringTokenizer(znS.substring(18), " %");
    try {
      predH=StringUtil.atof(st.nextToken())/100.0;
      predE=StringUtil.atof(st.nextToken())/100.0;
      // The third percentage (C) is discarded, because it is always 1-predH-predE. The environment
      // and angles that follow are optional.
      st.nextToken();
      if (st.hasMoreTokens()) {
        env=StringUtil.atoi(st.nextToken());
        cPhi=StringUtil.atod(st.nextToken());
        if (cPhi==1000.0) cPhi=Double.NaN;
        cPsi=StringUtil.atod(st.nextToken());
        if (cPsi==1000.0) cPsi=Double.NaN;
        cAlpha=StringUtil.atod(st.nextToken());
        if (cAlpha==1000.0) cAlpha=Double.NaN;
        cTau=StringUtil.atod(st.nextToken());
        if (cTau==1000.0) cTau=Double.NaN;
      }
    } catch (NoSuchElementException e) {
      throw(new IOException("Residue::readJMCSTR : bad JMCSTR record : "+znS));
    }
  }
  /** Reads a PREDSS residue record in the format "PREDSS %5d %c %c %f %f" with an optional probability string. */
  public void readPredSSRecord(String znS)
    throws IOException {
    char rec=znS.charAt(13);
    if ((type!=rec)&&(this.isRes(rec))) 
      throw(new IOException("PREDSS record '"+rec+"' for residue "+n+" doesn't match '"+type+"' in sequence"));
    // "PREDSS %5d " is 13 characters. Here the probabilities are stored as written, not divided by
    // 100, which matches writePredSSRecord.
    predStructure=znS.charAt(15);
    if(znS.length()>16) {
      StringTokenizer st=new StringTokenizer(znS.substring(16), " ");
      try {
	predH=StringUtil.atof(st.nextToken());
	predE=StringUtil.atof(st.nextToken());
      } catch (NoSuchElementException e) {
	throw(new IOException("Residue::readPREDSS : bad PREDSS record : "+znS));
      }
    }
  }
  /** Reads from a .prof file but skips comment lines. */
  public boolean readProf(BufferedReader znBR) {
    String s;
    try {
      znBR.mark(512); // just skip some reasonable number of bytes in case we blunder into a record
      do {
	s=znBR.readLine();
	if (s==null) throw(new IOException());
      } while (s.indexOf('#')==0);
      if (s.indexOf('*')==0) {
        znBR.reset();
	return(false);
      }
    } catch (IOException e) {
      return(false);
    }
    StringTokenizer st=new StringTokenizer(s, " ");
    try {
      n=StringUtil.atoi(st.nextToken());
      type=st.nextToken().charAt(0);
      structure=st.nextToken().charAt(0);
      predStructure=st.nextToken().charAt(0);
      predH=StringUtil.atof(st.nextToken());
      predE=StringUtil.atof(st.nextToken());
      // '!' is accepted as a type without the profile scan.
      if (isRes(type) || type=='!') return(true);
      int max=-1;
      // Otherwise the type is the column with the largest of the 20 counts. Because the comparison
      // is strict, the first of equal maxima wins.
      for (int i=0;i<20;i++) { // type is probably not set
	int num=StringUtil.atoi(st.nextToken());
	if (num>max) {
	  max=num;
	  // oneLetter index 0 is '-', so column i maps to residue i+1.
	  type=num2Res(i+1); // offset for '-' character
	}
      }
    } catch (NoSuchElementException e) {
      return(false);
    }
    return(true);
  }
  /** Reads a residue record as formatted in .var files. This will include environment and phobicity variance. */
  public final boolean readVar(BufferedReader znBR) {
    String s="";
    double phobic=0.0, phillic=0.0;
    try {
      znBR.mark(512);  // just skip some reasonable number of bytes in case we blunder into a record
      s=znBR.readLine();
      if (s==null) throw(new IOException());
    } catch (IOException e) {
      return(false);
    }
    StringTokenizer st=new StringTokenizer(s, " ");
    try {
      n=StringUtil.atoi(st.nextToken());
      type=st.nextToken().charAt(0);
      // The third field is skipped. Two hydrophobic and four hydrophilic variances are then
      // summed.
      st.nextToken();
      phobic+=StringUtil.atod(st.nextToken());
      phillic+=StringUtil.atod(st.nextToken());
      phobic+=StringUtil.atod(st.nextToken());
      phillic+=StringUtil.atod(st.nextToken());
      phillic+=StringUtil.atod(st.nextToken());
      phillic+=StringUtil.atod(st.nextToken());
    } catch (NoSuchElementException e) {
      return(false);
    }
    // These values are negative, to keep them apart from the 0..2 exposure classes. If a sum is
    // NaN, none of the branches match and env is left unchanged.
    if (phobic<midPhobic && phillic<midPhillic) env=-5;
    else if (phobic>=midPhobic && phillic<midPhillic) env=-4;
    else if (phobic<midPhobic && phillic>=midPhillic) env=-3;
    else if (phobic>=midPhobic && phillic>=midPhillic) env=-2;
    return(true);
  }
  /** Reads a residue record as formatted in .var2 files. This will include environment as converted from %access 
      to a 61 class environment set. <em>Warning: requires knowledge of the 20 amino acid type numbers which
      are used to seed the 61 class environment.</em> */
  public final boolean readVar2(BufferedReader znBR) {
    String s="";
    try {
      znBR.mark(512);  // just skip some reasonable number of bytes in case we blunder into a record
      do {
	s=znBR.readLine();
	if (s==null) throw(new IOException());
      } while (s.indexOf('#')==0);
      if (s.indexOf('V')==0) {
        znBR.reset();
	return(false);
      }
    } catch (IOException e) {
      return(false);
    }
    StringTokenizer st=new StringTokenizer(s, " ");
    try {
      n=StringUtil.atoi(st.nextToken());
      env=StringUtil.atoi(st.nextToken());
      // The third field is ignored.
      st.nextToken();
      if (st.hasMoreElements()) {
	predH=StringUtil.atof(st.nextToken());
	predE=StringUtil.atof(st.nextToken());
	structure='-';
      }
      if (st.hasMoreElements()) {
	structure=st.nextToken().charAt(0);
      }
    } catch (NoSuchElementException e) {
      return(false);
    }
    // The type comes from the combined class number as Defay index env/4+1, and 4*index+1 is then
    // subtracted to leave the environment. An index outside 0..20 throws IllegalArgumentException,
    // which is not caught here.
    type=num2ResDefay(env/4+1);
    env-=4*res2NumDefay(type)+1;
    return(true);
  }
  /** Reads a residue record in the format "VARTOM %5d %c %d". */
  public void readVarTomRecord(String znS)
    throws IOException {
    char rec=znS.charAt(13);
    if ((type!=rec)&&(this.isRes(rec))) 
      throw(new IOException("VARTOM record '"+rec+"' for residue "+n+" doesn't match '"+type+"' in sequence"));
    // "VARTOM %5d " puts the type at 13, and the environment is parsed from 15.
    env=StringUtil.atoi(znS, 15);
  }
  /**  Will throw an IllegalArgumentException if znChar is not a member of predefined table of amino acid
       one letter codes (oneLetter). */
  public static final int res2Num(char znType)
    throws IllegalArgumentException {
    if (znType=='B') znType='N';
    if (znType=='Z') znType='E';
    int a=oneLetter.indexOf(znType);
    if (a==-1) throw(new IllegalArgumentException("'"+String.valueOf(znType)+"' is not a valid amino acid"));
    return(a);
  }
  /**  Will throw an IllegalArgumentException if znChar is not a member of predefined table of amino acid
       one letter codes (oneLetterDefay). */
  public static final int res2NumDefay(char znType)
    throws IllegalArgumentException {
    if (znType=='B') znType='N';
    if (znType=='Z') znType='E';
    int a=oneLetterDefay.indexOf(znType);
    if (a==-1) throw(new IllegalArgumentException("'"+String.valueOf(znType)+"' is not a valid amino acid"));
    return(a);
  }
  public final void stripAllButCA() {
    if (atoms==null) return;
    AtomNode aN=(AtomNode)atoms.head();
    while (aN!=null) {
      // The successor is taken before the removal, so the walk continues past a removed node.
      AtomNode nxt=aN.next;
      if (!"CA".equals(aN.name)) atoms.remove(aN);
      aN=nxt;
    }
    // An empty list is replaced by null, as in a residue that has no atoms.
    if (atoms.nodes()==0) atoms=null;
  }
  /**
   * This is the CA dihedral over residues i-1 to i+2, so it is NaN for the first and the last two
   * residues.
   */
  public final double tau() {
    Atom a1=null, a2, a3=null, a4=null;
    if(prev!=null) a1=prev.atomSearch("CA");
    a2=atomSearch("CA");
    if(next!=null) {
      a3=next.atomSearch("CA");
      if(next.next!=null) a4=next.next.atomSearch("CA");
    }
    if( ((a1==null)||(a2==null)) ||
	((a3==null)||(a4==null)) ) return(Double.NaN);
    return(Atom.dihedralAngle(a1, a2, a3, a4));
  }
  /**  Will throw an IllegalArgumentException. */
  public static final char three2One(String znType)
    throws IllegalArgumentException {
    int a=threeLetter.indexOf(znType);
    if (a==-1) throw(new IllegalArgumentException("'"+String.valueOf(znType)+"' is not a valid amino acid"));
    // Each table entry is four characters wide ("ALA "), so the match position divided by 4 is the
    // one-letter index. For example, "ARG" is found at 8, and 8/4=2 gives 'R'. "NUL" maps to '-'.
    return(oneLetter.charAt(a/4));
  }

  public String typeName() {
    String retVal=null;
    try {
      // Non-amino-acid types fall back to the Monomer name.
      retVal=one2Three(type);
    } catch (IllegalArgumentException e) {
      retVal=super.typeName();
    }
    return(retVal);
  }
  /** Writes a residue record in the format "ACCESS %5d %c %d" with an optional percent exposed. */
  public void writeAccessRecord(Printf pw)
    throws IOException {
    pw.printf("ACCESS %5d ", n);
    pw.printf("%c ", type);
    pw.printf("%d", env);
    // Without an exposed area, pctExposed is not written either.
    if (Double.isNaN(exposedArea)) pw.printf("\n");
    else {
      pw.printf(" %f ", exposedArea);
      pw.printf("%f\n", pctExposed);
    }
  }
  /** Writes a residue record in the format "ANGLE %5d %c %f %f %f %f" without an optional exposed area. 
      It's acceptable for some or all angles to be undefined and represented by a 1000.0. */
  public void writeAngleRecord(Printf pw)
    throws IOException {
    pw.printf("ANGLE %5d ", n);
    pw.printf("%c", type);
    if (Double.isNaN(cPhi)) pw.printf(" 1000.000000");
    else pw.printf(" %f", cPhi);
    if (Double.isNaN(cPsi)) pw.printf(" 1000.000000");
    else pw.printf(" %f", cPsi);
    if (Double.isNaN(cAlpha)) pw.printf(" 1000.000000");
    else pw.printf(" %f", cAlpha);
    if (Double.isNaN(cTau)) pw.printf(" 1000.000000\n");
    else pw.printf(" %f\n", cTau);
  }
  /** Writes the residue info (type and probs of predStructure) to an already opened CASP chk file. */
  public final void writeCASP(Printf znPW)
    throws IOException {
    znPW.printf("%c", type);
    if (predStructure=='H') znPW.printf(" H %.2f\n", predH);
    else if (predStructure=='E') znPW.printf(" E %.2f\n", predE);
    else znPW.printf(" C %.2f\n", 1.0-predH-predE);
  }
  /** Writes a residue record as formatted in .conv files. */
  public final void writeConv(Printf pw)
    throws IOException {
    pw.printf("%d", n);
    int w=0;
    try {
      w=res2NumDefay(type);
    } catch (IllegalArgumentException e) {
      System.err.println(e.getMessage());
    }
    pw.printf(" %d", w);
    pw.printf(" %d", env);
    if (Double.isNaN(cPhi)) pw.printf(" 1000.000000");
    else pw.printf(" %f", cPhi);
    if (Double.isNaN(cPsi)) pw.printf(" 1000.000000");
    else pw.printf(" %f", cPsi);
    if (Double.isNaN(cAlpha)) pw.printf(" 1000.000000");
    else pw.printf(" %f", cAlpha);
    if (Double.isNaN(cTau)) pw.printf(" 1000.000000");
    else pw.printf(" %f", cTau);
    pw.printf(" %c\n", structure);
  }
  /** Writes a residue record in the format "DSSP %5d %c %c". */
  public void writeDSSPRecord(Printf pw)
    throws IOException {
    pw.printf("DSSP %5d ", n);
    pw.printf("%c ", type);
    pw.printf("%c\n", structure);
  }
  /** Writes a residue record with the H, E and C probabilities as percentages. */
  public final void writeEA(Printf pw)
    throws IOException {
    pw.printf("%5d", n);
    pw.printf(" %c", type);
    pw.printf(" %c", structure);
    pw.printf(" %c", predStructure);
    pw.printf(" %.2f%%", 100.0*predH);
    pw.printf(" %.2f%%", 100.0*predE);
    pw.printf(" %.2f%%\n", 100.0*(1.0-predH-predE));
  }
  /** Writes a residue record in the format "JMCSTR %5d %c %c %c %f %f %f" including the optional 0 3 angle string. */
  public final void writePDBStr(Printf pw)
    throws IOException {
    pw.printf("JMCSTR %5d", n);
    pw.printf(" %c", type);
    pw.printf(" %c", structure);
    pw.printf(" %c", predStructure);
    // The values are narrowed to float before formatting, so only two decimals are written.
    pw.printf(" %.2f%%", (float)(100.0*predH));
    pw.printf(" %.2f%%", (float)(100.0*predE));
    pw.printf(" %.2f%%", (float)(100.0*(1.0-predH-predE)));
    pw.printf(" %d", env);
    if (Double.isNaN(cPhi)) pw.printf(" 1000.000000");
    else pw.printf(" %f", cPhi);
    if (Double.isNaN(cPsi)) pw.printf(" 1000.000000");
    else pw.printf(" %f", cPsi);
    if (Double.isNaN(cAlpha)) pw.printf(" 1000.000000");
    else pw.printf(" %f", cAlpha);
    if (Double.isNaN(cTau)) pw.printf(" 1000.000000\n");
    else pw.printf(" %f\n", cTau);
  }
  /** Writes a residue record in the format "PREDSS %5d %c %c %f %f". */
  public void writePredSSRecord(Printf pw)
    throws IOException {
    pw.printf("PREDSS %5d ", n);
    pw.printf("%c ", type);
    pw.printf("%c ", predStructure);
    pw.printf("%f ", predH);
    pw.printf("%f\n", predE);
  }
  /** Writes a residue record as formatted in .var2 files. */
  public final void writeVar2(Printf pw)
    throws IOException {
    pw.printf("%d", n);
    // Packs the Defay type index and the environment into one class number as env+4*index+1. For
    // example, 'A' (index 1) with env 2 is written as 7. The literal 2 is the field readVar2
    // skips.
    pw.printf(" %d 2", env+4*res2NumDefay(type)+1);
    pw.printf(" %f", predH);
    pw.printf(" %f", predE);
    pw.printf(" %c\n", structure);
  }
  /** Writes a residue record in the format "VARTOM %5d %c %d". */
  public void writeVarTomRecord(Printf pw)
    throws IOException {
    pw.printf("VARTOM %5d ", n);
    pw.printf("%c ", type);
    pw.printf("%d\n", env);
  }
}
