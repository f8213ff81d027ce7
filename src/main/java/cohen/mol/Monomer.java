package cohen.mol;

import cohen.io.Printf;
import cohen.math.DMatrix;
import cohen.math.DVector;
import cohen.util.DLinkedList;
import cohen.util.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;

/**
 *** Monomer is the base class for amino acids and nucleic acids, i.e.,
 *** what go into Polymers.  <P>  A Monomer contains Atom objects which
 *** have coordinate and type information.  <P>  A simple life-cycle of
 *** a Polymer might be:  instantiated (t=Polymer()), read from a
 *** .pdb file (t.read(pdbfile)), used for some time, then written to a
 *** .yapf file (t.write(yapffile)).  For a particular application (like
 *** DNA), create proper subclasses of Monomer, Atom, and Polymer.
 **/
public class Monomer implements DLinkedList.Node {

  /**
   *** character containing the monomer's type
   **/
  public char type;

  /**
   *** numerical location of monomer within Polymer
   **/
  public int n;

  /**
   *** list of Atom within the monomer
   **/
  public DLinkedList atoms;

  // used by DLinkedList and compose a linked list.  In this case, Monomers
  // are used by Polymer (which is a wrapper around a DLinkedList) and
  // thus need those pointers.
  Monomer next;
  Monomer prev;


  /********************************
   *** Constructor and Destructor
   *** ==========================
   ********************************/

  /**
   *** Construct a monomer with all default fields.
   **/
  public Monomer() {
    type = '-';
  }

  /**
   *** Construct a monomer with all default fields, except its type.
   *** @param t character type of the monomer.
   **/
  public Monomer(char t) {
    type = t;
  }

  /**
   *** Allocate a monomer and copy the monomer data given.
   *** @param src original monomer
   **/
  public Monomer(Monomer src) {
    // next and prev are not copied, so the new Monomer starts unlinked from any list.
    copyDataFrom(src);
  }

  /**
   *** Allocate a monomer and initializes the type from the <b>first
   *** character</b> in the string given.  A '-' is used if the string
   *** is null.
   *** @param t a string containing the character type of the monomer
   **/
  public Monomer(String t) {
    if (t == null) {
      type = '-';
    } else {
      // Only the first character is used, so "ALA" gives 'A'. An empty string throws
      // StringIndexOutOfBoundsException.
      type = t.charAt(0);
    }
  }



  /**************************
   *** Methods specific to this
   *** Monomer
   *** =======================
   **************************/

  /**
   *** Lookup the given atom in the monomer by its name.
   *** @param a name of the atom to search
   *** @return the Atom requested if found, null if not found
   **/
  public final Atom atomSearch(String a) {
    if (atoms==null) return null;
    for(AtomNode cur = (AtomNode)atoms.head();  cur != null;  cur = cur.next) {
      // a must be non-null once the list has atoms. The first atom with that name is returned.
      if (a.equals(cur.name)) return cur; // found it!
    } // not found
    return null;
  }

  /**
   *** Compute the center of mass of the atoms in this monomer.
   *** (like Polymer.centerOfMass()).
   *** @return a new DVector containing the center of mass.  This vector is
   ***  automatically allocated as a 3-element vector by the method.
   **/
  public DVector centerOfMass() {
    DVector r = new DVector(3);
    centerOfMass(r);
    return r;
  }
  /** Calculate the center of mass assuming all atoms have the same mass.
      Requires that r has been previously allocated. */
  /**
   *** Compute the center of mass of the atoms in this monomer.
   *** (like Polymer.centerOfMass())
   *** @param r the DVector in which the center of mass will be returned.
   *** This vector  must be non-null and previously allocated to a 3-element
   *** vector (i.e. ((DVector)r).dim() == 3).
   **/
  public void centerOfMass(DVector r) {
    int n = 0;
    // The sum is built up in r in place, so r must be cleared first.
    r.setValue( 0.0 );
    if (atoms != null) {
      for(AtomNode curA = (AtomNode)atoms.head();  curA != null;
                                                      curA = curA.next) {
        if (curA.coord != null) {
          n++;
          r.add( curA.coord );
        }
      }
    }
    // Atoms with null coord are left out of both the sum and the count. With none counted, r stays
    // (0,0,0). With one, the sum already is its coordinate. Example: (0,0,0) and (2,4,6) give
    // (1,2,3).
    if (n>1) { r.divide(n); }
  }

