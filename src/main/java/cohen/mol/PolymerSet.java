package cohen.mol;

import cohen.IO;
import cohen.io.Printf;
import cohen.io.PrintfStream;
import cohen.util.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 *** Represents a set of cohen.mol.Polymer objects
 **/
public class PolymerSet extends Vector {

  /**
   *** Construct a PolymerSet with the default number of Polymer
   **/
  public PolymerSet() { super(); }

  /**
   *** Construct a new PolymerSet holding the same Polymer references as src.
   *** @param src original PolymerSet input from which to copy
   **/
  public PolymerSet(PolymerSet src) {
    // Only references are copied, so both sets share the same Polymer objects.
    Object curP;
    int 
      n=src.n(), 
      i;

    // resize for efficiency, then add...
    if (n != 0) {
      ensureCapacity( n );

      for(i=0;  i<n;  i++) {
        curP = src.elementAt( i );
        addElement( curP );
      } // endfor i
    }
  }

  // ---- Setters, Getters, Reformatters ----- public

  /**
   *** Add a Polymer to the list.
   *** @param ptr Polymer to add to the set.
   **/
  public void add(Polymer ptr) { addElement( ptr ) ; }
  /**
   *** Add all entries in src to this set.
   *** @param src source Polymer set to be concatenated to this one.
   **/
  public final void add(PolymerSet src) {
    int n;

    ensureCapacity( n() + src.n() );
    for(n=0;  n<src.n();  n++) addElement( src.p( n ) );
  }

  /**
   *** Read the polymers in the file and add them to this set.
   *** @param s allocated String giving the filename to read.
   **/
  public final void add(String s) {
    // The anonymous subclass makes tmp build Polymers through this set's newPolymer, so a
    // subclass's override still applies.
    PolymerSet
      tmp = new PolymerSet() {
        public Polymer newPolymer() { return PolymerSet.this.newPolymer(); }
      };

    try {
      tmp.read( s );
    } catch (IOException e) {
      // We accept the PolymerSet only if its contents aren't corrupted
      tmp = null;
    }
    // On an IOException nothing from the file is added, not even chains read before the error.
    if (tmp != null) add( tmp );
  }

  /**
   *** For each Polymer in this PolymerSet, construct a reversed copy of
   *** the Polymer and add it to the PolymerSet.
   **/
  public final void addReversedCopies() {
    int
      n;
    PolymerSet
      tmp = new PolymerSet();

    // Copies are gathered in tmp and added afterwards. n() is re-read on every pass, so adding
    // directly would also reverse the copies and never finish.
    for(n=0;  n<n();  n++) {
      tmp.add( p(n).reverseCopy() );
    }
    add( tmp );
  }
  
  // ---- Setters, Getters, Reformatters ---- * 
  
  /**
   *** Clear all the Polymer in this set.
   **/
  public void clear() {
    clearPolymers();
  }
 
  /**
   *** Remove all the Polymer in this set.
   **/
  protected void clearPolymers() {
    removeAllElements();
  }

  /**
   *** Clear all the properties of each Polymer in the set.
   **/
  public void clearProperties() {
    int i=0;
    for(i=0;  i<n();  i++) p( i ).clearProperties();
  }

  public void clearProperty(int prop) {
    int i=0;
    for(i=0;  i<n();  i++) p( i ).clearProperty( prop );
  }

  /**
   *** Ensure that each Polymer of this set has a name.  If a Polymer
   *** currently is missing a name, a default name is provided consisting
   *** of <i>generic #</i><u>#</u>, where <u>#</u> is the (1-indexed) numerical
   *** location of the Polymer within the set (i.e. 1 for the first Polymer,
   *** 2 for second, ...).
   **/
  public final void ensureNames() {
    int i=0;

    for(i=0;  i<n();  i++) {
      // For example, an unnamed third Polymer becomes "generic #3".
      if ( p( i ).name==null )
        p( i ).name = new StringBuffer().append("generic #").append(i+1).toString();
    }
  }
  
