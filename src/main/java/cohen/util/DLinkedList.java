package cohen.util;

/**
 *** A doubly-linked list of Nodes.  The nodes carry their own next and
 *** prev links, so callers may walk the list through the nodes; the
 *** list keeps those links right, null at both ends.
 **/
public class DLinkedList {

  /**
   *** What goes into a DLinkedList.
   **/
  public interface Node {
    Node next();
    Node prev();
    void setNext(Node n);
    void setPrev(Node p);
    /** a copy of this node, not yet linked to anything */
    Node copyNode();
  }

  private Node head;
  private Node tail;
  private int count;

  /**
   *** Construct an empty list.
   **/
  public DLinkedList() {
  }

  /**
   *** Construct a deep copy of a list: each node is copied, in order.
   *** @param src the list to copy
   **/
  public DLinkedList(DLinkedList src) {
    for( Node n = src.head; n != null; n = n.next() ) {
      insertNodeLast( n.copyNode() );
    }
  }

  /**
   *** The first node, null when the list is empty.
   **/
  public Node head() { return head; }

  /**
   *** The number of nodes in the list.
   **/
  public int nodes() { return count; }

  /**
   *** The node at index i (0-based).
   *** @exception ArrayIndexOutOfBoundsException if i is not in the list
   **/
  public Node node(int i) {
    if( i < 0 || i >= count ) {
      throw new ArrayIndexOutOfBoundsException( i );
    }
    Node n = head;
    while( i-- > 0 ) n = n.next();
    return n;
  }

  /**
   *** Append a node at the end of the list.
   **/
  public void insertNodeLast(Node n) {
    n.setPrev( tail );
    n.setNext( null );
    if( tail == null ) head = n;
    else tail.setNext( n );
    tail = n;
    count++;
  }

  /**
   *** Insert newNode just before existing, which must be in the list.
   **/
  public void insertNodeBefore(Node newNode, Node existing) {
    Node p = existing.prev();
    newNode.setPrev( p );
    newNode.setNext( existing );
    existing.setPrev( newNode );
    if( p == null ) head = newNode;
    else p.setNext( newNode );
    count++;
  }

  /**
   *** Unlink a node of the list.
   **/
  public void remove(Node n) {
    Node p = n.prev(), q = n.next();
    if( p == null ) head = q;
    else p.setNext( q );
    if( q == null ) tail = p;
    else q.setPrev( p );
    n.setNext( null );
    n.setPrev( null );
    count--;
  }

  /**
   *** Keep nodes 0..k and drop the rest.
   **/
  public void truncate(int k) {
    if( k + 1 >= count ) return;
    tail = node( k );
    Node rest = tail.next();
    tail.setNext( null );
    if( rest != null ) rest.setPrev( null );
    count = k + 1;
  }

  /**
   *** Reverse the order of the nodes.
   **/
  public void reverse() {
    Node n = head;
    while( n != null ) {
      Node q = n.next();
      n.setNext( n.prev() );
      n.setPrev( q );
      n = q;
    }
    n = head;
    head = tail;
    tail = n;
  }
}
