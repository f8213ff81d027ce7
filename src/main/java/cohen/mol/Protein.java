package cohen.mol;

import cohen.io.Printf;
import cohen.io.PrintfStream;
import cohen.io.PrintfWriter;
import cohen.local.Access;
import cohen.local.DSSP;
import cohen.local.PDB;
import cohen.math.DHalfMatrix;
import cohen.mol.lib.JMCThreadMethod;
import cohen.mol.lib.Pred2ary;
import cohen.mol.lib.SSPredictor;
import cohen.mol.lib.ThreadMethod;
import cohen.mol.lib.ThreadResults;
import cohen.net.CATH;
import cohen.util.DLinkedList;
import cohen.util.StringUtil;
import cohen.util.db.CATHInfo;
import cohen.util.db.Data;
import cohen.util.db.Info;
import cohen.util.db.PDBInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
  * A Protein.  This class provides functionality for Proteins
  * on top of the basic Polymer functions.
  */

public class Protein extends Polymer
{

  /**
    * Constructs the protein.
    */
  public Protein()
  {
    clear();
  }


  /**
    * Clones the protein.
    * <br>
    * @param x protein to clone 
    */
  public Protein( Protein x )
  {
    super( x );
  }


  /**
    * Constructs a protein from a sequence of one-letter codes.
    * <br>
    * @param seq one-letter sequence 
    */
  public Protein( String seq )
  {
    super( seq );
  }


  /**
    * Returns the <i>i</i>-th (0 indexed) residue.
    * <br>  
    * @param i residue index
    * @return the <i>i</i>-th residue
    */
  public final Residue AA( int i )
  {
    return (Residue) monomer( i );
  } 


  /**
    * Measures actual accuracy.
    * <br>
    * @return actual accuracy 
    */
  public final double actualAccuracy()
  {
    int i, r;
    double ret;
    Residue x;


    // Without property 4 there is no real structure to compare, and the result is 100. An empty
    // protein gives 0.
    if ( this.getProperty( 4 ) )
    {
      ret = 0.0;

      r = residues();

      x = firstRes();
      for ( i = 0; i < r; ++i )
      {
        // Scoring uses three states: H matches H, E matches E, and any pair of other codes counts
        // as a coil match. Example: 7 of 10 residues agreeing gives 70.0.
        if ( x.structure == 'H' &&
             x.predStructure == 'H' )
          ++ret;
        else if ( x.structure == 'E' &&
                  x.predStructure == 'E' )
          ++ret;
        else if ( x.predStructure != 'H' &&
                  x.predStructure != 'E' &&
                  x.structure != 'E' &&
                  x.structure != 'H' )
          ++ret;
        x = (Residue) x.next;
      }

      if ( r != 0 )
        ret /= r;
    }
    else
      ret = 1.0;

    return( ret * 100.0 );
  }


  /**
    * Copies the object.
    * <br>
    * @return a copy of the object
    */
  public Polymer copy()
  {
    return new Protein( this );
  }


  /**
    * Converts <code>this</code> (an empty protein that needs to be filled in)
    * into a copy of <code>p</code>.  Specifically copy the predicted secondary
    * structure.  <code>this</code> must have the same number of residues as <code>p</code>
    * if there are any residues in <code>p</code>.
    * <br>
    * @param p protein from which to copy predicted secondary structure
    */
  public final void copyPredSSFrom( Protein p )
  {
    Residue ri, rj;


    // Counts must match exactly, since copying runs position by position.
    if ( residues() != p.residues() )
      throw new IllegalArgumentException( "Copying secondary structure - requires same number of residues" );

    ri = firstRes();
    rj = p.firstRes();

    while ( ri != null && rj != null )
    {
      ri.predH = rj.predH;
      ri.predE = rj.predE;
      ri.predStructure = rj.predStructure;

      ri = (Residue) ri.next;
      rj = (Residue) rj.next;
    }

    // Property 8 is set even when both proteins are empty.
    setProperty( 8 );
  }


  /**
    * Measures expected accuracy.
    * <br>
    * @return expected accuracy 
    */
  public final double expectedAccuracy()
  {
    int i, r;
    double ret;
    Residue x;


    ret = 0.0;

    r = residues();

    x = firstRes();
    for ( i = 0; i < r; ++i )
    {
      // Each residue adds its most probable state, with coil taken as 1 - predH - predE. Example:
      // predH 0.6 and predE 0.1 leave coil 0.3, so 0.6 is added.
      ret += Math.max( 1.0 - x.predH - x.predE, Math.max( x.predH, x.predE ) );
      x = (Residue) x.next;
    }

    if ( r != 0 )
      ret /= r;

    return( ret * 100.0 );
  }


  /**
    * Filters the predicted secondary structure.  For helices,
    * this removes runs shorter than four
    * and for sheets, this removes runs shorter than two.
    */
  public final void filterPred()
  {
    filterPred( false );
  }


  /**
    * Filters the predicted secondary structure.  This
    * removes runs that are too short.  If <code>strict</code>,
    * only keep longer runs; if not, then allow shorter runs.
    * <br> 
    * @param strict keep only longer runs
    */
  public final void filterPred( boolean strict )
  {
    int i, h, e, hh, he;
    Residue cur, prev;

    // strict raises the shortest kept run from 4 to 5 helix residues and from 2 to 3 strand
    // residues. Example, non-strict: HHH- becomes ----, while HHHH- stays.
    if ( strict )
    {
      hh = 5;
      he = 3;
    }
    else
    {
      hh = 4;
      he = 2;
    }

    h = e = 0;
    cur = firstRes();
    for ( i = 0; i < residues(); ++i )
    {
      if ( cur.predStructure == 'H' )
        ++h;
      else
      {
        // A run is judged when the first residue after it arrives; cur.prev then walks back over
        // exactly h residues.
        if ( h > 0 && h < hh )
        {
          prev = (Residue) cur.prev;
          for ( int j = 0; j < h; ++j )
          {
            prev.predStructure = '-';
            prev = (Residue) prev.prev;
          }
        }
        h = 0;
      }

      // H and E are counted separately, but a residue is never both, so at most one counter is
      // nonzero at any time.
      if ( cur.predStructure == 'E' )
        ++e;
      else
      {
        if ( e > 0 && e < he )
        {
          prev = (Residue) cur.prev;
          for ( int j = 0; j < e; ++j )
          {
            prev.predStructure = '-';
            prev = (Residue) prev.prev;
          }
        }
        e = 0;
      }

      cur = (Residue) cur.next;
    }

    /**A short run ending the chain has no residue after it to end it*/
    if ( ( h > 0 && h < hh ) || ( e > 0 && e < he ) )
    {
      // Only one of h and e can be nonzero here, so h + e is the length of the single trailing
      // run.
      prev = AA( residues() - 1 );
      for ( int j = 0; j < h + e; ++j )
      {
        prev.predStructure = '-';
        prev = (Residue) prev.prev;
      }
    }
  }


  /**
    * Filters the real secondary structure.  For helices,
    * this removes runs shorter than four
    * and for sheets, this removes runs shorter than two.
    */
  public final void filterReal()
  {
    filterReal( false );
  }


  /**
    * Filters the real secondary structure.  This
    * removes runs that are too short.  If <code>strict</code>,
    * only keep longer runs; if not, then allow shorter runs.
    * <br>  
    * @param strict keep only longer runs
    */
  public final void filterReal( boolean strict )
  {
    int i, h, e, hh, he;
    Residue cur, prev;

    // Same thresholds and run rules as filterPred, applied to structure instead of predStructure.
    if ( strict )
    {
      hh = 5;
      he = 3;
    }
    else
    {
      hh = 4;
      he = 2;
    }

    h = e = 0;
    cur = firstRes();
    for ( i = 0; i < residues(); ++i )
    {
      if ( cur.structure == 'H' )
        ++h;
      else
      {
        if ( h > 0 && h < hh )
        {
          prev = (Residue) cur.prev;
          for ( int j = 0; j < h; ++j )
          {
            prev.structure = '-';
            prev = (Residue) prev.prev;
          }
        }
        h = 0;
      }

      if ( cur.structure == 'E' )
        ++e;
      else
      {
        if ( e > 0 && e < he )
        {
          prev = (Residue) cur.prev;
          for ( int j = 0; j < e; ++j )
          {
            prev.structure = '-';
            prev = (Residue) prev.prev;
          }
        }
        e = 0;
      }

      cur = (Residue) cur.next;
    }

    /**A short run ending the chain has no residue after it to end it*/
    if ( ( h > 0 && h < hh ) || ( e > 0 && e < he ) )
    {
      prev = AA( residues() - 1 );
      for ( int j = 0; j < h + e; ++j )
      {
        prev.structure = '-';
        prev = (Residue) prev.prev;
      }
    }
  }