  /**
   *** Find the Polymer whose contents most closely resemble the given Polymer.
   *** @param target the Polymer to compare all Polymer of this set to
   *** @return an array of length 2; position 0 contains the index of the
   ***         closest Polymer to target, position 1 contains the quick
   ***         comparison index-match quality (i.e. same as
   ***         target.quickCompare( this.p( retval[0] ) )
   *** @see Polymer.quickCompare
   **/
  public final int[] findClosest(Polymer target) {
    // Q starts at -1, so the first score of 0 or more is taken, and an empty set returns {-1,-1}.
    // Only a strictly higher score replaces the best, so ties keep the earlier index.
    int
      Q       = -1,
      i       =  0,
      retIndx = -1,
      N       = n();
    Polymer
      cur;

    for(i=0;  i<N;  i++) {          // for each polymer in the set...
      cur = p(i);
      int curQ = target.quickCompare( cur );
      if (curQ > Q) {               // ...new best Polymer found
        Q = curQ;
        retIndx = i;
        // No higher score is expected than the target's monomer count, so the scan stops as soon
        // as it is reached.
        if (Q==target.nMonomers()) {
          i = N;                    //  we can't beat this...  Exit immediately
        }                           //   for efficiency in common cases
      }
    } // endfor i

    int[] retval = { retIndx, Q };

    return retval;
  }
  
  public final String[] getNames() {
    String[] n = null;
    int N = n();
    // An empty set gives null rather than an empty array. Null or unnamed Polymers leave null
    // slots.
    if (N==0) return null;

    n = new String[ N ];
    for(int l=0;  l<N;  l++) {
      if ( p( l ) != null && p( l ).name != null ) 
        n[l] = new String( p( l ).name );
    }
    return n;
  }
  /**
   *** Determine the existence of a property for the entire PolymerSet
   *** @return true if all Polymer in the set have the property
   **/
  public boolean getPropertyAll(int prop) {
    int i=0;

    for(i=0;  i<n();  i++) {
      if ( p( i ).getProperty( prop )==false ) {
        return false;
      }
    }

    // An empty set gives true here, while getPropertyOne gives false.
    return true;
  }
  
  /**
   *** Determine the existence of a property for at least one Polymer in the
   *** set.
   *** @return true if any Polymer in the set has the property
   **/
  public boolean getPropertyOne(int prop) {
    int i=0;
    for(i=0;  i<n();  i++) {
      if ( p( i ).getProperty( prop ) ) return true;
    }
    return false;
  }

  /**
   *** Determine if all the Polymer in this set are the same objects as those
   *** in the given set.
   **/
  public final boolean isEqual(PolymerSet s) {
    int i, n=n();

    if (n != s.n()) return false;

    for(i=0;  i<n;  i++) {
      // This compares identity, not contents, and order matters.
      if (p(i) != s.p(i)) {
        return false;
      }
    }
    return true;
  }

  /**
   *** Remove all Polymer in the set whose chainID is not the same as that
   *** given as an argument.
   *** @param c chainID to keep when pruning the set.
   *** @return the number of Polymer deleted
   **/
  public final int keepOnlyChainID(char c) {
    int i, M=0;

    for(i=0;  i<n();  i++) {
      if (p( i ).chainID != c) {
        remove( i );
        // remove shifts later elements down, so i steps back to examine the element that moved
        // into slot i.
        i--;
        M++;
      }
    }
    return M;
  }

