/*
 * Holds a set of proteins that can be built from a profile's aligned sequences or loaded from a
 * structure file found by identifier, optionally re-read through DSSP. The set can also be
 * repaired for distance gaps, passed to secondary-structure predictors and threading methods, and
 * written in several text formats. Each writer comes as a pair: the file-name form opens a
 * PrintfStream, delegates to the Printf form, then closes the stream. The Printf form writes each
 * non-null protein in index order.
 */
package cohen.mol;

import cohen.io.Printf;
import cohen.io.PrintfStream;
import cohen.local.DSSP;
import cohen.local.PDB;
import cohen.mol.lib.JMCThreadMethod;
import cohen.mol.lib.Pred2ary;
import cohen.mol.lib.SSPredictor;
import cohen.mol.lib.ThreadMethod;
import cohen.mol.lib.ThreadResults;
import cohen.util.DLinkedList;
import cohen.util.StringUtil;

import java.io.File;
import java.io.IOException;

public class ProteinSet extends PolymerSet {

    public ProteinSet() {}

    /**
     * Builds one Protein per profile sequence k, with one Residue per profile column j, and adds
     * each protein to the set in sequence order.
     */
    public ProteinSet(Profile pf) {
	String           name;
	Monomer          mon;
	Protein          seq;

	for (int k=0; k<pf.sequences(); ++k) {

	    seq = new Protein();
	    if ( pf.seqName[k] != null ) {
		name = new String(pf.seqName[k]);
		seq.name = name;
	    }
	    // Every protein is given the same properties reference held by the profile.
	    seq.properties = pf.properties;

	    // With zero residues, no monomer list is created and the protein keeps whatever its
	    // constructor set.
	    if (pf.residues() > 0) {
		seq.monomers = new DLinkedList();
	    }

	    for (int j=0; j<pf.residues(); ++j) {
		mon  = new Residue(pf.AA(j));
		// The residue is built from column j, then its type is replaced by sequence k's entry at
		// that column, so each protein carries its own letter. The cast requires every column to
		// be a ProfRes.
		mon.type = ((ProfRes)pf.AA(j)).seq[k];
		seq.monomers.insertNodeLast(mon);
	    }

	    add(seq);
	}
    }

    public ProteinSet(ProteinSet poly) { super(poly); }

    /**
     * Returns null when the identifier resolves to no file name; otherwise it reads that file and
     * re-reads it through DSSP.
     */
    public static final ProteinSet findDSSP(String         id,
					    cohen.io.Printf msg)
         throws IOException
    {
	String pdb_name;
	String tmp_pdb;
	String dssp_file;

	pdb_name = PDB.findPDBName(id, msg);
	if (pdb_name == null) return null;

	ProteinSet poly = new ProteinSet();
	poly.read( pdb_name );

	tmp_pdb = StringUtil.tmpnam();
	dssp_file = StringUtil.tmpnam();
	try {
	    // The structure is written with the flag set to true, giving DSSP a temporary input file.
	    poly.writePDB( tmp_pdb, true );
	
	    // DSSP is passed the input and output paths as one space-separated argument string.
	    new DSSP().runSilent(tmp_pdb + " " + dssp_file);
	    // A fresh set replaces the first one, so the result holds only what was read back from the
	    // DSSP output.
	    poly = new ProteinSet();
	    poly.read( dssp_file );
	} finally {
	    // The finally block deletes both temporary files even when writing, DSSP or reading
	    // throws.
	    new File( dssp_file ).delete();
	    new File( tmp_pdb ).delete();
	}

	return poly;
    }

    public static final ProteinSet findPDB(String         id,
					   cohen.io.Printf msg)
         throws IOException
    {
	String pdb_name = PDB.findPDBName(id, msg);
	if (pdb_name == null) return null;

	ProteinSet poly = new ProteinSet();
	poly.read( pdb_name );
	return poly;
    }
 