  /**
    * Runs Access on the protein.
    * In particular it finds the matching protein in the PDB file
    * and runs Access on it.  Returns the Protein read from
    * the Access output, aligned to this protein.
    */
  public final Protein findAccess( Printf out )
  throws IOException
  {
    int over, residx;
    Monomer x;
    Residue tmpres;
    BufferedReader f = null;
    Protein tmp = null, ret = null;
    ProteinSet tmpset = null;
    String tmpin = null, tmpout = null;


    if ( name == null )
    {
      if ( out != null )
        out.printf( "protein::findAccess called on generic protein\n" );
      return null;
    }

    tmpset = ProteinSet.findPDB( name, out );

    if ( tmpset == null )
      return( ret );
    else if ( tmpset.n() == 0 )
    {
      if ( out != null )
        out.printf( "  PDB file on " + name + " contains no identifiable proteins\n" );
      return null;
    }

    tmpset.stripNoAtoms();

    // With no residues to align against, the PDB chain is picked by fuzzy name match, falling back
    // to the first chain.
    if ( residues() == 0 )
    {
      tmp = (Protein) tmpset.searchByNameFuzzy( name );
      if ( tmp == null )
        tmp = tmpset.protein( 0 );
    }

    if ( tmp == null )
    {
      residx = tmpset.findClosest( this )[0];
      tmp = tmpset.protein( residx );
    }

    /**Open a tempfile to run Access*/
    try
    {
      // Both temp files are removed in the finally block whether Access succeeds or not.
      tmpin = StringUtil.tmpnam();
      PrintfStream pfs = new PrintfStream( tmpin );
      tmp.writePDB( pfs, true );
      pfs.close();

      tmpout = StringUtil.tmpnam();
      new Access().runSilent( "-i " + tmpin + " -c -l -t -m -o " + tmpout );

      f = new BufferedReader( new FileReader( tmpout ) );
      ret = new Protein();
      ret.readAccess( f, null );

      // An empty Access result goes through the same catch as a read failure, so both log the
      // message and return null.
      if ( ret.residues() == 0 )
        throw new IOException();
    }
    catch ( IOException e )
    {
      if ( out != null )
        out.printf( "  Access output on " + name + " contains no identifiable proteins\n" );
      return( null );
    }
    finally
    {
      if ( f != null )
        f.close();
      if ( tmpout != null )
        new File( tmpout ).delete();
      if ( tmpin != null )
        new File( tmpin ).delete();
    }

    // ret is aligned to this protein and returned; getInfo copies its env data position by
    // position.
    quickAlign( ret );
    over = 0;
    for ( x = firstRes(), tmpres = ret.firstRes();
          x != null && tmpres != null;
          x = x.next, tmpres = (Residue) tmpres.next )
    {
      // Both chains are walked in step. A position counts as missing when this residue is not '.'
      // and the types differ, except that a 'C' from Access is never counted.
      if ( x.type != '.' && x.type != tmpres.type && tmpres.type != 'C' )
      {
        ++over;
        if ( out != null )
        {
          if ( tmpres.isGap() )
          {
            out.printf( "  not found:  %c", x.type );
            out.printf( " %d\n", x.n );
          }
          else
          {
            out.printf( "  mismatch:  %c", x.type );
            out.printf( " %d", x.n );
            out.printf( " vs %c", tmpres.type );
            out.printf( " %d\n", tmpres.n );
          }
        }

        /**No environment info for this residue*/
        tmpres.env = 0;
        tmpres.pctExposed = Double.NaN;
        tmpres.exposedArea = Double.NaN;
      }
    }
    if ( over != 0 && out != null )
      out.printf( "  " + name + " has %d residues without environment info from Access\n", over );

    return( ret );
  }


  /**
    * Finds the DSSP output for the protein.
    * Returns the Protein from that output which is
    * closest to this protein.
    */
  public final Protein findDSSP( Printf out )
  throws IOException
  {
    ProteinSet set;


    if ( name == null )
    {
      if ( out != null )
        out.printf( "protein::findDSSP called on generic protein\n" );
      return null;
    }

    set = ProteinSet.findDSSP( name, out );

    return( findDSSPResult( set, out ) );
  }


  /**
    * Picks the protein closest to this one from the result of running DSSP
    * and aligns it to this protein.
    */
  protected final Protein findDSSPResult( ProteinSet set, Printf out )
  throws IOException
  {
    int i, over;
    int[] closest;
    Monomer x;
    Residue tmp;
    Protein ret;


    if ( set == null )
      return null;
    else if ( set.n() == 0 )
    {
      if ( out != null )
        out.printf( "  DSSP output on " + name + " contains no identifiable proteins\n" );
      return null;
    }

    // An empty protein gets the fuzzy name match or the first chain, returned without alignment or
    // padding.
    if ( residues() == 0 )
    {
      ret = (Protein) set.searchByNameFuzzy( name );
      if ( ret != null )
        return( ret );
      return( set.protein( 0 ) );
    }

    closest = set.findClosest( this );

    ret = set.protein( closest[0] );
    i = closest[1];
    // Alignment and padding to this length are skipped only when the chosen chain already has the
    // same length and closest[1] equals the residue count.
    if ( ret.residues() != residues() || i != residues() )
    {
      quickAlign( ret );
      ret.pad( residues() );
    }

    if ( i != residues() )
    {
      over = 0;
      for ( x = firstRes(), tmp = ret.firstRes();
            x != null && tmp != null;
            x = x.next, tmp = (Residue) tmp.next )
      {
        if ( x.type != '.' && x.type != tmp.type && tmp.type != 'C' )
        {
          ++over;
          if ( out != null )
          {
            if ( tmp.isGap() )
            {
              out.printf( "  not found:  %c", x.type );
              out.printf( " %d\n", x.n );
            }
            else
            {
              out.printf( "  mismatch:  %c", x.type );
              out.printf( " %d", x.n );
              out.printf( " vs %c", tmp.type );
              out.printf( " %d\n", tmp.n );
            }
          }

          // Marking the position '?' keeps runDSSP from counting it as assigned structure.
          tmp.structure = '?';
        }
      }
      if ( over != 0 && out != null )
        out.printf( "  " + name + " has %d residues without sequence info in the DSSP\n", over );
    }

    return( ret );
  }


  /**
    * Finds the PDB file for the protein.
    * Returns the Protein from that file which is
    * closest to this protein, aligned to it.
    */
  public final Protein findPDB( Printf out )
  throws IOException
  {
    int i, over;
    int[] closest;
    Monomer x;
    Residue tmpres;
    Protein ret = null;
    ProteinSet tmpset = null;


    if ( name == null )
    {
      if ( out != null )
        out.printf( "protein::findPDB called on generic protein\n" );
      return null;
    }

    tmpset = ProteinSet.findPDB( name, out );

    if ( tmpset == null )
      return( ret );
    else if ( tmpset.n() == 0 )
    {
      if ( out != null )
        out.printf( "  PDB file on " + name + " contains no identifiable proteins\n" );
      return null;
    }

    tmpset.stripNoAtoms();

    // As in findDSSPResult, an empty protein gets an unaligned chain.
    if ( residues() == 0 )
    {
      ret = (Protein) tmpset.searchByNameFuzzy( name );
      if ( ret != null )
        return( ret );
      return( tmpset.protein( 0 ) );
    }

    closest = tmpset.findClosest( this );

    ret = tmpset.protein( closest[0] );
    i = closest[1];
    if ( ret.residues() != residues() || i != residues() )
    {
      quickAlign( ret );
      ret.pad( residues() );
    }

    if ( i != residues() )
    {
      over = 0;
      for ( x = firstRes(), tmpres = ret.firstRes();
            x != null && tmpres != null;
            x = x.next, tmpres = (Residue) tmpres.next )
      {
        if ( x.type != '.' && x.type != tmpres.type && tmpres.type != 'C' )
        {
          ++over;
          if ( out != null )
          {
            if ( tmpres.isGap() )
            {
              out.printf( "  not found:  %c", x.type );
              out.printf( " %d\n", x.n );
            }
            else
            {
              out.printf( "  mismatch:  %c", x.type );
              out.printf( " %d", x.n );
              out.printf( " vs %c", tmpres.type );
              out.printf( " %d\n", tmpres.n );
            }
          }

          // The mismatched residue keeps its place but loses its atoms.
          tmpres.atoms = null;
        }
      }
      if ( over != 0 && out != null )
        out.printf( "  " + name + " has %d residues without ATOM info in the PDB\n", over );
    }

    return( ret );
  }


  /**
    * Returns the residue class of the first <code>Monomer</code>.
    * <br>
    * @return first residue class 
    */
  public Residue firstRes()
  {
    // A null list reads as an empty protein here and in residues().
    if ( monomers == null )
      return( null );
    else
      return( (Residue) monomers.head() );
  }


