/*
 * Sets up the standard jury to read the network set "small.bin" with one juror.
 */
package cohen.mol.lib.pred2ary;

public class SmallJury extends StandardJury {
  /** Sole constructor. */
  public SmallJury() {
    super("small.bin");
    nJurors = 1;
  }
}