    /**
     * A null result from a protein's own fixDistanceGaps keeps that protein unchanged. Results are
     * gathered in a separate set before clearPolymers, so protein(k) still reads the originals
     * throughout the loop.
     */
    public void fixDistanceGaps() {
	ProteinSet fixed;

	PolymerSet poly = new PolymerSet();
	for (int k=0; k<n(); ++k) {
	    fixed = protein(k).fixDistanceGaps();
	    if (fixed == null) {
		poly.add( protein(k) );
	    } else {
		poly.add( fixed );
	    }
	}
	clearPolymers();
	add( poly );
    }

    public Polymer newPolymer() { return new Protein(); }

    public void predictSS(Printf msg) throws IOException {
	predictSS( msg, new Pred2ary() );
    }

    public void predictSS(Printf msg, SSPredictor pred) throws IOException {
	pred.predict(this, msg);
    }

    public Protein  protein(int i) { return (Protein) p(i); }

    /**
     * Counts monomers over the whole set, not per protein.
     */
    public final         long residues() { return nMonomers();  }

    public ThreadResults[] thread(Printf msg) throws IOException {
	return thread(msg, new JMCThreadMethod());
    }

    public ThreadResults[] thread(Printf msg, ThreadMethod met) throws IOException {
	return met.thread(this, msg);
    }

    /**
     * Writes the PolymerSet to disk. This is overridden to allow different formats.
     */
    public boolean write(String fname) throws IOException {

	/*
	 * Write conv. style if correct exetension
	 */
	if (fname.endsWith(".conv")) {
	    writeConv(fname);
	}

	/*
	 * Write var2 style if correct exetension
	 */
	else if (fname.endsWith(".var2")) {
	    writeVar2(fname);
	}


	/*
	 * Write EA or CASP style if correct extension, everything else by the superclass
	 */
	else if (fname.endsWith( ".ea" )) {
	    writeEA(fname);
	} else if (fname.endsWith( ".casp" )) {
	    writeCASP(fname);
	} else {
	    // Extensions are tested in order: ".conv", ".var2", ".ea", then ".casp". For example,
	    // "out.casp" goes to writeCASP and returns true, while "out.pdb" matches none and returns
	    // the superclass result.
	    return super.write(fname);
	}

	return true;
    }

    public final void writeCASP(Printf msg) throws IOException {
	for (int i=0; i<n(); i++) {
	    if (protein(i) != null) { protein(i).writeCASP(msg); }
	}
    }

    public final void writeCASP(String fname) throws IOException {
	PrintfStream msg = new PrintfStream(fname);
	writeCASP(msg);
	msg.close();
    }

    public final void writeConv(Printf msg) throws IOException {
	for (int i=0; i<n(); i++) {
	    if (protein(i) != null) { protein(i).writeConv(msg); }
	}
    }

    public final void writeConv(String fname) throws IOException {
	PrintfStream msg = new PrintfStream(fname);
	writeConv(msg);
	msg.close();
    }

    public final void writeEA(Printf msg) throws IOException {
	for (int i=0; i<n(); i++) {
	    if (protein(i) != null) { protein(i).writeEA(msg); }
	}
    }

    public final void writeEA(String fname) throws IOException {
	PrintfStream msg = new PrintfStream(fname);
	writeEA(msg);
	msg.close();
    }

    public final void writePDB(Printf msg) throws IOException {
	writePDB(msg, false);
    }

    /**
     * The ss flag is handed unchanged to each protein's writePDB; the single-argument forms pass
     * false.
     */
    public final void writePDB(Printf msg, boolean ss) throws IOException {
	for (int i=0; i<n(); i++) {
	    if (protein(i) != null) { protein(i).writePDB(msg, ss); }
	}
    }

    public final void writePDB(String fname) throws IOException {
	writePDB(fname, false);
    }

    public final void writePDB(String fname, boolean ss) throws IOException {
	PrintfStream msg = new PrintfStream(fname);
	writePDB(msg, ss);
	msg.close();
    }

    public final void writeVar2(Printf msg) throws IOException {
	for (int i=0; i<n(); i++) {
	    if (protein(i) != null) { protein(i).writeVar2(msg); }
	}
    }

    public final void writeVar2(String fname) throws IOException {
	PrintfStream msg = new PrintfStream(fname);
	writeVar2(msg);
	msg.close();
    }

}