  /**
    * This function removes residues without a CA, looks for huge
    * distances in CA-CA along this and then inserts chain breaks
    * (as '!' monomers) into the protein.  If there
    * are modifications needed to the protein this function
    * returns the set of fixed proteins which needs to
    * replace this.  If no fixing is needed, then null is returned.
    * <br>
    * @return fixed protein set 
    */
  public final ProteinSet fixDistanceGaps()
  {
    Monomer cur, next;
    Atom curCA = null, nextCA;
    boolean changed = false;
    int chainNum = 49;     // chain IDs '1', '2', ... of the pieces after each break


    // The first pass only marks residues without a CA as '.'. stripInvalidAndGaps then removes
    // them, so they are gone even when null is returned.
    for ( cur = firstRes(); cur != null; cur = next )
    {
      next = (Residue) cur.next;

      curCA = cur.atomSearch( "CA" );
      if ( curCA == null )
      {
        cur.type = '.';
      }
    }

    stripInvalidAndGaps(); /**deletes it*/

    cur = firstRes();
    if ( cur != null )
      curCA = cur.atomSearch( "CA" );
    while ( cur != null )
    {
      next = (Residue) cur.next;
      nextCA = null;

      if ( next != null )
        nextCA = next.atomSearch( "CA" );

      if ( curCA != null && nextCA != null )
      {
        double dis = Atom.distance( curCA, nextCA );
        // Consecutive CA atoms are expected 3.6 to 4.0 angstrom apart. Outside that window a '!'
        // break goes in before next.
        if ( dis > 4.0 || dis < 3.6 )
        {
          changed = true;
          cur = newMonomer( '!' );
          cur.n = chainNum++;

          monomers.insertNodeBefore( cur, next );
        }
      }

      // next was taken before the insert, so the new break is never visited, and curCA is still
      // the CA of the residue after it.
      cur = next;
      curCA = nextCA;
    }

    // Only a change yields a set, built from the pieces autoSplit returns.
    if ( changed )
    {
      ProteinSet r = new ProteinSet();
      Polymer[] chains = autoSplit();
      for ( int i = 0; i < chains.length; ++i )
        r.addElement( (Protein) chains[i] );
      return( r );
    }
    else
      return( null );
  }


  /**
    * Runs DSSP on the protein and returns the output as a
    * ProteinSet.
    * <br>
    * @param out Printf stream for warning log
    * @return the output from running DSSP
    */
  public final ProteinSet getDSSPResults( Printf out )
  throws IOException
  {
    String tmpin, tmpout;
    ProteinSet ret;


    tmpin = StringUtil.tmpnam();
    PrintfWriter outp = new PrintfWriter( tmpin );
    writePDB( outp, true );
    outp.close();

    tmpout = StringUtil.tmpnam();

    // The temp files are deleted even when DSSP or the read fails.
    try
    {
      new DSSP().runSilent( tmpin + " " + tmpout );

      ret = new ProteinSet();
      ret.read( tmpout );
    }
    finally
    {
      new File( tmpout ).delete();
      new File( tmpin ).delete();
    }

    return( ret );
  }


  /**
    * Collects any useful information from an input PDB file, a
    * DSSP-processed PDB file, and an Access-processed PDB file.
    * <br>
    * @param out Printf stream for warning log
    * @param all copy everything from the PDB protein?
    * @param angles get PDB angles?
    * @param atoms get PDB atoms?
    * @param dssp get DSSP information?
    * @param access get Access information?
    * @param pdb get PDB database information?
    * @param cath get CATH datbase information?
    */
  public final void getInfo( Printf out,
                             boolean all, boolean angles,
                             boolean atoms, boolean dssp,
                             boolean access, boolean pdb,
                             boolean cath )
  throws IOException
  {
    Residue cur1, cur2;
    Protein tmpp;
    Class pdbInfo;
    PDBInfo inf;


    // Order matters here. The PDB step may replace the residue list, and the DSSP and Access steps
    // then copy by position onto whatever list is current.
    if ( angles || atoms || all )
    {
      tmpp = findPDB( out );
      if ( tmpp != null )
      {
        tmpp.showGaps( out );

        if ( all )
        {
          // all takes chain id, residue list and properties from the PDB chain, replacing this
          // protein's own.
          chainID = tmpp.chainID;
          monomers = new DLinkedList( tmpp.monomers );
          properties = tmpp.properties;
        }

        if ( angles )
        {
          boolean addPhiPsi = false, addAlphaTau = false;

          cur1 = firstRes();
          cur2 = tmpp.firstRes();

          while ( cur1 != null && cur2 != null )
          {
            cur1.cPhi = cur2.phi();
            cur1.cPsi = cur2.psi();
            cur1.cAlpha = cur2.alpha();
            cur1.cTau = cur2.tau();

            if ( !Double.isNaN( cur1.cPhi ) || !Double.isNaN( cur1.cPsi ) )
              addPhiPsi = true;
            if ( !Double.isNaN( cur1.cAlpha ) || !Double.isNaN( cur1.cTau ) )
              addAlphaTau = true;

            cur1 = (Residue) cur1.next;
            cur2 = (Residue) cur2.next;
          }

          if ( addPhiPsi )
            setProperty( 16 );
          if ( addAlphaTau )
            setProperty( 2048 );
        }

        // With all, the atoms already came with the residue list, so copyAtoms runs only without
        // it.
        if ( atoms && !all )
        {
          chainID = tmpp.chainID;
          copyAtoms( tmpp );

          if ( tmpp.getProperty( 1 ) )
            setProperty( 1 );
        } 

        // Residues of type '.' are removed after each copy, so the next step aligns against the
        // shorter list.
        stripType( '.' );
      }
    }

    if ( dssp )
    {
      tmpp = findDSSP( out );
      if ( tmpp != null )
      {
        cur1 = firstRes();
        cur2 = tmpp.firstRes();

        while ( cur1 != null && cur2 != null )
        {
          cur1.structure = cur2.structure;

          cur1 = (Residue) cur1.next;
          cur2 = (Residue) cur2.next;
        }
        // Property 4 is set here even if every copied structure is '?', unlike in runDSSP.
        setProperty( 4 );
        stripType( '.' );
      }
    }

    if ( access )
    {
      tmpp = findAccess( out );
      if ( tmpp != null )
      {
        cur1 = firstRes();
        cur2 = tmpp.firstRes();

        while ( cur1 != null && cur2 != null )
        {
          cur1.env = cur2.env;
          cur1.pctExposed = cur2.pctExposed;
          cur1.exposedArea = cur2.exposedArea;

          cur1 = (Residue) cur1.next;
          cur2 = (Residue) cur2.next;
        }
        setProperty( 32 );
        stripType( '.' );
      }
    }

    if ( pdb )
    {
      inf = (PDBInfo) PDB.getInfo( name, null );
      if ( inf != null )
      {
        if ( data == null )
          data = new Data();
        data.addInfo( inf );
      }
    }

    if ( cath )
    {
      CATHInfo[] cinf = null;

      // The CATH lookup prefers the code from a stored PDBInfo and falls back to name when there
      // is none or it finds nothing.
      pdbInfo = Info.getClass( "PDBInfo" );
      if ( data != null && pdbInfo != null )
      {
        if ( data.hasInfo( pdbInfo ) )
        {
          PDBInfo pinf = (PDBInfo) data.getFirstInfo( pdbInfo );
          if ( pinf.code != null )
            cinf = CATH.getInfo( pinf.code, null );
        }
      }

      if ( cinf == null )
        cinf = CATH.getInfo( name, null );
      if ( cinf != null )
      {
        // A domain is kept when this protein has no chain id, when its code is too short to carry
        // one, or when the chain letters match ignoring case.
        if ( data == null )
          data = new Data();
        /**Character 4 of the domain code is the chain*/
        for ( int i = 0; i < cinf.length; ++i )
          if ( chainID == ' ' || cinf[i].domainCode == null || cinf[i].domainCode.length() <= 4 ||
               Character.toUpperCase( cinf[i].domainCode.charAt( 4 ) ) == Character.toUpperCase( chainID ) )
            data.addInfo( cinf[i] );
      }
    }
  }


  /**
    * Checks all residues to see if there are gaps.
    * <br>
    * @return are there gaps in the protein?
    */
  public final boolean hasGaps()
  {
    Monomer cur, next;
    Atom curCA, nextCA;
    boolean ret = false;


    // True if the first residue lacks a CA, any neighbouring pair has a missing CA, or a CA-CA
    // distance falls outside 3.6 to 4.0 angstrom. An empty protein gives false.
    cur = firstRes();
    curCA = null;
    if ( cur != null )
    {
      curCA = cur.atomSearch( "CA" );
      if ( curCA == null )
        ret = true;
    }

    for ( ;
          cur != null;
          curCA = nextCA, cur = (Residue) cur.next )
    {
      nextCA = null;
      if ( cur.next != null )
        nextCA = cur.next.atomSearch( "CA" );

      if ( curCA != null && nextCA != null )
      {
        double dis = Atom.distance( curCA, nextCA );
        if ( dis > 4.0 || dis < 3.6 )
          ret = true;
      }
      else if ( cur.next != null )
        ret = true;
    }

    return( ret );
  }


  /**
    * Tests whether the current protein has hierarchical similarity with respect to CATH as p.
    * <br>
    * @param p  Protein to match 
    */
  public final boolean isCATHMatch( Protein p )
  {
    Enumeration curEnum, cur2;
    CATHInfo curInfo, curInfo2;
    java.lang.Class infoType;
    int upTo = 3;


    infoType = Info.getClass( "CATHInfo" );
    // False when either side has no data. Otherwise the result is true as soon as any CATHInfo
    // pair agrees up to depth upTo.
    if ( data == null || p.data == null )
      return( false );

    curEnum = data.getInfo( infoType );
    while ( true )
    {
      try
      {
        if ( !curEnum.hasMoreElements() )
          break;
        curInfo = (CATHInfo) curEnum.nextElement();
        cur2 = p.data.getInfo( infoType );
        while ( true )
        {
          if ( !cur2.hasMoreElements() )
            break;
          curInfo2 = (CATHInfo) cur2.nextElement();
          if ( curInfo.matchesUpTo( curInfo2, upTo ) )
            return( true );
        }
      }
      catch ( NoSuchElementException e )
      {
        // Running out of elements ends the search as no match.
        break;
      }
    }

    return( false );
  }


