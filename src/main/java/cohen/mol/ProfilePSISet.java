/*
 * Profile set whose newPolymer builds ProfilePSI profiles.
 */
package cohen.mol;

public class ProfilePSISet extends ProfileSet {

	public ProfilePSISet() { }
  
	public Polymer newPolymer() { return new ProfilePSI(); }

}
