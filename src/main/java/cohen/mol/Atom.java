package cohen.mol;

import cohen.io.Printf;
import cohen.math.DMatrix;
import cohen.math.DVector;
import cohen.util.StringUtil;

import java.io.IOException;

/*********************************************************************

cohen.mol.Atom

This class has the basic methods for atoms.  Distances are in
Angstroms and angles in radians.

**********************************************************************/


public class Atom {

  /////////////////////////////////////////////////////////////////
  // FIELDS
  /** Atom name */
  public String name;		 // atom name
  /** Alterate location specifier for PDB */
  public char altLoc = ' ';	 // alternate location for PDB
  /** Atom number. */
  public int n;
  /** X, Y, Z coordinates as a vector. */
  public DVector coord;		 // x, y, z coordinates
  /** Occupancy is percent occupancy of the site.  Generally safe to
   *  ignore. */
  public double occupancy = 1.0; // occupancy (for PDB)
  /** Temperature factor.  Useful for PDB, which stores that info. */
  public double tempFactor = 1.0;// temperature factor (for PDB)

  /////////////////////////////////////////////////////////////////
  // CONSTRUCTORS
  public Atom() {}

  public Atom(Atom a) {
    if (a.name != null) {
      // This is somewhat paranoid, since Strings don't change...
      name = new String(a.name);
    }
    // A source without coordinates yields a copy whose coord is also null.
    if (a.coord != null) {
      coord = new DVector(a.coord);
    }
    altLoc = a.altLoc;
    occupancy = a.occupancy;
    n = a.n;
    tempFactor = a.tempFactor;
  }


  /////////////////////////////////////////////////////////////////
  // STATIC METHODS

  /** Returns the bond angle which is defined by 3 atoms, in RADIANS
   *  in the range of {0, pi}.
   *
   *
   * @param a, b atoms which define 1 of the bond vectors.  Order matters!
   * @return angle for vector made by a ->   -> b
   */
  public final static double bondAngle(Atom a, Atom b, Atom c) {
    DVector v1, v2;
    double costheta;
    double d1, d2;

    // a:  coord is null, so no coords
    if (a.coord == null) return Double.NaN;
    // b
    if (b.coord == null) return Double.NaN;
    // c
    if (c.coord == null) return Double.NaN;

    // Both vectors start at b, so the angle is measured at b. Example: a=(1,0,0), b=origin,
    // c=(0,1,0) gives pi/2.
    v1 = DVector.subtract(a.coord, b.coord);
    v2 = DVector.subtract(c.coord, b.coord);

    d1 = v1.norm();
    d2 = v2.norm();
    // A zero-length bond would divide by zero, so coincident atoms report 0.
    if ((d1 == 0) || (d2 == 0)) return 0.0; 
    costheta = v1.dot(v2) / (d1 * d2);
    // Rounding can push the cosine just past +/-1, where acos returns NaN.
    if (costheta < -1.0) costheta = -1;
    if (costheta > 1) costheta = 1;
    return (Math.acos(costheta));
  }

  //----------------------------------------------------------------
  /** Dihedral is defined in terms of several atoms; This is just the
   *  angle specified, computed from 4 atoms.
   *
   * @param a, b, c, d are atoms.  Order of atoms is important
   * @return dihedral from a->b->c->d.  Goes from {-pi, pi}.
   */
  public final static double dihedralAngle(Atom a, Atom b, Atom c, Atom d) {
    DVector v1, v2, v3;		// used to compute angle
    DVector v, w, v_det_w;	// used to compute vector direc (maybe)
    double costheta;
    double dihedral;
    double d1, d2;

    // a:  coord is null, so no coords
    if (a.coord == null) return Double.NaN;
    // b
    if (b.coord == null) return Double.NaN;
    // c
    if (c.coord == null) return Double.NaN;
    // d
    if (d.coord == null) return Double.NaN;

    // vector from a to b
    v1 = DVector.subtract(a.coord, b.coord);
    // vector from b to c
    v2 = DVector.subtract(b.coord, c.coord);
    // vector from c to d
    v3 = DVector.subtract(d.coord, c.coord);

    // v and w are normals of the a-b-c and b-c-d planes. If three consecutive atoms are collinear,
    // a normal is zero and 0 is returned below.
    v = v1.cross(v2);
    w = v3.cross(v2);

    d1 = v.norm();
    d2 = w.norm();

    if ((d1 == 0) || (d2 == 0)) return 0.0; 
    costheta = v.dot(w) / (d1 * d2);

    if (costheta < -1.0) costheta = -1;
    if (costheta > 1) costheta = 1;
    dihedral = Math.acos(costheta);
    v_det_w = v.cross(w);
    // acos only covers 0..pi. The direction of v x w along v2 supplies the sign, giving the full
    // -pi..pi range.
    if (v2.dot(v_det_w) > 0) dihedral = 0 - dihedral;
    return (dihedral);
  }