  /**
    * Makes the monomer distance matrix from the CA atoms.  Distances
    * for which either CA atom is missing are noted as NaN.
    */
  public void makeMonDistance()
  {
    Monomer m1, m2;
    double d;
    Atom a1, a2;


    monDistance = new DHalfMatrix( residues() );

    for ( int i = 0; i < residues(); ++i )
    {
      // Only pairs with i < j are stored; the diagonal is never set.
      for ( int j = i + 1; j < residues(); ++j )
      {
        m1 = AA( i );
        m2 = AA( j );

        a1 = m1.atomSearch( "CA" );
        a2 = m2.atomSearch( "CA" );
        if ( a1 == null || a2 == null )
          d = Double.NaN;
        else
          d = Atom.distance( a1, a2 );

        monDistance.setValueAt( i, j, d );
      }
    }
  }


  /**
    * Makes the monomer distance matrix.
    * This takes CB unless it doesn't exist in which case it takes CA.
    * Distances for which a residue has neither atom are noted as NaN.
    */
  public void makeMonDistanceCB()
  {
    Monomer m1, m2;
    double d;
    Atom a1, a2;


    monDistance = new DHalfMatrix( residues() );

    for ( int i = 0; i < residues(); ++i )
    {
      for ( int j = i + 1; j < residues(); ++j )
      {
        m1 = AA( i );
        m2 = AA( j );

        // The fallback is per residue, so one pair can mix a CB with a CA.
        a1 = m1.atomSearch( "CB" );
        if ( a1 == null )
          a1 = m1.atomSearch( "CA" );
        a2 = m2.atomSearch( "CB" );
        if ( a2 == null )
          a2 = m2.atomSearch( "CA" );
        if ( a1 == null || a2 == null )
          d = Double.NaN;
        else
          d = Atom.distance( a1, a2 );

        monDistance.setValueAt( i, j, d );
      }
    }
  }


  /**
    * Calculates the positions of all virtual CB atoms in the protein.
    */
  public final void makeVirtualCB()
  {
    Residue cur;

    // Residues that already have a CB keep it.
    for ( cur = firstRes(); cur != null; cur = (Residue) cur.next )
      if ( cur.atomSearch( "CB" ) == null )
        cur.makeVirtualCB();
  }


  /**
    * Returns a new blank Monomer of the correct polymer type.
    * <br>
    * @return new Residue class 
    */
  public Monomer newMonomer()
  {
    return( new Residue() );
  }


  /**
    * Returns a new Monomer of the correct polymer type.
    * <br>
    * @param aa one letter code
    * @return new Residue class 
    */
  public Monomer newMonomer( char aa )
  {
    return( new Residue( aa ) );
  }


  /**
    * Returns a new Monomer of the correct polymer type.
    * <br>
    * @param aa three letter code
    * @return new Residue class 
    */
  public Monomer newMonomer( String aa )
  {
    return( new Residue( aa ) );
  }


  /**
    * Puts the Alpha and Tau angles into cAlpha and cTau in
    * each residue.
    */
  public final void preCalculateAlphaTau()
  {
    Residue cur;
    boolean found = false;

    for ( cur = firstRes(); cur != null; cur = (Residue) cur.next )
    {
      cur.cAlpha = cur.alpha();
      if ( !Double.isNaN( cur.cAlpha ) )
        found = true;
      cur.cTau = cur.tau();
      if ( !Double.isNaN( cur.cTau ) )
        found = true;
    }

    // As for phi and psi, property 2048 needs at least one non-NaN value.
    if ( found )
      setProperty( 2048 );
  }


  /**
    * Puts the Phi and Psi angles into cPhi and cPsi in
    * each residue and it puts the Alpha and Tau angles into
    * cAlpha and cTau.
    */
  public final void preCalculateAngles()
  {
    preCalculatePhiPsi();
    preCalculateAlphaTau();
  }


  /**
    * Puts the Phi and Psi angles into cPhi and cPsi in
    * each residue.
    */
  public final void preCalculatePhiPsi()
  {
    Residue cur;
    boolean found = false;

    for ( cur = firstRes(); cur != null; cur = (Residue) cur.next )
    {
      cur.cPhi = cur.phi();
      if ( !Double.isNaN( cur.cPhi ) )
        found = true;
      cur.cPsi = cur.psi();
      if ( !Double.isNaN( cur.cPsi ) )
        found = true;
    }

    // The property is set only if at least one residue gave a real angle; an all-NaN result leaves
    // it clear.
    if ( found )
      setProperty( 16 );
  }


  /**
    * Predicts the secondary structure of the protein.  Passes in stream
    * for status messages.
    * Uses the default (Pred2ary)
    * secondary structure predictor.
    * <br>
    * @param out Printf stream for log
    */
  public void predictSS( Printf out )
  throws IOException
  {
    predictSS( out, new Pred2ary() );
  }


  /**
    * Predicts the secondary structure of the protein.  Uses the given
    * predictor.
    * <br>
    * @param out Printf stream for log
    * @param predictor secondary structure predictor
    */
  public void predictSS( Printf out, SSPredictor predictor )
  throws IOException
  {
    predictor.predict( this, out );
  }


  /**
    * Parses and processes lines from reading YAPF record.  If the YAPF
    * object doesn't understand the line, then this looks at the
    * tag and handles the rest of the line.  The
    * tags for protein are:<ul>
    * <li> DSSP - example: DSSP   1   -   H E
    * <li> PREDSS - example: PREDSS   1   -   H  0.9216e+00  0.3454e-01  0.3454e-01
    * <li> ACCESS - example: ACCESS   1   -   25.6800  47.5980  -  100.0000   -43.3610    17.8280   -17.9300    39.3270
    * <li> ANGLE - example: ANGLE  1   -180.000000   -180.000000    -63.360000   -104.330000 
    * <li> VARTOM -example: VARTOM   1   -   8.6179   0.5349   3.8536  -1.1570  -0.2678  -0.6580  -0.0273
    * </ul>
    * <br>
    * @param line YAPF protein record
    */
  public void processYAPF( String line )
  throws IOException
  {
    Residue r;


    // The residue number follows the tag, so its column range shifts with the tag length: 5-10
    // after "DSSP ", 7-12 after 7-character tags, 6-11 after "ANGLE ".
    if ( line.indexOf( "DSSP " ) == 0 )
    {
      r = (Residue) YAPFGetNextMonomer( StringUtil.atoi( line, 5, 10 ) );
      r.readDSSPRecord( line );
      setProperty( 4 );
    }
    else if ( line.indexOf( "PREDSS " ) == 0 )
    {
      r = (Residue) YAPFGetNextMonomer( StringUtil.atoi( line, 7, 12 ) );
      r.readPredSSRecord( line );
      setProperty( 8 );
    }
    else if ( line.indexOf( "ACCESS " ) == 0 )
    {
      r = (Residue) YAPFGetNextMonomer( StringUtil.atoi( line, 7, 12 ) );
      r.readAccessRecord( line );
      setProperty( 32 );
    }
    else if ( line.indexOf( "ANGLE " ) == 0 )
    {
      r = (Residue) YAPFGetNextMonomer( StringUtil.atoi( line, 6, 11 ) );
      r.readAngleRecord( line );
      // ANGLE sets properties only for angles actually present in the record.
      if ( !Double.isNaN( r.cPhi ) || !Double.isNaN( r.cPsi ) )
        setProperty( 16 );
      if ( !Double.isNaN( r.cAlpha ) || !Double.isNaN( r.cTau ) )
        setProperty( 2048 );
    }
    else if ( line.indexOf( "VARTOM " ) == 0 )
    {
      r = (Residue) YAPFGetNextMonomer( StringUtil.atoi( line, 7, 12 ) );
      r.readVarTomRecord( line );
      setProperty( 64 );
    }
    else /**Not understood by us, pass it on to superclass*/
      super.processYAPF( line );
  }


  /**
    * Reads data from an Access-processed PDB file.
    * <br>
    * @param in PDB input stream
    * @param out Printf stream for log
    */
  public final void readAccess( BufferedReader in, Printf out )
  throws IOException
  {
    Residue cur = null;
    boolean more = true;

    if ( out != null )
      out.printf( "Reading protein from an Access generated file.\n" );

    /**We're changing the protein!*/
    monomers = new DLinkedList();

    cur = (Residue) newMonomer();

    while ( more )
    {
      // A monomer is added only when its read succeeds; the last, unfilled one is dropped.
      more = cur.readAccess( in );
      if ( more )
      {
        monomers.insertNodeLast( cur );

        cur = (Residue) newMonomer();
      }
    }

    setProperty( 32 );

    if ( out != null )
      printSequence( out );
  }


