package cohen.mol.lib.pred2ary;

import cohen.mol.Monomer;
import cohen.mol.ProfResPSI;
import cohen.util.DLinkedList;

public class PCPRes extends ProfResPSI {
  /** Helix (h_1) and extended (e_1) values for this residue. */
  double h_1, e_1;

  public PCPRes() {
    super();
  }

  public PCPRes(char type) {
    super(type);
  }

  public PCPRes(PCPRes src) {
    // Goes through copyDataFrom so h_1 and e_1 are copied along with the base data.
    copyDataFrom(src);
  }

  public PCPRes(String str) {
    super(str);
  }

  /** Copies the data of another Monomer; h_1 and e_1 are copied too when it
      is a PCPRes.
      @param      mon     The source to copy it from.
  */
  public void copyDataFrom(Monomer mon) {
    super.copyDataFrom(mon);

    if (mon instanceof PCPRes) {
      PCPRes src = (PCPRes) mon;

      h_1 = src.h_1;
      e_1 = src.e_1;
    }
  }

  public DLinkedList.Node copyNode() {
    // Returns a PCPRes so that copied nodes keep h_1 and e_1.
    return new PCPRes(this);
  }


}
