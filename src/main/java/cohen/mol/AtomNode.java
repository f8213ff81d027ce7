package cohen.mol;

import cohen.util.DLinkedList;

/*********************************************************************

cohen.mol.AtomNode

This extends Atom to have doubly-linked-list capabilities, so a set of
atoms can be manipulated in a list-kind of way.

**********************************************************************/


public class AtomNode extends Atom implements DLinkedList.Node {

    /////////////////////////////////////////////////////////////////
    // FIELDS
    /** Next node in the list. */
    public AtomNode next;
    /** Previous node in the list. */
    public AtomNode prev;

    //-------------------------------------------------------------------------
    // CONSTRUCTORS
    public AtomNode() { super(); }
    /**
     * Only the Atom fields are copied. Links are cleared so the copy starts outside any list.
     */
    public AtomNode(Atom a) {
	super(a);		// run Atom copy constructor
	next = null;		// DLinkedList marker--means MUST set it
	prev = null;		// DLinkedList marker--means MUST set it
    }

    //-------------------------------------------------------------------------
    // DLinkedList.Node METHODS
    /** Return a copy of this as one of these thingers of type Node. */
    public DLinkedList.Node copyNode() {return new AtomNode(this);}

    /** Inserts newnode into the list right after this.
     * @param newnode node which will be put AFTER this.
     */
    public final void insertNodeQuickly(AtomNode newnode) {
	// The old next's back link must be repointed before next is overwritten, or it is lost.
	if (next != null)
	    next.prev = newnode;
	newnode.next = next;
	next = newnode;
	newnode.prev = this;
    }

    /** Get next Node. */
    public DLinkedList.Node next() { return next; }

    /** Get prev Node. */
    public DLinkedList.Node prev() { return prev; }

    /** Unlink this Node from its neighbours.
     */
    public final void removeQuickly() { 
	// Only the neighbours are relinked. This node keeps its own next and prev, and nothing outside
	// the two neighbours is touched.
	if (next != null)
	    next.prev = prev;
	if (prev != null)
	    prev.next = next;
    }

    /** Set the next Node.
     * @param NewNext will be the new next Node.
     */
    public void setNext(DLinkedList.Node NewNext) { next = (AtomNode) NewNext; }

    /** Set the prev Node.
     * @param NewPrev will be the new prev Node.
     */
    public void setPrev(DLinkedList.Node NewPrev) { prev = (AtomNode) NewPrev; }

} // end of cohen.mol.AtomNode
