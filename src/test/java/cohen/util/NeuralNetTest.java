/*
 * Trains a 2-4-1 network on the four patterns of logical OR with scg. It then checks that sd runs
 * the requested number of iterations, and that saving as text or binary and loading again gives
 * the same outputs.
 */
package cohen.util;

import static org.junit.Assert.*;

import cohen.io.PrintfStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Random;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NeuralNetTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  static final double[][] IN = { {0, 0}, {0, 1}, {1, 0}, {1, 1} };
  static final double[] OR = { 0, 1, 1, 1 };

  /**
   * Sets both inputs, propagates, and returns the single output.
   */
  static double run(NeuralNet net, double[] in) {
    net.setInput(0, in[0]);
    net.setInput(1, in[1]);
    net.prop();
    return net.output(0);
  }

  @Test public void learnsOrAndSurvivesSaveAndLoad() throws Exception {
    NeuralNet net = new NeuralNet(new int[] { 2, 4, 1 }, new Random(7));
    // The presenter runs each pattern forward before calling back with its target, so back sees
    // the outputs for that pattern.
    net.setPatternPresenter(new NeuralNet.Trainable() {
      public void presentPatterns(NeuralNet n) {
        for (int p = 0; p < IN.length; p++) {
          run(n, IN[p]);
          n.back(new double[] { OR[p] });
        }
      }
    });
    net.scg(2000, null);
    for (int p = 0; p < IN.length; p++)
      assertEquals(OR[p], run(net, IN[p]), 0.2);
    ByteArrayOutputStream e = new ByteArrayOutputStream();   // sd prints E once an iteration
    PrintfStream pf = new PrintfStream(e);
    assertEquals(3, net.sd(3, pf));
    pf.flush();
    assertEquals(3, e.toString().split("\n").length);
    // sd returns the number of iterations it ran, and it also runs with a null stream.
    assertEquals(1, net.sd(1, null));

    for (String kind : new String[] { "text", "binary" }) {
      String f = new File(tmp.getRoot(), kind).getPath();
      if (kind.equals("text")) net.save(f); else net.saveBinary(f);
      // The file-path constructor reads both formats, so one constructor serves both saves.
      NeuralNet back = new NeuralNet(f);
      assertArrayEquals(new int[] { 2, 4, 1 }, back.getDimensions());
      for (int p = 0; p < IN.length; p++)
        assertEquals(kind, run(net, IN[p]), run(back, IN[p]), 1e-5);
    }
  }
}