  /**
    * Reads a protein from a CASP styled file.
    * <br>
    * @param in input stream
    * @param out Printf stream for log
    */
  public final void readCASP( BufferedReader in, Printf out )
  throws IOException
  {
    Residue cur;
    boolean read, half;
    double prob;
    String str;


    half = false;

    /**We're changing the protein!*/
    monomers = new DLinkedList();

    // Residue lines count only after a MODEL line and must be longer than 4 characters. Residues
    // of invalid type are dropped.
    read = false;
    if ( !in.ready() )
      str = null;
    else
      str = in.readLine();
    while ( str != null && str.indexOf( "END" ) != 0 )
    {
      if ( str.indexOf( "TARGET " ) == 0 )
      {
        if ( str.length() > 7 )
        {
          name = str.substring( 7 );
          if ( name.length() > MAX_NAME_LENGTH )
            name = name.substring( 0, 4095 );
          // One trailing space is trimmed from the target name.
          if ( name.endsWith( " " ) )
            name = name.substring( 0, name.length() - 1 );
        }

        if ( out != null && name != null )
          out.printf( "Reading '%s' from CASP file.\n", name );
      }
      else if ( str.indexOf( "MODEL " ) == 0 )
        read = true;
      else if ( read && str.length() > 4 )
      {
        cur = (Residue) newMonomer();
        cur.type = str.charAt( 0 );
        if ( cur.isValidType() )
        {
          cur.predStructure = str.charAt( 2 );
          cur.predH = StringUtil.atod( str, 4 );
          if ( cur.predH < 1.0 / 3.0 )
            half = true;

          monomers.insertNodeLast( cur );
        }
      }

      if ( !in.ready() )
        str = null;
      else
        str = in.readLine();
    }

    if ( monomers.nodes() == 0 )
      monomers = null;

    /**Convert the prob to E and H probabilities*/
    for ( cur = firstRes(); cur != null; cur = (Residue) cur.next )
    {
      prob = cur.predH;
      // If any probability is below 1/3, all of them are rescaled from 0..1 to 1/3..1. Example: 0
      // becomes 1/3 and 0.5 becomes 2/3.
      if ( half )
        prob = prob * ( 2.0 / 3.0 ) + 1.0 / 3.0;

      // The remainder is split evenly over the other two states. Example: H at 0.8 gives predH 0.8
      // and predE 0.1; a coil residue at 0.6 gives 0.2 for both.
      if ( cur.predStructure == 'H' )
      {
        cur.predH = prob;
        cur.predE = ( 1.0 - prob ) / 2.0;
      }
      else if ( cur.predStructure == 'E' )
      {
        cur.predH = ( 1.0 - prob ) / 2.0;
        cur.predE = prob;
      }
      else
      {
        cur.predH = ( 1.0 - prob ) / 2.0;
        cur.predE = cur.predH;
      }
    }

    // Residues are numbered from 1 in file order.
    renumberMonomers( 1 );
    setProperty( 8 );
    if ( out != null )
      printSequence( out );
  }


  /**
    * Reads data from a Conv file.
    * <br>
    * @param in a conv file input stream
    * @param out Printf stream for log
    */
  public final void readConv( BufferedReader in, Printf out )
  throws IOException
  {
    Residue cur = null;
    boolean more;
    String str;


    more = true;

    str = in.readLine();
    if ( str.length() > 5 )
    {
      name = str.substring( 5 );
      if ( name.length() > MAX_NAME_LENGTH )
        name = name.substring( 0, 4095 );
    }

    if ( out != null && name != null )
      out.printf( "Reading '%s' from .conv file.\n", name );

    /**We're changing the protein!*/
    monomers = new DLinkedList();

    cur = (Residue) newMonomer();
    while ( more )
    {
      more = cur.readConv( in );
      if ( more )
      {
        monomers.insertNodeLast( cur );
        if ( cur.structure != '?' )
          setProperty( 4 );
        if ( cur.env > -1 )
          setProperty( 32 );
        if ( !Double.isNaN( cur.cPhi ) || !Double.isNaN( cur.cPsi ) )
          setProperty( 16 );
        if ( !Double.isNaN( cur.cAlpha ) || !Double.isNaN( cur.cTau ) )
          setProperty( 2048 );

        cur = (Residue) newMonomer();
      }
    }
    if ( out != null )
      printSequence( out );
  }


  /**
    * Reads data from a DSSP record file.  This does handle multiple chains.
    * <br>
    * @param in PDB input stream
    * @param out Printf stream for log
    */
  public final void readDSSP( BufferedReader in, Printf out )
  throws IOException
  {
    Residue cur = null;
    boolean more = true;
    String str;
    char lastch;


    lastch = ' ';

    while ( true )
    {
      str = in.readLine();
      // Skips lines until a HEADER or the residue column header. If the stream runs dry first, the
      // method returns with the protein unchanged.
      if ( str.indexOf( "HEADER" ) == 0 ||
           str.indexOf( "  #  RESIDUE" ) == 0 ||
           !in.ready() )
        break;
    }
    if ( !in.ready() )
      return;

    if ( str.indexOf( "HEADER" ) == 0 )
    {
      name = str.substring( 62, 69 ).trim();
      if ( out != null && name != null )
        out.printf( "Reading '%s' from DSSP file.\n", name );
      while ( true )
      {
        str = in.readLine();
        if ( str.indexOf( "  #  RESIDUE" ) == 0 ||
             !in.ready() )
          break;
      }
      if ( !in.ready() )
        return;
    }
    else if ( out != null )
      out.printf( "Reading protein from DSSP file.\n" );

    setProperty( 4 );

    /**We're changing the protein!*/
    monomers = new DLinkedList();

    cur = (Residue) newMonomer();
    while ( more )
    {
      more = cur.readDSSP( in );
      if ( more )
      {
        // One residue with structure '?' clears property 4 for the whole protein; nothing in this
        // loop sets it back.
        if ( cur.structure == '?' )
          clearProperty( 4 );
        if ( cur.type == '!' )
        {
          setProperty( 2 );
          // A DSSP break record gets the chain in force before it, so the cleanup below sees it as
          // a repeat and removes it.
          cur.n = lastch;
        }
        /**The chain id is read into predStructure*/
        if ( cur.predStructure != ' ' &&
             cur.predStructure != '?' )
        {
          char a = cur.predStructure;

          // On a chain change, a '!' break carrying the new chain id goes in before the residue.
          // chainID becomes that id for the first chain and '*' once a second chain appears.
          if ( a != lastch )
          {
            setProperty( 2 );

            if ( lastch == ' ' )
              chainID = a;
            else
              chainID = '*';
            Residue brk = (Residue) newMonomer( '!' );
            brk.n = cur.predStructure;

            monomers.insertNodeLast( brk );
            lastch = a;
          }
        }
        // Reset so the chain id is not taken for a predicted structure.
        cur.predStructure = '?';

        monomers.insertNodeLast( cur );

        cur = (Residue) newMonomer();
      }
    }
    Monomer tmp, last;
    char lchid;

    /**Remove chain breaks that repeat the previous chain id*/
    tmp = firstRes();
    lchid = ' ';
    // Property 2 is rebuilt here and ends set only if some break survives. Example: breaks a, a, b
    // keep a and b and drop the second a.
    if ( getProperty( 2 ) && tmp != null )
    {
      clearProperty( 2 );

      while ( tmp != null )
      {
        if ( tmp.type == '!' )
        {
          if ( lchid == (char) tmp.n )
          {
            last = tmp;
            tmp = tmp.next;
            monomers.remove( last );
          }
          else
          {
            setProperty( 2 );
            lchid = (char) tmp.n;
            tmp = tmp.next;
          }
        }
        // After a removal tmp already points past the break. This step skips one non-break
        // residue, and a following break is handled on the next pass.
        if ( tmp != null && tmp.type != '!' )
          tmp = tmp.next;
      }
    }

    if ( monomers.nodes() == 0 )
      monomers = null;

    if ( out != null && !getProperty( 2 ) )
      printSequence( out );
  }


  /**
    * Reads data from an EA file.
    * <br>
    * @param in a EA file input stream
    * @param out Printf stream for log
    */
  public final void readEA( BufferedReader in, Printf out )
  throws IOException
  {
    Residue cur = null;
    boolean more;
    String str;


    more = true;

    str = in.readLine();
    // name follows the leading '*'.
    if ( str.length() > 1 )
    {
      name = str.substring( 1 );
      if ( name.length() > MAX_NAME_LENGTH )
        name = name.substring( 0, 4095 );
    }

    if ( out != null && name != null )
      out.printf( "Reading '%s' from .ea file.\n", name );

    /**We're changing the polymer!*/
    monomers = new DLinkedList();

    cur = (Residue) newMonomer();
    while ( more )
    {
      more = cur.readEA( in );
      if ( more )
      {
        monomers.insertNodeLast( cur );
        if ( cur.structure != '?' )
          setProperty( 4 );
        if ( cur.predH != 0.0 || cur.predE != 0.0 )
          setProperty( 8 );

        cur = (Residue) newMonomer();
      }
    }
    if ( out != null )
      printSequence( out );
  }


