/*
 * Lets a scoring function prepare for, then release, a given Polymer.
 */
package cohen.mol.lib;

import cohen.mol.Polymer;

public interface ScoreSetup {
  public void setup(Polymer poly);
  public void finished(Polymer poly);
}
