package cohen.mol;

import cohen.math.DMatrix;
import cohen.math.DVector;
import cohen.util.DLinkedList;
import cohen.util.db.Data;

/*********************************************************************

cohen.mol.Molecule

Represents one or more atoms/residues.

**********************************************************************/


public class  Molecule {
    /////////////////////////////////////////////////////////////////
    // FIELDS
    /** Name for this molecule.  You could put a protein name in
     * here, or something else, whatever you want.
     */
    public String name;
    /** DoublyLinked list object for the atoms. */
    public DLinkedList atoms;
    /** Maximum length of the specified name. */
    public final static int MAX_NAME_LENGTH = 4096;
    /** Lets the user attach arbitrary data to the molecule.  Nothing
     *  in this class reads it.
     */
    public Data data;


    //-------------------------------------------------------------------------
    // CONSTRUCTORS
    public Molecule() {}
    /** Copy constructor.
     * @param a a Molecule-thing
     */
    public Molecule(Molecule a) {
	// data is not carried over, so the copy starts with none.
	if (a.name != null) {
	    // This is somewhat paranoid, since Strings don't change...
	    name = new String(a.name);
	}
	// Make copy of atoms
	if (a.atoms != null) 
	    atoms = new DLinkedList(a.atoms);
    }


  //-------------------------------------------------------------------------
  // METHODS
    //-------------------------------------------------------------------------
    /** Find an atom, return reference to it. */
    public final Atom atomSearch(String atomName) {
	AtomNode x;

	if (atoms == null) return null;

	// Every node is assumed to be an AtomNode. Traversal follows the next field directly.
	x = (AtomNode) atoms.head();

	while (x != null) {
	    // The first exact, case-sensitive match wins. Names read by readPDB are trimmed, so pass
	    // names without padding.
	    if (atomName.equals(x.name))
		return x;
	    x = x.next;
	}
	return null;
    }

    //-------------------------------------------------------------------------
    /** Empty the molecule.  The name, atoms and data are all dropped.
     */
    public void clear() {
	name = null;
	atoms = null;
	data = null;
    }
   
    //-------------------------------------------------------------------------
    /** Copy the atoms of another molecule, so later changes to either
     * molecule's atoms don't affect the other.
     * @param a Molecule (or any subclass).
     */
    public final void copyAtoms(Molecule a) {
	// A source with no atoms clears this molecule's list too.
	if (a.atoms != null) 
	    atoms = new DLinkedList(a.atoms);
	else
	    atoms = null;
    }


    //----------------------------------------------------------------
    /** Rotate the molecule about an origin by a given rotation matrix.
     * The origin is always {0,0,0}.  If you want to rotate about
     * another origin, translate everything before and after you
     * rotate!
     * 
     * @param M rotation cosine matrix
     */
    public void rotate(DMatrix M) {
	AtomNode temp;
	if (atoms == null)
	    return;

	// Rotation is about the origin. Atoms lacking coordinates are left as they are.
	temp = (AtomNode) atoms.head();
	while (temp != null) {
	    temp.rotate(M);	// belongs to Atom
	    temp = temp.next;
	}
    }

    //----------------------------------------------------------------
    /** Apply a transformation matrix to each of the atoms.
     * The origin is always {0,0,0}.
     * 
     * @param M transformation matrix
     */
    public void transform(DMatrix M) {
	AtomNode temp;
	if (atoms == null)
	    return;

	temp = (AtomNode) atoms.head();
	while (temp != null) {
	    temp.transform(M);	// belongs to Atom
	    temp = temp.next;
	}
    }

    //----------------------------------------------------------------
    /** Translate the molecule.
     * 
     * @param disp displacement vector
     */
    public void translate(DVector disp) {
	AtomNode temp;
	if (atoms == null)
	    return;

	temp = (AtomNode) atoms.head();
	while (temp != null) {
	    temp.translate(disp);
	    temp = temp.next;
	}
    }
}
