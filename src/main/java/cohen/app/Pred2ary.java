package cohen.app;

import cohen.io.PrintfStream;
import cohen.mol.lib.pred2ary.Jury;
import cohen.mol.lib.pred2ary.LargeJury;
import cohen.mol.lib.pred2ary.MediumJury;
import cohen.mol.lib.pred2ary.PredictionSet;
import cohen.mol.lib.pred2ary.SmallJury;

import java.io.IOException;

/**
 * The Pred2ary program: secondary structure prediction of the proteins in
 * the files given, with a jury of neural networks.
 */
public class Pred2ary {

  public static final String USAGE =
    "usage: Pred2ary [-small|-medium|-large] file...\n";

  /** The largest jury whose network set is installed, or null. */
  public static Jury largestJury() {
    Jury[] juries = { new LargeJury(), new MediumJury(), new SmallJury() };
    for (int i = 0; i < juries.length; i++)
      if (juries[i].exists()) return juries[i];
    return null;
  }

  public static void main(String[] args) {
    Jury jury = null;
    int files = 0;
    try {
      PrintfStream out = new PrintfStream(System.out);
      for (int i = 0; i < args.length; i++) {
        if (args[i].equals("-small")) jury = new SmallJury();
        else if (args[i].equals("-medium")) jury = new MediumJury();
        else if (args[i].equals("-large")) jury = new LargeJury();
        else if (args[i].startsWith("-")) fail("unknown option " + args[i] + "\n" + USAGE);
        else {
          files++;
          if (jury == null) jury = largestJury();
          if (jury == null || !jury.exists())
            fail("Pred2ary: the network set "
                 + (jury == null ? "" : "'" + jury.getName() + "' ") + "is not installed");
          PredictionSet ps = new PredictionSet();
          try {
            ps.read(args[i], out);
          } catch (IOException e) {
            fail("Pred2ary: can't read " + args[i] + ": " + e.getMessage());
          }
          if (ps.n() == 0) fail("Pred2ary: no protein in " + args[i]);
          jury.outfile = out;
          jury.doPrediction(ps);
          out.printf("\n");
          ps.writeEA(out);
          out.flush();
        }
      }
    } catch (IOException e) {
      fail("Pred2ary: " + e.getMessage());
    }
    if (files == 0) System.out.print(USAGE);
  }

  private static void fail(String message) {
    System.err.println(message);
    System.exit(1);
  }
}
