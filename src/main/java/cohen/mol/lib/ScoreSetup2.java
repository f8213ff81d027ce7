/*
 * Calls made before and after work on a pair of polymers.
 */
package cohen.mol.lib;

import cohen.mol.Polymer;

public interface ScoreSetup2 {
  public void setup(Polymer one, Polymer two);
  public void finished(Polymer one, Polymer two);
}