  /**
   *** Return the number of atoms in this monomer.
   **/
  public int nAtoms() {
    // No list counts as zero atoms.
    if (atoms == null) return 0;
    return atoms.nodes();
  }

  /**
   *** Returns the number of Atom in this residue for which atom.coord != null.
   **/
  public int nAtomsWithCoord() {
    int n = 0;
    if (atoms != null) {
      for(AtomNode curA = (AtomNode)atoms.head();  curA != null;
                                                      curA = curA.next) {
        if (curA.coord != null) n++;
      }
    }
    return n;
  }

  /**
   *** Read an ATOM record from a PDB file
   *** @param s a String containing the ATOM record from the PDB file.
   **/
  public void readAtomRecord(String s) {
    AtomNode atom = new AtomNode();
    atom.readPDB( s );
    if (atoms==null) { atoms = new DLinkedList();}
    // The list is created on the first record, and atoms keep the order in which they were read.
    atoms.insertNodeLast( atom );
  }

  /**
   *** Replace the atoms of this Monomer with a copy of the other Monomer's
   *** atoms (null if the other has none).
   *** @param other the monomer whose atoms will be copied
   **/
  public void copyAtoms(Monomer other) {
    if (other.atoms != null) {
      atoms = new DLinkedList( other.atoms );
    } else {
      atoms = null;
    }
  }

  /**
   *** Copy the "data" of the monomer.  Not like a copy constructor, this
   *** method assumes that a Monomer instance with the correct type already
   *** exists and simply copies the data from the other monomer
   *** (but does NOT copy the next or prev pointers).
   *** @param other the source monomer to copy from
   **/
  public void copyDataFrom(Monomer other) {
    type = other.type;
    n = other.n;
    if (other.atoms != null) {
      atoms = new DLinkedList( other.atoms );
    } else {
      atoms = null;
    }
  }

  /**
   *** Return a deep-copy of this Monomer.
   *** (see DLinkedList.Node)
   *** @return a deep copy with no re-directed pointers.
   **/
  public DLinkedList.Node copyNode() { return new Monomer( this ); }

  /**
   *** Returns true if this Monomer is a Gap ('.') type, false, otherwise.
   *** @return true if a gap, false otherwise
   **/
  public boolean isGap() {
    return ( type == '.' );
  }

  /**
   *** Returns true if this Monomer represents a valid type, false,
   *** otherwise.  This function should be overridden.
   *** @return always returns true
   **/
  public boolean isValidType() {
   return true;
  }

  /**
   *** Returns true if the type of this Monomer is valid and pertains to a
   *** real Monomer (i.e. not a Gap).
   *** @return true if valid and not a Gap, false otherwise
   **/
  public boolean isValidNonGap() {
    // isValidType may be overridden by a subclass, so both checks are needed.
    if ( isValidType() && !isGap() ) { return true; }
    return false;
  }

  /**
   *** Return the next node in the "list" after this one.  Because this is a
   *** doubily-linked list, a simple deletion or insertion can be done on the
   *** interior of this type of list very fast.  One needs access to the head
   *** or tail of the lists pointers to do the analogous type of operation on
   *** other types of lists, which is often inconvenient.
   *** (see DLinkedList.Node)
   **/
  public DLinkedList.Node next() { return next; }
  /**
   *** Return the previous node in the "list" before this one.
   *** @see next
   **/
  public DLinkedList.Node prev() { return prev; }