  /**
    * Reads data from a PDB stream.  Only the first protein
    * is read.  Note that multiple chain PDBs can be read in
    * by getting both SEQRES and ATOM records.  This means
    * every <code>Polymer</code> can have multiple chains.
    * '!'  Residues represent chain breaks.
    * <br>
    * @param in PDB input stream
    * @param out Printf stream for log
    */
  public final void readPDB( BufferedReader in, Printf out )
  throws IOException
  {
    /**Data structures*/
    Residue cur = null, curatChk = null;

    /**Control variables*/
    String str, tmpstr;
    char aa;
    int atomn = 0, jmctr = -1;
    int offset, seqInt = 0;

    /**Chain info*/
    char seqch = ' ', atomch = ' ', lastch = ' ';

    /**AtomOffsetState: 0 - no offset known  1 - set offset*/
    int atomstate = 0;


    /**Init*/
    offset = 1;

    /**We're changing the protein!*/
    clear();

    str = in.readLine();
    // name comes from HEADER columns 62-66, otherwise from columns 72-76 of the first line.
    if ( str.indexOf( "HEADER" ) == 0 && str.length() > 65 )
      name = str.substring( 62, 66 ).toLowerCase();
    else if ( str.length() > 75 )
      name = str.substring( 72, 76 ).toLowerCase();

    if ( name != null && out != null )
      out.printf( "Reading '%s' from PDB file.\n", name );

    monomers = new DLinkedList();

    while ( str != null && str.indexOf( "END" ) != 0 )
    {
      if ( str.indexOf( "SEQRES" ) == 0 )
      {
        char lchid;

        // Chain ids are lowercased here and in ATOM lines so that both compare alike.
        lchid = Character.toLowerCase( str.charAt( 11 ) );
        // A new chain id starts with a '!' break whose n holds the chain character, and residue
        // numbering restarts at 1.
        if ( lchid != seqch )
        {
          /**Setup multi-protein for next iteration*/
          if ( seqch != ' ' )
            this.chainID = '*';
          Residue brk = (Residue) newMonomer( '!' );
          brk.n = lchid;
          monomers.insertNodeLast( brk );
          seqch = lchid;

          /**We're resetting the seqInt number as this is the beginning of a new chain*/
          seqInt = 0;

          setProperty( 2 );
        }
        // Each SEQRES line holds up to 13 three-letter names at columns 19 + 4i. A short line
        // yields blanks, which is3Res rejects.
        for ( int i = 0; i < 13; ++i )
        {
          if ( str.length() >= 22 + 4 * i )
            tmpstr = str.substring( 19 + 4 * i, 22 + 4 * i );
          else
            tmpstr = "   ";
          if ( Residue.is3Res( tmpstr ) )
          {
            Residue res = (Residue) newMonomer( tmpstr );
            ++seqInt;
            res.n = seqInt;
            monomers.insertNodeLast( res );
          }
          else if ( seqInt < StringUtil.atoi( str, 13, 17 ) )
          {
            if ( out != null )
            {
              out.printf( "   Invalid residue '%s'", tmpstr );
              out.printf( " at position %d.\n", seqInt );
            }
          }
        }
      }
      else if ( str.indexOf( "JMCSTR" ) == 0 )
      {
        // jmctr counts JMCSTR records from 0. With chain breaks the index is shifted by one to
        // step over the leading '!' break; breaks further in are not skipped.
        if ( ++jmctr >= 0 && jmctr < residues() ) /**Correct residue in pred*/
        {
          Residue jmcres;

          if ( !getProperty( 2 ) )
          {
            jmcres = AA( jmctr );
          }
          else
          {
            jmcres = AA( jmctr + 1 );
          }

          jmcres.readJMCSTR( str );

          if ( jmcres.predH != 0.0 || jmcres.predE != 0.0 )
            setProperty( 8 );
          if ( jmcres.structure != '?' )
            setProperty( 4 );
          if ( jmcres.env > -1 )
            setProperty( 32 );
          if ( !Double.isNaN( jmcres.cPhi ) || !Double.isNaN( jmcres.cPsi ) )
            setProperty( 16 );
          if ( !Double.isNaN( jmcres.cAlpha ) || !Double.isNaN( jmcres.cTau ) )
            setProperty( 2048 );
        }
        else
          System.out.println( "JMCSTR record out of bounds at " + name + String.valueOf( jmctr + 1 ) );
      }
      else if ( str.indexOf( "ATOM" ) == 0 )
      {
        // Property 1 is set for every ATOM line, even when the residue cannot be placed. Without
        // SEQRES residues the list is empty, and every ATOM line is reported as having no SEQRES
        // entry.
        setProperty( 1 );

        /**Chain info*/
        atomn = StringUtil.atoi( str, 22, 26 );
        atomch = Character.toLowerCase( str.charAt( 21 ) );
        tmpstr = str.substring( 17, 20 );
        if ( Residue.is3Res( tmpstr ) )
        {
          boolean found, wrapped;

          aa = Residue.three2One( tmpstr );

          /**Search forward from the current position for the matching
            * SEQRES residue; on reaching the end, restart once after the
            * last matched residue.*/
          if ( cur == null )
          {
            // cur is kept across ATOM lines, so atoms of one residue hit it at once. The search
            // restarts at the head only on the first line or after a search that found nothing.
            cur = firstRes();
            seqch = ' ';
          }
          found = wrapped = false;
          while ( cur != null && !found )
          {
            // Passing a '!' break switches to that break's chain and forgets the offset, so each
            // chain learns its own numbering.
            if ( cur.type == '!' )
            {
              seqch = (char) cur.n;
              atomstate = 0;
            }
            // The first residue matched in a chain fixes offset as the ATOM residue number minus
            // the SEQRES number. Later ATOM lines must then sit exactly at cur.n + offset.
            // Example: SEQRES residue 1 matched by ATOM residue 5 gives offset 4, so ATOM residue
            // 6 must land on SEQRES residue 2.
            if ( cur.type == aa && atomch == seqch &&
                 atomstate == 0 )
            {
              found = true;
              offset = atomn - cur.n;
              atomstate = 1;
            }
            else if ( cur.type == aa && atomch == seqch &&
                      atomn == cur.n + offset )
              found = true;
            else
            {
              cur = (Residue) cur.next;
              if ( cur == null && !wrapped )
              {
                wrapped = true;
                atomstate = 0;
                if ( curatChk != null )
                {
                  cur = (Residue) curatChk.next;
                  seqch = lastch;
                }
              }
            }
          }
          if ( cur != null ) /**Sequence found*/
          {
            curatChk = cur;
            lastch = seqch;

            cur.readAtomRecord( str );
          }
          else if ( out != null )
          {
            out.printf( "\nAtom record for %s", tmpstr );
            out.printf( " %d", atomn );
            out.printf( " in chain '%c' doesn't have SEQRES entry.\n", atomch );
          }
        }
      }

      if ( !in.ready() )
        str = null;
      else
        str = in.readLine();
    }

    if ( out != null && !getProperty( 2 ) )
      printSequence( out );
  }


  /**
    * Reads data from a PDB stream, but ignores any SEQRES information.
    * Meant especially for multimer proteins.
    * <br>
    * @param in PDB input stream
    * @param out Printf stream for log
    */
  public final void readPDBAtom( BufferedReader in, Printf out )
  throws IOException
  {
    char lchid;
    Residue tmp, new2;


    /**Init*/
    lchid = ' ';

    clear();

    String str = in.readLine();

    if ( str.length() > 75 )
      name = str.substring( 72, 76 ).toLowerCase();

    if ( name != null && out != null )
      out.printf( "Reading '%s' from PDB file (no SEQRES records!)\n", name );

    monomers = new DLinkedList();
    // A leading '!' heads the list so tmp is never null; it is removed at the end.
    tmp = (Residue) newMonomer( '!' );
    monomers.insertNodeLast( tmp );

    while ( str != null && str.indexOf( "END" ) != 0 )
    {
      if ( str.indexOf( "ATOM" ) == 0 )
      {
        char aa, atomch;
        String tmpstr;

        setProperty( 1 );

        int atomn = StringUtil.atoi( str, 22, 26 );
        atomch = Character.toLowerCase( str.charAt( 21 ) );
        tmpstr = str.substring( 17, 20 );
        if ( Residue.is3Res( tmpstr ) )
        {
          aa = Residue.three2One( tmpstr );
          // A blank chain id equals the starting lchid, so no break is added for it and property 2
          // stays clear.
          if ( atomch != lchid )
          {
            tmp = (Residue) newMonomer( '!' );
            tmp.n = atomch;

            monomers.insertNodeLast( tmp );
            setProperty( 2 );
            lchid = atomch;
          }
          // A new residue starts when the residue number or type changes. A break's type is '!',
          // so the first residue after a break always starts a new one.
          if ( atomn != tmp.n || aa != tmp.type )
          {
            new2 = (Residue) newMonomer( aa );
            new2.n = atomn;
            new2.type = aa;

            monomers.insertNodeLast( new2 );
            tmp = new2;
          }
          tmp.readAtomRecord( str );
        }
      }

      if ( !in.ready() )
        str = null;
      else
        str = in.readLine();
    }
    monomers.remove( monomers.head() );

    if ( monomers.nodes() == 0 )
      monomers = null;

    if ( out != null && !getProperty( 2 ) )
      printSequence( out );
  }


