package cohen.mol;

import cohen.io.Printf;
import cohen.io.PrintfStream;
import cohen.mol.lib.Blast;
import cohen.net.BlastNCBI;

import java.io.IOException;

//--- The ProfileSet stores a set of profiles.
public class ProfileSet extends ProteinSet {

  //--- Create a new empty profile set.
  public ProfileSet() {
    super();
  }

  //--- Copy constructor.
  public ProfileSet(ProfileSet s) {
    super(s);
  }

  //--- Blast Profiles through the NCBI blast server...
  public void blast(Printf f) { blast(f,new BlastNCBI()); }

  //--- Blast Profiles through the specified blast server...
  public void blast(Printf f,Blast server) {
		// Every member is cast to Profile, so the set must hold only Profiles.
		for(int i=0;i<n();i++)
			((Profile)p(i)).blast(f,server);
	}

  //--- Combine all profiles into one.
  public void combine() {
    // The combined profile is built before the members are cleared, and it becomes the only
    // member.
    Profile p = new Profile(this);
    clearPolymers();
    add(p);
  }
  
  //--- Create a new polymer.
  public Polymer newPolymer() {
    return new Profile();
  }

  //--- Create a new polymer from the given set of proteins.
  public Polymer newPolymer( ProteinSet s ) {
    // An empty protein set gives an empty Profile instead of building one from no proteins.
    if( s.n() > 0 )
      return new Profile( s );
    return new Profile();
  }

  //--- Write profiles to the file.  Detect file type from the extension.
  public boolean write(String name) throws IOException {
    // An unrecognised extension falls through to ProteinSet. Every handled extension returns true.
    if(name.endsWith(".prof")) writeProf(name);
    else if (name.endsWith(".msf")) writeMSF(name);
    else if (name.endsWith(".aln")) writeClustal(name);
    else if (name.endsWith(".tdp")) writeTDP(name);
    else return super.write( name );
    return true;
  }
  
//--- Write profiles to os in Clustal format.
  public final void writeClustal(Printf os) throws IOException {
    for(int i=0;i<n();i++)
      if(protein(i) != null) ((Profile)protein(i)).writeClustal(os);
  }
  
//--- Write profiles to filename in Clustal format.
  public final void writeClustal( String filename ) throws IOException {
    // The stream is closed even when writing throws.
    PrintfStream os = new PrintfStream( filename );
    try {
      writeClustal( os );
    } finally {
      os.close();
    }
  }
  
//--- Write profiles to os in MSF format.
  public final void writeMSF(Printf os) throws IOException {
    for(int i=0;i<n();i++)
      if(protein(i) != null) ((Profile)protein(i)).writeMSF(os);
  }
  
//--- Write profiles to filename in MSF format.
  public final void writeMSF( String filename ) throws IOException {
    PrintfStream os = new PrintfStream( filename );
    try {
      writeMSF( os );
    } finally {
      os.close();
    }
  }
  
//--- Write profiles to os in prof format.
  public final void writeProf(Printf os) throws IOException {
    for(int i=0;i<n();i++)
      if(protein(i) != null) ((Profile)protein(i)).writeProf(os);
  }
  
//--- Write profiles to filename in prof format.
  public final void writeProf( String filename ) throws IOException {
    PrintfStream os = new PrintfStream( filename );
    try {
      writeProf( os );
    } finally {
      os.close();
    }
  }
  
//--- Write profiles to filename in TDP format.
  public final void writeTDP(String filename) throws IOException {
    // Null members are skipped, and the finally block closes the file even on failure.
    PrintfStream os = new PrintfStream(filename);
    try {
      for(int i=0;i<n();i++)
        if(protein(i) != null) ((Profile)protein(i)).writeTDP(os);
    } finally {
      os.close();
    }
  }
  
}