  //----------------------------------------------------------------
  /** Returns the distance between 2 atoms. */
  public final static double distance(Atom a, Atom b) {
    // a and b, respectively:  coord is null, so no coords
    if (a.coord == null || b.coord == null) return Double.NaN;

    return DVector.distance(b.coord, a.coord);
  }

  //----------------------------------------------------------------
  /** Computes x, y, z coordinates of 4th atom in a zigzag
   *  configuration.
   *  <br/><b>variables:</b>
   *  <table><tr><td>d</td><td>distance (this.coord to c.coord)</td></tr>
   *	  <tr><td>&theta;</td><td>bond angle (this.coord, c.coord, b.coord)</td></tr>
   *	  <tr><td>&phi;</td><td>dihedral angle (this.coord, c.coord, b.coord, a.coord)</td></tr>
   *	  </table>
   *
   * @param a, b, c  if (a->b->c->r), computes r.
   * @param d creates a c-r bond of length d
   * @param theta is bond angle formed from r->c->b
   * @param phi is dihedral formed from r->c->b->a
   * <br>
   * NEEDS TO BE DOUBLE-CHECKED!!!
   */
  public final void find4(Atom a, Atom b, Atom c,
			  double d,		  
			  double theta, double phi) {
    DVector bc, ba;  // to find disp from c.coord to b.coord
    DVector normal, local;  // normal of the a-b-c plane, offset in local basis

    // a:  coord is null, so no coords
    if (a.coord == null) {
      // Without all three reference coordinates, this atom's coord becomes null rather than
      // keeping a stale value.
      coord = null;
      return;
    }	if (b.coord == null) {
      // b
      coord = null;
      return;
    }	if (c.coord == null) {
      // c
      coord = null;
      return;
    }

    // A zero bond length puts the atom on c, and theta and phi are ignored.
    if (d == 0) {
      coord = new DVector(c.coord);
      return;
    }

    // From (vector b->a) and (vector b->c), build an orthonormal basis
    ba = DVector.subtract(a.coord, b.coord);
    bc = DVector.subtract(c.coord, b.coord);
    bc.normalize();
    normal = bc.cross(ba);
    // When normalize reports below 1e-7, a is treated as lying on the b-c line. No plane is
    // defined, so theta and phi are ignored and the atom goes d beyond c along b->c.
    if (normal.normalize() < 1.0e-7) {
      // a lies on the b-c line, so just extend along it
      bc.multiply(d);
      coord = DVector.add(c.coord, bc);
      return;
    }
    // ba is reused as the in-plane axis perpendicular to bc, completing the right-handed basis
    // (bc, ba, normal).
    ba = normal.cross(bc);
    ba.normalize();


    // offset = (-d*costheta, d*sintheta*cos(phi), d*sintheta*sin(phi))
    // in the local basis
    local = new DVector(3);
    // bc points from b toward c, so the negative cosine measures theta at c. Example: theta = pi
    // gives local (d,0,0), straight on along b->c.
    local.data[0] = -d*Math.cos(theta);
    local.data[1] = d*Math.sin(theta)*Math.cos(phi);
    local.data[2] = d*Math.sin(theta)*Math.sin(phi);

    // Transformation from temp basis to standard basis
    coord = new DVector(3);
    // The position is c plus the local offset expressed in the (bc, ba, normal) basis.
    coord.data[0] = c.coord.data[0] + bc.data[0]*local.data[0] + ba.data[0]*local.data[1] + normal.data[0]*local.data[2];
    coord.data[1] = c.coord.data[1] + bc.data[1]*local.data[0] + ba.data[1]*local.data[1] + normal.data[1]*local.data[2];
    coord.data[2] = c.coord.data[2] + bc.data[2]*local.data[0] + ba.data[2]*local.data[1] + normal.data[2]*local.data[2];
  }

  //----------------------------------------------------------------
  /** Computes x, y, z coordinates of 4th atom in a zigzag
   *  configuration.
   *  <br/><b>variables:</b>
   *  <table><tr><td>d</td><td>distance (this.coord to c.coord)</td></tr>
   *	  <tr><td>&theta;</td><td>bond angle (this.coord, c.coord, b.coord)</td></tr>
   *	  <tr><td>&phi;</td><td>dihedral angle (this.coord, c.coord, b.coord, a.coord)</td></tr>
   *	  </table>
   *
   * @param a, b, c  if (a->b->c->r), computes r.
   * @param result place to put resulting point
   * @param d creates a c-r bond of length d
   * @param theta is bond angle formed from r->c->b
   * @param phi is dihedral formed from r->c->b->a
   * <br>
   * NEEDS TO BE DOUBLE-CHECKED!!!
   */
  public final static void find4(Atom a, Atom b, Atom c,
			  Atom result,
			  double d,		  
			  double theta, double phi) {
    result.find4(a, b, c, d, theta, phi);
  }