  /**
    * Reads a protein from a Prof file.
    * <br>
    * @param in input stream
    * @param out Printf stream for log
    */
  public final void readProf( BufferedReader in, Printf out )
  throws IOException
  {
    Residue cur;
    boolean more;
    String str;


    more = true;

    str = in.readLine();
    if ( str.length() > 1 )
    {
      name = str.substring( 1 );
      if ( name.length() > MAX_NAME_LENGTH )
        name = name.substring( 0, 4095 );
    }

    if ( out != null && name != null )
      out.printf( "Reading '%s' from .prof file.\n", name );

    /**We're changing the polymer!*/
    monomers = new DLinkedList();

    cur = (Residue) newMonomer();

    while ( more )
    {
      more = cur.readProf( in );
      if ( more )
      {
        monomers.insertNodeLast( cur );
        if ( cur.structure != '?' )
          setProperty( 4 );
        if ( cur.predH != 0.0 || cur.predE != 0.0 )
          setProperty( 8 );
        // A '!' residue marks chain breaks, which also suppresses the sequence printout.
        if ( cur.type == '!' )
          setProperty( 2 );

        cur = (Residue) newMonomer();
      }
    }
    if ( out != null && !getProperty( 2 ) )
      printSequence( out );
  }


  /**
    * Reads data from a Var file.
    * <br>
    * @param in a var file input stream
    * @param out Printf stream for log
    */
  public final void readVar( BufferedReader in, Printf out )
  throws IOException
  {
    Residue cur;
    boolean more;


    more = true;

    if ( out != null )
      out.printf( "Reading protein from .var file.\n" );

    /**We're changing the protein!*/
    monomers = new DLinkedList();

    cur = (Residue) newMonomer();
    while ( more )
    {
      more = cur.readVar( in );
      if ( more )
      {
        monomers.insertNodeLast( cur );

        cur = (Residue) newMonomer();
      }
    }
    if ( out != null )
      printSequence( out );
  }


  /**
    * Reads data from a Var2 file.
    * <br>
    * @param in a var2 file input stream
    * @param out Printf stream for log
    */
  public final void readVar2( BufferedReader in, Printf out )
  throws IOException
  {
    Residue cur;
    boolean more;
    String str;


    more = true;

    str = in.readLine();
    if ( str.length() > 5 )
    {
      name = str.substring( 5 );
      if ( name.length() > MAX_NAME_LENGTH )
        name = name.substring( 0, 4095 );
    }

    if ( out != null && name != null )
      out.printf( "Reading '%s' from .var2 file.\n", name );

    /**We're changing the protein!*/
    monomers = new DLinkedList();

    cur = (Residue) newMonomer();
    while ( more )
    {
      more = cur.readVar2( in );
      if ( more )
      {
        monomers.insertNodeLast( cur );
        if ( cur.structure != '?' )
          setProperty( 4 );
        if ( cur.predH != 0.0 || cur.predE != 0.0 )
          setProperty( 8 );
        // env below -1 marks property 64.
        if ( cur.env < -1 )
          setProperty( 64 );

        cur = (Residue) newMonomer();
      }
    }
    // predStructure is derived from the probabilities only when some were nonzero.
    if ( getProperty( 8 ) )
      translateEA();
    if ( out != null )
      printSequence( out );
  }


  /**
    * Looks at line and determines the file type (PDB, DSSP, Access,
    * CONV, CASP, VAR2, Prof or EA).  If
    * line and the stream "look like" the beginning of one of the file formats this
    * protein understands, then the
    * protein actually reads that format.  Otherwise, the line is
    * passed to the superclass, and whether it was recognized
    * is known by the return value.
    * <br>
    * @param str line from parent object
    * @param in input stream
    * @param out Printf stream for log
    * @return whether the line was recognized
    */
  protected boolean recognizeAndRead( String str, BufferedReader in, Printf out )
  throws IOException
  {
    // Tests run in order, so a file starting with HEADER or SEQRES goes to readPDB, and only files
    // starting with ATOM go to readPDBAtom.
    if ( str.indexOf( "HEADER " ) == 0 )
    {
      // reset returns the reader to its last mark, so the format reader sees the detected line
      // again. A mark must have been set before str was read.
      in.reset();
      readPDB( in, out );

      return( true );
    }
    else if ( str.indexOf( "SEQRES" ) == 0 )
    {
      in.reset();
      readPDB( in, out );

      return( true );
    }
    else if ( str.indexOf( "ATOM" ) == 0 )
    {
      in.reset();
      readPDBAtom( in, out );

      return( true );
    }
    else if ( str.indexOf( "==== Secondary Structure" ) == 0 )
    {
      in.reset();
      readDSSP( in, out );

      return( true );
    }
    else if ( str.indexOf( "REMARK     access" ) == 0 )
    {
      in.reset();
      readAccess( in, out );

      return( true );
    }
    else if ( str.indexOf( "CONV " ) == 0 )
    {
      in.reset();
      readConv( in, out );
      return( true );
    }
    else if ( str.indexOf( "PFRMAT SS" ) == 0 )
    {
      readCASP( in, out ); /**No reset, reading continues after the header line*/
      return( true );
    }
    else if ( str.indexOf( "VAR2 " ) == 0 )
    {
      in.reset();
      readVar2( in, out );
      return( true );
    }
    else if ( str.indexOf( "*" ) == 0 )
    {
      /**Prof lines are longer than EA lines*/
      if ( in.readLine().length() > 110 )
      {
        // Lines longer than 110 characters mean Prof. reset also undoes the extra line read for
        // this test.
        in.reset();
        readProf( in, out );
        return( true );
      }
      else
      {
        in.reset();
        readEA( in, out );
        return( true );
      }
    }
    else if ( super.recognizeAndRead( str, in, out ) )
      return( true );
    else /**nothing is recognized*/
      return( false );
  }


  /**
    * Tests residue count for protein.
    * <br>
    * @return residue count 
    */
  public int residues()
  {
    if ( monomers == null )
      return( 0 );

    return( monomers.nodes() );
  }


  public void reverse()
  {
    Class pinfo;


    // Stored ProteinInfo is dropped after reversing; other Info stays.
    super.reverse();
    pinfo = Info.getClass( "ProteinInfo" );
    if ( data != null )
      data.clearInfo( pinfo );
  }


  /**
    * Runs DSSP on the protein and copies structure data.
    * In particular it copies the PDB data and runs
    * DSSP on it and copying the DSSP
    * info back into the protein.
    * Does not run DSSP if there are no atoms in this protein
    * (ATOM property).
    */
  public final void runDSSP( Printf out )
  throws IOException
  {
    Residue cur1, cur2;
    Protein tmpp;
    boolean dssped = false;


    // Atoms (property 1) are required; without them nothing runs and no temp files are made.
    if ( !getProperty( 1 ) )
      return;

    tmpp = findDSSPResult( getDSSPResults( out ), out );

    if ( tmpp != null )
    {
      cur1 = firstRes();
      cur2 = tmpp.firstRes();

      while ( cur1 != null && cur2 != null )
      {
        cur1.structure = cur2.structure;
        if ( cur1.structure != '?' )
          dssped = true;

        cur1 = (Residue) cur1.next;
        cur2 = (Residue) cur2.next;
      }
      // Property 4 is set only when at least one copied residue has structure other than '?'.
      if ( dssped )
        setProperty( 4 );
      stripType( '.' );
    }
  }


  /**
    * Tells user residues which have no CA location.
    * <br>
    * @param out Printf stream for log
    */
  public final void showGaps( Printf out )
  throws IOException
  {
    Monomer cur, next;
    Atom curCA, nextCA;


    if ( out == null )
      return;

    // Same checks as hasGaps, but a missing CA on a gap residue is not reported, and the first
    // residue is checked once.
    for ( cur = firstRes(), curCA = null;
          cur != null;
          curCA = nextCA, cur = cur.next )
    {
      if ( cur == firstRes() )
      {
        curCA = cur.atomSearch( "CA" );
        if ( curCA == null )
        {
          out.printf( "  residue %c", cur.type );
          out.printf( " %d, no CA info.\n", cur.n );
        }
      }

      nextCA = null;
      if ( cur.next != null )
        nextCA = cur.next.atomSearch( "CA" );

      if ( cur.next != null &&
           nextCA == null &&
           !cur.next.isGap() )
      {
        out.printf( "  residue %c", cur.next.type );
        out.printf( " %d, no CA info.\n", cur.next.n );
      }

      if ( curCA != null && nextCA != null )
      {
        double dis = Atom.distance( curCA, nextCA );
        if ( dis > 4.0 || dis < 3.6 )
        {
          out.printf( "  residue %c", cur.type );
          out.printf( " %d to", cur.n );
          out.printf( " %c", cur.next.type );
          out.printf( " %d", cur.next.n );
          out.printf( " : %f angstrom CA-CA distance.\n", dis );
        }
      }
    }
  }


