/*
 * Lets an object be handed an Alignment to work with.
 */
package cohen.mol.lib;

import cohen.mol.Alignment;

public interface AlignmentDependent {
  public void setAlignment(Alignment align);
}