  /**
   *** Remove all Polymer in the set which do not have a Polymer.name
   *** equivalent with one of the string contained in <i>n</i>.  The
   *** concept of equivalence is true string equivalence (i.e. compare(a,b)==0)
   *** @param n array of strings containing the list of Polymer names to
   ***          keep in the PolymerSet.
   *** @return the number of Polymer deleted
   *** @see keepOnlyNamesFuzzy
   **/
  public final int keepOnlyNames(String[] n) {
    int 
      i, 
      j,
      M  = 0;

    for(i=0;  i<n();  i++) {
      boolean keep=false;
      for(j=0;  j<n.length;  j++) {
        // Entries of n must be non-null. Unnamed Polymers never match and are removed. Setting j
        // ends the search at the first match.
        if (n[j].equals( p(i).name )) {
          keep=true;
          j = n.length;
        }
      } // endfor j
      if (keep == false) {
        remove( i );
        i--;
        M++;
      }
    } // endfor i

    return M;
  }
  /**
   *** Remove all Polymer in the set which do not have a Polymer.name
   *** equivalent to one of the string contained in <i>n</i>.
   *** For this case, the equivalence is relaxed and treated using the
   *** searchByNameFuzzy() function, see doc for that function.
   *** @param n array of strings containing the list of Polymer names to
   ***          keep in the PolymerSet.
   *** @return the number of Polymer deleted
   *** @see keepOnlyNames, searchByNameFuzzy
   **/
  public final int keepOnlyNamesFuzzy(String[] n) {
    int 
      i, 
      M  = 0;
    Vector
      v = new Vector();
    Polymer
      p;    

      
    // create a list of unique Polymer which we are going to keep...
    for(i=0;  i<n.length;  i++) {
      // Each entry selects at most one Polymer, the one searchByNameFuzzy returns. Other Polymers
      // with a similar name are removed unless another entry selects them.
      p = searchByNameFuzzy( n[i] );
      if (p != null) v.addElement( p );
    } // endfor i
    
    // remove Polymer in this set which are not in the list...
    for(i=0;  i<n();  i++) {
      // Membership is tested with Vector.contains, which uses equals.
      if (v.contains( p( i ) )==false) {
        remove( i );
        i--;
        M++;
      }
    } // endfor i

    return M;
  }

  public void load(String filename, Printf log) throws IOException {
    read( filename, log );
  }

  /**
   *** Return the number of Polymer in the set.  The number of Monomer in each
   *** Polymer can be ascertained by the Polymer.nMonomers() call.
   *** @see Polymer.nMonomers
   *** @return the number of Polymer in the set
   **/
  public int n() {
    return  size();
  }
  
  /**
   *** Return the number of total Monomers in this Polymer set.  This
   *** method accounts for empty Polymer whereas the results of
   *** n() might seem confusing.
   **/
  public final long nMonomers() {
    // A long sum keeps large totals from overflowing. Null entries count as zero.
    long n = 0;

    for(int i=0;  i<n();  i++) {
      Polymer p=p( i );
      if (p != null) n += p.nMonomers();
    }

    return n;
  }

  public Polymer newPolymer() { return new Polymer(); }

  /**
   *** Lookup the Polymer given
   *** @param index index of the Polymer
   **/
  public Polymer p(int index) {
    return (Polymer) elementAt( index );
  }
  
  /**
   *** Reference for the i'th Polymer of this set.
   *** This doesn't guarantee that a copy of the Polymer is returned, just
   *** a reference.
   **/
  public Polymer polymer(int index) {
    return (Polymer) elementAt( index );
  }
  /**
   *** Return an enumerator of the Polymer in this set.  The polymers()
   *** method is appropriate for interating over the Polymers contained
   *** within this set.
   *** @return an Enumeration of the Polymers in the set
   **/
  public Enumeration polymers() {
    return elements();
  }
  /**
   *** Return an enumeration of the Polymers read successively from the
   *** given BufferedReader.  Progress output goes to the optional Printf
   *** object.
   **/
  public Enumeration polymersInFile(BufferedReader f) {
    return polymersInFile( f, null );
  }
  public Enumeration polymersInFile(BufferedReader f, Printf o) {
    return new PolymerEnumeration( f, o, this );
  }
  /**
   *** Return an enumeration of the Polymers read successively from the
   *** named file.  The Polymer returned follow the same rules as
   *** Polymer.read().  This is useful because some files contain many
   *** Polymers and one need not read them all at once.
   *** @see Polymer.read, PolymerSet.polymers
   **/
  public Enumeration polymersInFile(String s) {
    return polymersInFile( s, null );
  }
  public Enumeration polymersInFile(String   s, Printf o) {
    BufferedReader f = null;
    try {
      // If opening fails, f stays null and the enumeration has no elements.
      f = IO.openReader(s);
    } catch (IOException ioe) { }
    return polymersInFile( f, o );
  }

  /**
   *** Print the name of the Polymers in this set, each indented by tab
   *** spaces.
   **/
  public final void printNames(int tab, Printf d) {
    int n = n();
    // IOExceptions from d are dropped, so this method never throws them.
    try { 
      for(int k=0;  k<n;  k++) {
        for(int i=0;  i<tab;  i++) d.printf(" ");
        if (p( k )!=null) {
          if (p( k ).name != null) {
            d.printf( p( k ).name + "\n" );
          } else {
            d.printf( "generic\n" );
          }
        }
      } // endfor k
    } catch (IOException ioe) { }
  }