  /**
    * Smooths the predicted secondary structure out.  For helices and
    * sheets, this averages the probabilities with the adjacent residues.
    * <br>
    */
  public final void smoothHE()
  {
    int i;
    Residue cur, cur2;
    double[] avg;


    cur = cur2 = firstRes();
    i = residues();
    // Fewer than two residues are left unchanged.
    if ( i < 2 )
      return;
    // Averages go into a buffer first, so every value uses unsmoothed neighbours. The end residues
    // average over two values, the inner ones over three. Example: predH 0.9, 0.3, 0.6 becomes
    // 0.6, 0.6, 0.45.
    avg = new double[i];
    avg[0] = ( cur.predH + ((Residue) cur.next).predH ) / 2.0;
    for ( i = 1, cur = (Residue) cur.next; i < residues() - 1; ++i, cur = (Residue) cur.next )
    {
      avg[i] = ( cur.predH + ((Residue) cur.prev).predH + ((Residue) cur.next).predH ) / 3.0;
    }
    // After the loop i is residues() - 1 and cur is the last residue.
    avg[i] = ( cur.predH + ((Residue) cur.prev).predH ) / 2.0;
    cur = cur2;
    for ( i = 0; i < residues(); ++i )
    {
      cur.predH = avg[i];
      cur = (Residue) cur.next;
    }

    cur = cur2;
    avg[0] = ( cur.predE + ((Residue) cur.next).predE ) / 2.0;
    for ( i = 1, cur = (Residue) cur.next; i < residues() - 1; ++i, cur = (Residue) cur.next )
    {
      avg[i] = ( cur.predE + ((Residue) cur.prev).predE + ((Residue) cur.next).predE ) / 3.0;
    }
    avg[i] = ( cur.predE + ((Residue) cur.prev).predE ) / 2.0;
    cur = cur2;
    for ( i = 0; i < residues(); ++i )
    {
      cur.predE = avg[i];
      cur = (Residue) cur.next;
    }
  }


  protected Polymer splitCopy()
  {
    return( new Protein() );
  }


  /**
    * Removes everything but the CA atoms from the Protein.
    */
  public final void stripAllButCA()
  {
    Residue cur;

    for ( cur = firstRes(); cur != null; cur = (Residue) cur.next )
      cur.stripAllButCA();
  }

   /**
     * Calculates the significance of the threading score of this protein onto the given
     * library with the default method of JMCThreadMethod.
     * <p/>
     * <br>
     *
     * @param out    Printf stream for log
     * @throws IOException File access error
     */
          public ThreadResults
          thread( Printf out )
                    throws IOException
          {
                    return thread( out, new JMCThreadMethod() );
          }

   /**
     * Calculates the significance of the threading of this protein onto the given
     * library with the given ThreadMethod object.
     * <p/>
     * <br>
     *
     * @param out    Printf stream for log
     * @param t      ThreadMethod object for threading
     * @throws IOException File access error
     */
          public ThreadResults
          thread( Printf out, ThreadMethod t )
                    throws IOException
          {
                    return t.thread( this, out );
          }


  /**
    * Translates between the E and H arrays for predSS (E and H, <br>
    * or EA) arrays.
    * <br>
    * Call only if the predStructure array has data!
    */
  public final void translateEA()
  {
    Residue cur;

    for ( cur = firstRes(); cur != null; cur = (Residue) cur.next )
    {
      // Coil is 1 - predH - predE, and ties go to H, then to E. Example: H 0.4, E 0.4 and coil 0.2
      // give H.
      if ( cur.predH >= cur.predE &&
           cur.predH >= 1.0 - cur.predE - cur.predH )
        cur.predStructure = 'H';
      else if ( cur.predE >= 1.0 - cur.predE - cur.predH )
        cur.predStructure = 'E';
      else
        cur.predStructure = '-';
    }

    setProperty( 8 );
  }


  /**
    * Writes data to a CASP file.
    * <br>
    * @param out Printf stream
    */
  public final void writeCASP( Printf out )
  throws IOException
  {
    Residue cur;

    /**Header*/
    out.printf( "PFRMAT SS\n" );
    if ( name != null )
      out.printf( "TARGET %s\n", name );
    out.printf( "AUTHOR xxxx-xxxx-xxxx\n" );
    out.printf( "MODEL 1\n" );

    for ( cur = firstRes(); cur != null; cur = (Residue) cur.next )
      cur.writeCASP( out );

    out.printf( "END\n" );
  }


  /**
    * Writes data to a CONV file.
    * <br>
    * @param out Printf stream
    */
  public final void writeConv( Printf out )
  throws IOException
  {
    Residue cur;

    /**Header*/
    if ( name != null )
      out.printf( "CONV %s\n", name );
    else
      out.printf( "CONV protein\n" );

    for ( cur = firstRes(); cur != null; cur = (Residue) cur.next )
      cur.writeConv( out );
  }


  /**
    * Writes data to a EA file.
    * <br>
    * @param out Printf stream
    */
  public final void writeEA( Printf out )
  throws IOException
  {
    Residue cur;

    /**Header*/
    if ( name != null )
      out.printf( "*%s\n", name );
    else
      out.printf( "*protein\n" );
    out.printf( "# expected accuracy is %.2f%%\n", expectedAccuracy() );
    // The accuracy line is written only when real structure exists.
    if ( getProperty( 4 ) )
      out.printf( "# accuracy is %.2f%%\n", actualAccuracy() );

    for ( cur = firstRes(); cur != null; cur = (Residue) cur.next )
      cur.writeEA( out );
  }


  /**
    * Writes out the data to a PDB file stream.
    * <br>
    * @param out Printf stream
    */
  public final void writePDB( Printf out )
  throws IOException
  {
    writePDB( out, false );
  }


  /** 
    * Writes out the data to a PDB file stream.  If <code>structOnly</code>,
    * then the per-residue structure records are skipped and only the
    * SEQRES and ATOM records are written.
    * <br>
    * @param out Printf stream
    * @param structOnly skip the per-residue structure records?
    */
  public final void writePDB( Printf out, boolean structOnly )
  throws IOException
  {
    Residue cur;

    // findAccess and getDSSPResults pass structOnly as true, so the external programs get only
    // SEQRES, ATOM and END.
    writePDBSeqres( out );

    /**Write the structure records*/
    if ( !structOnly &&
         ( getProperty( 4 ) ||
           getProperty( 8 ) ||
           getProperty( 32 ) ||
           getProperty( 16 ) ||
           getProperty( 2048 ) ) )
    {
      cur = firstRes();

      for ( int i = 0; i < residues(); ++i )
      {
        cur.writePDBStr( out );
        cur = (Residue) cur.next;
      }
    }

    writePDBAtom( out );

    out.printf( "END\n" );
  }


  /**
    * Writes data to a VAR2 file.
    * <br>
    * @param out Printf stream
    */
  public final void writeVar2( Printf out )
  throws IOException
  {
    Residue cur;

    /**Header*/
    if ( name != null )
      out.printf( "VAR2 %s\n", name );
    else
      out.printf( "VAR2 protein\n" );

    for ( cur = firstRes(); cur != null; cur = (Residue) cur.next )
      cur.writeVar2( out );
  }


  /**
    * Writes all the information known to a YAPF record (except the keyword
    * and endkeyword).  After the superclass information, this writes the
    * records of each kind of data the protein has, for each non-gap
    * Residue in order. The tags for protein are:<ul>
    * <li>DSSP - example: DSSP   1   -   H E
    * <li>PREDSS - example: PREDSS   1   -   H  0.9216e+00  0.3454e-01  0.3454e-01
    * <li>ACCESS - example: ACCESS   1   -   25.6800  47.5980  -  100.0000   -43.3610    17.8280   -17.9300    39.3270
    * <li>ANGLE - example: ANGLE  1   -180.000000   -180.000000    -63.360000   -104.330000 
    * <li>VARTOM -example: VARTOM   1   -   8.6179   0.5349   3.8536  -1.1570  -0.2678  -0.6580  -0.0273
    * </ul>
    * <br>
    * @param out   output stream
    */
  protected void writeYAPFInfo( Printf out )
  throws IOException
  {
    super.writeYAPFInfo( out );

    // Each kind of record is written in its own pass over all residues, in the order DSSP, PREDSS,
    // ANGLE, ACCESS, VARTOM. Gap residues are skipped.
    if ( getProperty( 4 ) )
    {
      for ( Residue r = firstRes(); r != null; r = (Residue) r.next )
      {
        if ( !r.isGap() )
          r.writeDSSPRecord( out );
      }
    }

    if ( getProperty( 8 ) )
    {
      for ( Residue r = firstRes(); r != null; r = (Residue) r.next )
      {
        if ( !r.isGap() )
          r.writePredSSRecord( out );
      }
    }

    if ( getProperty( 16 ) || getProperty( 2048 ) )
    {
      for ( Residue r = firstRes(); r != null; r = (Residue) r.next )
      {
        if ( !r.isGap() )
          r.writeAngleRecord( out );
      }
    }

    if ( getProperty( 32 ) )
    {
      for ( Residue r = firstRes(); r != null; r = (Residue) r.next )
      {
        if ( !r.isGap() )
          r.writeAccessRecord( out );
      }
    }

    if ( getProperty( 64 ) )
    {
      for ( Residue r = firstRes(); r != null; r = (Residue) r.next )
      {
        if ( !r.isGap() )
          r.writeVarTomRecord( out );
      }
    }
  } 
}