  /**
   *** Parse, from a sequence record, the number and type of
   *** the monomer.  The record should be in the format:<br>
   ***    SEQ NNNNN T<br>
   *** where NNNNN (columns 4 to 9) is the <i>number</i> of the monomer,
   *** and T (column 10) is the single letter type.
   **/
  public void readSeqRecord(String s)
  throws IOException
  {
    n = StringUtil.atoi( s, 4, 9 );    // SEQ NNNNN  T
    // Index 10 is zero-based, so a record shorter than 11 characters throws
    // StringIndexOutOfBoundsException.
    type = s.charAt(10);
  }

  /**
   *** Read a monomer from a FASTA file, seeking until a monomer of character
   *** type is found.
   **/
  public boolean readFasta(BufferedReader fin) throws IOException {
    char t;
    try {
      // The mark lets a '>' header be pushed back so the next Polymer starts there. Reset only
      // works while no more than 512 characters have been read since the mark; past that it
      // throws, and the catch below returns false.
      fin.mark(512);
      do {
        int r = fin.read();
        // End of input becomes an IOException so the catch reports it as false, the same as
        // meeting the next header.
        if ( r == -1 ) throw new IOException();
        t = (char) r;
      } while(!Character.isLetter( t ) && t != '>' && t != '-' && 
              t != '!' && t != '.');
      // A '>' begins the next FASTA entry, and returning false without consuming it ends this
      // sequence.
      if (t == '>') { fin.reset();  return false; }
    } catch (IOException e) {
      return false;
    }
    // Letters are upper-cased so 'a' and 'A' give the same type. '-', '!' and '.' are kept as
    // read, and '.' makes isGap() true.
    if ( Character.isLowerCase( t ) ) {
      type = Character.toUpperCase( t );
    } else {
      type = t;
    }
    return true;
  }

  /**
   *** Rotate all the atoms in this monomer by the rotation matrix m.
   *** This method multiplies each Atom's coordinates
   *** by m.
   **/
  public final void rotate(DMatrix m) {
    if (atoms==null) return;
    for(AtomNode curA = (AtomNode)atoms.head();  curA != null;
                                                    curA = curA.next) {
      curA.rotate(m);
    }
  }

  /**
   *** Specify the next monomer in the list (see DLinkedList.Node).
   *** @param n the next monomer in the chain
   **/
  public void setNext(DLinkedList.Node n) { next = (Monomer) n; }
  /**
   *** Specify the previous monomer in the list.
   *** @see setNext
   **/
  public void setPrev(DLinkedList.Node p) { prev = (Monomer) p; }

  /**
   *** Strip all atoms from this monomer, this means removing all the Atom.
   **/
  public final void stripAllAtoms() {
    atoms = null;
  }

  /**
   *** Remove each atom in this Monomer except those whose names are in
   *** the array.
   *** @param  a an array of String containing the names of atoms to keep
   **/
  public final void stripAllBut(String[] a) {
    if (atoms==null) return;
    AtomNode nextA, cur = (AtomNode)atoms.head();

    // a null entry in the array keeps the atoms without a name
    boolean special = false;
    for(int i=0;  i<a.length;  i++) {
      if (a[i]==null) special=true;
    }

    while(cur != null) {
      // The successor is saved before cur may be removed, so the walk never follows the links of a
      // removed node.
      nextA = cur.next;

      if (cur.name==null) {
        if (special==false) {
          atoms.remove( cur );
        }

      } else {
        boolean Delete = true;

        for(int i=0;  i<a.length;  i++) {
          if (cur.name.equals( a[i] )) {
            Delete = false;
            i = a.length; // ugh! Shouldn't do this!
          }
        }
        if (Delete) atoms.remove( cur );
      }
      cur = nextA;
    }
    // An emptied list is replaced by null, so atoms==null stays the one sign of "no atoms" that
    // the other methods test.
    if ( atoms.nodes()==0 ) {
      atoms = null;
    }
  }

  /**
   *** Remove all but the first atom
   **/
  public final void stripAllButFirstAtom() {
    if (atoms==null) return;
    atoms.truncate( 0 );
  }