  /**
   *** Read a set of Polymer objects from the given abstract stream.  Each
   *** Polymer will be completely parsed and split by the Polymer.autoSplit
   *** function as necessary and each individual chain placed in the set
   *** as well.<br>
   *** A more convenient method for reading is e.g.
   *** <pre>
   ***   BufferedReader b = IO.openReader( "yourfile.pdb" );
   ***   // or BufferedReader b = new BufferedReader( new InputStreamReader( socket.getInputstream() ) );
   ***   newSet.read( b, null );
   *** </pre>
   **/
  public void read(BufferedReader fin, Printf d) throws IOException {
    int n;
    Polymer c[];
    // Existing contents are cleared, so read replaces the set rather than appending to it.
    clearPolymers();
    while(fin.ready()) {
      Polymer cur = newPolymer();
      cur.read( fin, d );

      // Yielding lets other threads run during a long read.
      Thread.yield();

      if (cur.nMonomers() == 0) {
        c = null;
        // we delete the memory and continue if the Polymer we read was empty
      } else if ( cur.getProperty( 2 ) ) {
        // chain break in monomer structure found: parse all chains out...
        c = cur.autoSplit();
        if (c != null) {
          n = c.length;
          for(int i=0;  i<n;  i++) {
            addElement( c[i] );
            if (d != null) {
              if (c[i].name != null) {
                d.printf( "  found chain '%s'\n", c[i].name );
              } else {
                d.printf( "  found a chain\n" );
              }
              c[i].printSequence(d);
              d.printf("\n");
              d.flush();
            }
          }
          c = null;
        } else {
          // no split happened; but we need to *still* add the original.
          addElement( cur );
        }
      } else {
        addElement( cur );
        if (d != null) d.printf("\n" );
      }

      Thread.yield();
    } // endwhile
  }

  public void read(String filename) throws IOException {
    read( filename, null );
  }
  public void read(String filename, Printf d) throws IOException {
    // The reader is closed even if parsing throws.
    BufferedReader f = IO.openReader( filename );
    try {
      read( f, d );
    } finally {
      f.close();
    }
  } 
  
  /**
   *** Read a set of Polymer objects from the named file.  Each
   *** Polymer will be completely parsed as in Polymer.readList().
   *** @param filename the file to read from
   *** @param d the stream to write to
   **/
  public void readList(String filename, Printf d) throws IOException {
    clearPolymers();
    BufferedReader f = IO.openReader( filename );
    try {
      // The set is cleared first, and every Polymer read is added, including empty ones, unlike
      // read().
      while(f.ready()) {
        Polymer cur = newPolymer();
        cur.readList( f, d );
        addElement( cur );
      }
    } finally {
      f.close();
    }
  }

  /**
   *** Remove the Polymer at the given index, returning the removed Polymer.
   *** @param index the location of the Polymer to remove
   **/
  public final Object remove(int index) {
    Polymer  p = null;
    // An out-of-range index returns null instead of throwing.
    if (index >= 0 && index < n()) {
      p = p( index );
      removeElementAt( index );
    }
    return p;
  }

  /**
   *** <b>Discard</b> this specified Polymer
   *** @param p Polymer to remove from set
   **/
  public final void remove(Polymer p) {
    removeElement( p );
  }
  
  /**
   *** Search for identical sequences in the set and delete redundant copies.
   *** This routine will always retain one of each type of sequence.  For
   *** this to work effectively, monomers of all the same type must be of
   *** the same case (e.g. 'T', not 't' or 'T', 't').  If you
   *** programmatically assign Monomer types, this is a potential pitfall.
   *** It's not critical (the worst that will happen is that we have
   *** additional copies of sequences in the PolymerSet), just that you need
   *** to consider how you assign the Monomer types.
   **/
  public final void removeRedundantSequences() {
    int i, j, n;

    n = size();

    if (n<2) return;

    for(i=0;  i<n-1;  i++) {
      String compare = polymer( i ).sequence();
      for(j=i+1;  j<n;  j++) {
        // The comparison is exact and case-sensitive. The first occurrence of each sequence is
        // kept.
        if (compare.compareTo( polymer( j ).sequence() )==0) {
          removeElementAt( j );
          // After a removal, both j and the bound step back, so the element that slid into slot j
          // is compared and the loop stops at the current size.
          n--;
          j--;
        }
      } // endfor j
    } // endfor i

  }

