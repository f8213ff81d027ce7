package cohen.mol.lib.pred2ary;

/**
 * Handles a jury of 120 networks.
 */

public class LargeJury extends StandardJury {
  public LargeJury() {
    // The preset count of 120 is used without reading the header.
    super("large.bin");
    nJurors = 120;
  }
}
