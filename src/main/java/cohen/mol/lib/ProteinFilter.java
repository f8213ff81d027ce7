/*
 * Accepts directories and files whose lowercased name ends with one of the listed extensions,
 * alone or followed by ".gz", for a Swing file chooser.
 */
package cohen.mol.lib;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * This class filters out protein formats.
 */
public class ProteinFilter extends FileFilter {
    
    final static String [] exts = { 
        ".seq",     ".msf",     
        ".fasta",   ".blast",   
        ".prof",    ".casp",
        ".yapf",    ".hssp", 
        ".pdb",     ".ent", ".ea"
    };
    
    public ProteinFilter() {}
    
    public boolean accept(File f) {
        if (f.isDirectory()) {
            return true;
        }

        // Lowercasing makes the match case-insensitive, so "1ABC.PDB.GZ" matches ".pdb" with
        // ".gz".
        String extension = f.getName().toLowerCase();
        
        for ( int i = 0; i < exts.length; i++ ) {
            if ( extension.endsWith(exts[i]) ) {
                return true;
            } else if ( extension.endsWith(exts[i]+".gz")) {
                return true;
            }
        }
        return false;
    }
    
    public String getDescription() {
        return "Files likely to contain proteins";
    }
}