  public void save(String filename) throws IOException {
    write( filename );
  }

  /**
   *** Search the PolymerSet and return the that Polymer whose name matches
   *** the given argument.  Case is important.
   *** @return the matched Polymer, if found.  null is returned if no matches
   ***         are found
   **/
  public final Polymer searchByName(String name) {
    int i = searchByNameIndex( name ); 
    if (i == -1) {
      return null;
    } else {
      return p( i );
    }
  }

  /**
   *** Search the PolymerSet and return the Polymer whose name matches
   *** the given argument, trying all fuzzy-match levels.
   *** @param name the name of the Polymer to search
   *** @return the matched Polymer, if found.  null is returned if no matches
   ***         are found
   *** @see searchByNameFuzzy(String, int)
   **/
  public final Polymer searchByNameFuzzy(String name) {
    // 100 is above every level, so all levels are tried.
    return searchByNameFuzzy( name, 100 );
  }
  /**
   *** Search using string non-equality.  The first Polymer matching at the
   *** lowest level is returned.  Note that identicality is
   *** always tried first.  If
   *** identicality is found, then no higher fuzzy-level match is ever
   *** returned -- but can you really say that Polymer <i>X</i> is more similar
   *** to one Polymer (with the same name) as it is to another Polymer
   *** with the same name?
   *** @param name  the name of the Polymer to search
   *** @param level a degenecy/match specifier; every level up to the given
   *** one is tried.
   ***<ul>
   ***<li> 0 -- match identical name only
   ***<li> 1 -- match identical (case insensitive)
   ***<li> 2 -- match identical (after removing any underscores)
   ***<li> 3 -- match identical (case insensitive, after removing any underscores)
   ***<li> 4 -- as 3, also ignoring a leading digit
   ***<li> 5 -- as 3, also ignoring the trailing character
   ***</ul>
   *** @return a Polymer satisfying the requested comparison, or null if not
   ***         found.
   **/
  public final Polymer searchByNameFuzzy(String name, int level) {
    int i = searchByNameFuzzyIndex( name, level );
    if (i == -1) {
      return null;
    } else {
      return p( i );
    }
  }
  /**
   *** Search the PolymerSet and return the index to that Polymer whose name
   *** matches the given argument, trying all fuzzy-match levels.
   *** @return the index of the matched Polymer, if found.  -1 is returned if
   ***         no matches are found
   **/
  public final int searchByNameFuzzyIndex(String name) {
    return searchByNameFuzzyIndex( name, 100 );
  }
  /**
   *** @see searchByNameFuzzy(String, int)
   *** @return the index of the desired Polymer
   **/
  public final int searchByNameFuzzyIndex(String name, int level) {
    if (name==null) return -1;
    String tname;

    // An exact match is searched over the whole set first. Each later level also scans the whole
    // set before the next begins, so a closer match anywhere beats a looser one earlier in the
    // set.
    int i = searchByNameIndex( name );
    if (i != -1) return i;

    tname = name.toLowerCase();
    if (level>=1) {
      for(i=0;  i<n();  i++) {
        if (    p( i ).name!=null
             && tname.compareTo( p( i ).name.toLowerCase() )==0) return i;
      }
    }

    if (level>=2) {
      // This level starts again from name, so case is kept and only underscores are dropped.
      tname = StringUtil.replace( name, "_", "" );
      for(i=0;  i<n();  i++) {
        if (p( i ).name!=null
             && tname.compareTo(StringUtil.replace( p(i).name, "_", "") )==0) return i;
      }
    }
    if (level>=3) {
      // This lowercases the underscore-free tname left by level 2. Levels 4 and 5 reuse this
      // tname, so the levels must run in this order. Example: "1ABC_d" becomes "1abcd".
      tname = tname.toLowerCase();
      for(i=0;  i<n();  i++) {
        if (p( i ).name!=null
            && tname.compareTo(StringUtil.replace( p(i).name, "_", "").toLowerCase() )==0) return i;
      }
    }

    if (level>=4) {
      String pfx = tname;
      // A leading digit is dropped, on both sides, only when something remains after it. "1abcd"
      // and "2ABC_D" both become "abcd" and match.
      if (pfx.length()>1 && Character.isDigit( pfx.charAt( 0 ) ) ) pfx = pfx.substring(1);
    
      for(i=0;  i<n();  i++) {
        if (p( i ).name!=null) {
          String check = StringUtil.replace( p(i).name, "_", "").toLowerCase(); // replaces _'s, and downcases it
          if (check.length()>1 && Character.isDigit( check.charAt( 0 ) ) ) check = check.substring(1);
          if (pfx.compareTo( check )==0) return i;
        }
      }
    }
    if (level>=5 && tname.length()>1) {

      // pfx drops the last character. The three tests match when the query, the candidate or both
      // lose it, e.g. query "1abcd" matches candidate "1ABC".
      String pfx = tname.substring( 0, tname.length()-1 );
      for(i=0;  i<n();  i++) {
        if (p( i ).name!=null && p(i).name.length()>1) {
          String check     = StringUtil.replace( p(i).name, "_", "").toLowerCase();
          String checkPfx = check.substring( 0, check.length()-1 );
          if (pfx.compareTo( check )==0) return i;
          if (tname.compareTo( checkPfx )==0) return i;
          if (pfx .compareTo( checkPfx )==0) return i;
        }
      }
    }
    return -1;
  }
  /**
   *** @see searchByNameFuzzy(String, int)
   *** @return the index of the requested Polymer
   **/
  public final int searchByNameIndex(String name) {
    if (name == null) return -1;
    for(int i=0;  i<n();  i++) {
      if (p( i ).name!=null
          && name.compareTo( p( i ).name )==0) return i;
    }
    return -1;
  }
  /**
   *** Put the Polymer in this set.  The new Polymer is <b>not</b> a copy of
   *** the original.
   *** @param ptr an allocated Polymer to insert into this set
   **/
  public void setPolymerAt(int index, Polymer ptr) {
    setElementAt( ptr, index );
  }
  /**
   *** Set the property for each Polymer of this set.  Delegates the call
   *** to Polymer.setProperty
   *** @see Polymer.setProperty
   **/
  public void setProperty(int prop) {
    int i=0; 
    for(i=0;  i<n();  i++) p( i ).setProperty( prop );
  }