  //----------------------------------------------------------------
  /** Read a line from a pdb file and do something intelligent with
   * it.
   * @param line PDB format defined.
   */
  public final void readPDB(String line) {
    // FIXME:  there is no error checking of the input--regular expressions?
    n          = StringUtil.atoi(line, 6, 11);
    // Substring indices are 0-based with exclusive ends, so 12..16 is PDB columns 13-16 and 30..38
    // is columns 31-38. charAt(16) needs a line of at least 17 characters.
    name       = line.substring(12, 16).trim();
    altLoc     = line.charAt(16);
    coord      = new DVector(3);
    coord.data[0] = StringUtil.atof(line, 30, 38);
    coord.data[1] = StringUtil.atof(line, 38, 46);
    coord.data[2] = StringUtil.atof(line, 46, 54);
    occupancy  = StringUtil.atof(line, 54, 60);
    tempFactor = StringUtil.atof(line, 60, 66);
  }

  //----------------------------------------------------------------
  /** Rotate the atom by M.
   * @param M Rotation cosine matrix
   */
  public final void rotate(DMatrix M) {
    // Atoms without coordinates are skipped silently, here and in transform and translate.
    if (coord != null)
      coord.multiply(M);
  }

  //----------------------------------------------------------------
  /** Transform the atom by M.
   * @param M Transformation matrix
   */
  public final void transform(DMatrix M) {
    if (coord != null)
      coord.transform(M);
  }

  //----------------------------------------------------------------
  /** Translate the atom by disp.
   * @param disp Displacement vector
   */
  public final void translate(DVector disp) {
    if (coord != null)
      coord.add(disp);
  }

  //----------------------------------------------------------------
  /** Write something that looks something like a pdb file. Only 1
      ATOM line is written, and it has only 1 model, and only 1
      chain/segment.  IF THE COORDINATES ARE NULL, THROWS AN
      ILLEGALARGUMENTEXCEPTION!!!

      @param outf File to write stuff to.
      @param segName any arbitrary segment name for the residue
      @param chain any arbitrary identifier
      @param resName 3-letter Residue name itself
      @param resNum integer-valued residue number.
  */
  public final void writePDB(Printf outf, String segName, char chain,
			     String resName, int resNum) throws IOException {
    /** PDB ATOM lines look like this:
	1         2         3         4         5         6         7
 1234567890123456789012345678901234567890123456789012345678901234567890123456789
ATOM    106  N   ASP A  55      29.362  31.458   1.184  1.00 18.92       1AHW3 11
ATOM    107  CA  ASP A  55      29.604  30.207   1.932  1.00 17.11       1AHW3 12
ATOM    108  C   ASP A  55      31.060  30.075   2.370  1.00 17.89       1AHW3 13
ATOM    109  O   ASP A  55      31.940  30.137   1.512  1.00 21.50       1AHW3 14
	FIXME:  this isn't correct!  PDB files depend on your precision
    */
    if (coord == null) {
      // Checked before anything is printed, so no partial line is written.
      throw new IllegalArgumentException("Can't write an atom with unknown coordinates to PDB file");
    }

    // "ATOM " plus 6 digits plus a space fills columns 1-12. Numbers wider than 6 digits shift
    // every later column out of place for readPDB.
    outf.printf("ATOM %6d ", n);
    if (name != null) {
      // a 4-letter name fills columns 13-16, a shorter one starts in column 14
      outf.printf(name.length() < 4 ? " %-3.3s" : "%-4.4s", name);
    } else {
      outf.printf(" UNK");	// Unknown
    }
    // altLoc is column 17, resName columns 18-20, chain column 22, and resNum columns 23-26. The
    // four spaces then fill columns 27-30.
    outf.printf("%c", altLoc);
    outf.printf("%-3s", resName);
    outf.printf(" %c", Character.toUpperCase(chain));
    outf.printf("%4d", resNum);
    outf.printf("    ");		// spaces
    // If coords are strange, like Infinity or NaN, this might not work.
    outf.printf("%8.3f", (float) coord.data[0]);
    outf.printf("%8.3f", (float) coord.data[1]);
    outf.printf("%8.3f", (float) coord.data[2]);

    outf.printf("%6.2f", (float) occupancy);
    outf.printf("%6.2f", (float) tempFactor);
    // The segment name, cut to 4 characters, lands in columns 73-76.
    if (segName != null)
      outf.printf("      %.4s", segName);
    outf.printf("\n");
  }

  /** X coordinate, or NaN if unknown. */
  public final double x() {
    if (coord != null)
      return coord.data[0];
    else
      return Double.NaN;
  }
  /** Y coordinate, or NaN if unknown. */
  public final double y() {
    if (coord != null)
      return coord.data[1];
    else
      return Double.NaN;
  }
  /** Z coordinate, or NaN if unknown. */
  public final double z() {
    if (coord != null)
      return coord.data[2];
    else
      return Double.NaN;
  }




} // end of cohen.mol.Atom
