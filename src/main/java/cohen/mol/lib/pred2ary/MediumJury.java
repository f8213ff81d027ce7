package cohen.mol.lib.pred2ary;

/**
 * Handles a jury of eight networks.
 */

public class MediumJury extends StandardJury {
  public MediumJury() {
    // The preset count of 8 is used without reading the header.
    super("medium.bin");
    nJurors = 8;
  }
}