  public final void stripNoAtoms() {
    for(int i=0;  i<n();  i++) {
      p( i ).stripNoAtoms();
    }
  }

  // writes in the format given by the file extension; false if the
  // extension is unknown (then written as YAPF)
  public boolean write(String filename) throws IOException {
    // endsWith is case-sensitive, so ".PDB" falls through to the default.
    if      (filename.endsWith(".yapf")) { writeYAPF(filename); }
    else if (filename.endsWith(".pdb"))  { writePDB(filename); }
    else if (filename.endsWith(".seq") || filename.endsWith(".fasta")) { 
                                           writeFasta(filename); 
    } else if (filename.endsWith(".pts"))  { writePTS(filename);  } 
    else if (filename.endsWith(".list"))   { writeList(filename); }
    else { // default
      writeYAPF( filename );
      // Unknown extensions are still written, as YAPF. False only reports that the extension was
      // not recognised.
      return false;
    }
    return true;
  }
  
  // to a fasta file
  
  public void writeFasta(Printf d) throws IOException {
    for(int i=0;  i<n();  i++) {
      if (p( i ) != null) p( i ).writeFasta( d );
    }
  }
  public void writeFasta(String filename) throws IOException { 
    PrintfStream d = new PrintfStream( filename );
    writeFasta( d );
    d.close();
  }
  