  /**
   *** Strip the atoms from the Monomer that match the given name.
   *** @param a name of the atom to strip
   **/
  public final void stripAtomsByName(String a) {
    if (atoms==null) return;
    if (a==null) return;
    AtomNode nextA, cur = (AtomNode)atoms.head();

    while(cur != null) {
      nextA = cur.next;

      if ( a.equals( cur.name ) ) {
        atoms.remove( cur );
      }
      cur = nextA;
    }
    // As in stripAllBut, an emptied list becomes null.
    if ( atoms.nodes()==0 ) {
      atoms = null;
    }
  }

  /**
   *** Apply the transformation rT to this Monomer's atoms.  Simply calls
   *** Atom.transform for each atom of these atoms.
   *** @param rT a rotation matrix to apply to the atoms of this Monomer
   **/
  public final void transform(DMatrix rT) {
    if (atoms==null) return;
    for(AtomNode curA = (AtomNode)atoms.head();  curA != null;
                                                    curA = curA.next) {
      curA.transform(rT);
    }
  }

  /**
   *** Apply a translation to the atoms in this Monomer.
   *** @param d Translation to apply to the atoms at this Monomer
   **/
  public final void translate(DVector d) {
    if (atoms==null) return;
    for(AtomNode curA = (AtomNode)atoms.head();  curA != null;
                                                    curA = curA.next) {
      curA.translate(d);
    }
  }

  /**
   * writePDBAtom and writeYAPFAtom use this as the residue name, so a subclass override changes
   * the records they write.
   */
  public String typeName() { return String.valueOf(type); }

  /**             
   *** Write the PDB-format ATOM records of each atom of this Monomer to
   *** the Printf object.
   *** @param d an abstract Printf object for which the data are written.
   *** This can be a socket, OutputStream, etc.
   *** @param segName optional segment name written on each ATOM line
   ***                 ("NAME" if null)
   *** @param chainID character used for the atom's chain ID field
   **/
  public void writePDBAtom(Printf d, String segName, char chainID) 
                     throws IOException
  {
    if (atoms==null) return;
    String seg = (segName!=null ? segName : "NAME");
    String tn = typeName();
    for(AtomNode curA = (AtomNode)atoms.head();  curA != null;
                                                    curA = curA.next) {
      // Every ATOM line carries this Monomer's number n and typeName().
      curA.writePDB( d, seg, chainID, tn, n );
    }
  }

  /**
   *** Write this Monomer in a plain text non-traversible format.
   *** 3 coordinates (x,y,z) of the first atom and the type are recorded
   *** for each Monomer.
   **/
  public void writePts(Printf d) throws IOException {
    if (atoms==null) return;
    // Only the head atom's coordinates are written. Any other atoms are ignored.
    Atom anAtom = (AtomNode)atoms.head();

    d.printf("%.4f\t", anAtom.x());
    d.printf("%.4f\t", anAtom.y());
    d.printf("%.4f\t", anAtom.z());
    d.printf("%c\n", type);
  }

  /**
   *** Write the sequence record to the given Printf. The number is
   *** written as an integer padded to 5 characters, followed by the type.
   *** @param  d the Printf to write the sequence to
   **/
  public void writeSeqRecord(Printf d) throws IOException {
    // For example, n=42 and type 'A' give "SEQ    42 A".
    d.printf("SEQ %5d ", n);
    d.printf("%c\n", type);
  }

  // writes the atoms as ATOM records without an atom type override
  public void writeYAPFAtom(Printf d, char chainID) 
                     throws IOException
  {
    if (atoms==null) return;
    String tn = typeName();
    for(AtomNode curA = (AtomNode)atoms.head();  curA != null;
                                                    curA = curA.next) {
      // A null segment name is passed instead of the "NAME" default used by writePDBAtom.
      curA.writePDB( d, null, chainID, tn, n );
    }
  }
}