  /**
   *** Write the names of the Polymer to Printf.
   **/
  public final void writeList(Printf d) {
    printNames(0, d);
  }
  public final void writeList(String s) throws IOException { 
    PrintfStream f = new PrintfStream( s );
    writeList( f );
    f.close();
  }
  /**
   *** Write the Polymer in this set in PDB format.
   **/
  public void writePDB(Printf d) throws IOException {
    for(int i=0;  i<n();  i++) {
      if ( p( i ) != null ) p( i ).writePDB( d );
    }
  }
  /**
   *** @see Polymer.writePDB
   **/
  public void writePDB(String s) throws IOException { 
    PrintfStream d = new PrintfStream(s);
    writePDB( d );
    d.close();
  }
  public void writePTS(Printf d) throws IOException {
    for(int i=0;  i<n();  i++) {
      if ( p( i ) != null ) p( i ).writePTS( d );
    }
  }
  public void writePTS(String s) throws IOException { 
    PrintfStream d = new PrintfStream(s);
    writePTS( d );
    d.close();
  }  
  /**
   *** Write the Polymer in this set in YAPF format.
   *** @see Polymer.writeYAPF
   **/
  public void writeYAPF(Printf d) throws IOException {
    for(int i=0;  i<n();  i++) {
      if ( p( i ) != null ) p( i ).writeYAPF( d );
    }
  }
  public void writeYAPF(String s) throws IOException { 
    PrintfStream d = new PrintfStream( s );
    writeYAPF( d );
    d.close();
  }

  
  /**
   *** This class facilitates reading from a BufferedReader stream successive
   *** entries (divided by auto-chain breaking) into successive Polymers.
   *** A chain break causes the split chains to be returned one by one by
   *** the following calls of the Enumeration interface.
   **/
  public static class PolymerEnumeration implements Enumeration {

    private BufferedReader
      infile;
    
    private Printf
      outfile;

    private PolymerSet 
      pset; // just to give us context to construct new Polymer.

    Polymer[]
              splitP;
    int       splitCounter;

  public PolymerEnumeration(BufferedReader f, Printf o, PolymerSet ps) {
    infile = f;
    pset = ps;
    outfile = o;
  }

  public boolean hasMoreElements() {
    // This is true while the file is open or split chains are pending. It does not promise a
    // non-null element, since nextElement returns null for an empty Polymer.
    return (infile!=null || splitP!=null);
  }

  /**
   *** Read the Polymer and return it -- chain breaks are split and the
   *** chains returned one by one.  null is returned for an empty Polymer.
   **/
  public Object nextElement() throws NoSuchElementException {
    int       i;
    Polymer cur;

    if (infile==null && splitP==null) throw new NoSuchElementException("No more Polymers in file");

    // Chains pending from the last split are handed out before any more input is read.
    if (splitP != null) {
      cur = splitP[splitCounter];
      splitCounter++;
      // splitP is cleared after its last chain so hasMoreElements can report the end.
      if (splitCounter == splitP.length) splitP=null;
      return cur;
    }

    cur = pset.newPolymer();
    cur.read( infile, outfile );

    Thread.yield();

    if (cur.nMonomers() == 0) {
      // we delete the memory and continue if the Polymer we read was
      // empty, at whatever level that may be construed.
      cur = null;
    } else if ( cur.getProperty( 2 ) ) {
      // chain break in monomer structure found: parse all chains out...
      splitP = cur.autoSplit();

      if (splitP != null) {
        if (outfile != null) {
          try {
            for(i=0;  i<splitP.length;  i++) {
              if (splitP[i].name != null) {
                outfile.printf( "  found chain '%s'\n", splitP[i].name );
              } else {
                outfile.printf( "  found a chain\n" );
              }
              splitP[i].printSequence( outfile );
              outfile.printf("\n");
              outfile.flush();
            }
          } catch (IOException e) { }
        }
        // return the first element on the list, and increment the 
        // counter so that we continue w/ #2 on next nextElement call
        cur = splitP[0];
        // With a single chain nothing is pending. Otherwise the next call returns index 1.
        if (splitP.length==1) splitP=null;
        splitCounter=1;
      }
    } else {
      try { if (outfile != null) outfile.printf( "\n" ); } catch (IOException e) { }
    }

    try {
      // Once no input is ready the file is closed and dropped, and with splitP also null this ends
      // the enumeration.
      if (infile != null && infile.ready()==false) {
        infile.close();
        infile = null;
      }
    } catch (IOException e) {} // errors while closing are ignored

    return cur;
  }

  } // endclass PolymerEnumeration     

  
}
