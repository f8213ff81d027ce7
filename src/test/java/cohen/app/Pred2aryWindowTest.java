/*
 * Drives the Pred2ary window with every action on the Swing event thread. One test opens a FASTA
 * file and predicts, then checks the loaded profile, the grown display height, the log text, the
 * progress bar and the coloured pixels painted. Another checks that each jury menu item is enabled
 * exactly when its jury is installed. The last paints a ProfileDisplayArea in two steps, as
 * scrolling would, and counts the clickable rows it registered.
 */
package cohen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cohen.mol.Profile;
import cohen.mol.ProfileSet;
import cohen.mol.lib.pred2ary.ProfileDisplayArea;
import cohen.mol.lib.pred2ary.Jury;
import cohen.mol.lib.pred2ary.SmallJury;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import org.junit.Test;

/** The window; needs a display (CI: xvfb-run) and the small network set. */
public class Pred2aryWindowTest {

  /** Run action on the event thread, then wait for its background run and the display update. */
  private static void run(Pred2ary w, Runnable action) throws Exception {
    // The action starts the window's worker thread, which join waits for; the empty second
    // invokeAndWait lets event-thread work queued by the worker finish before anything is checked.
    SwingUtilities.invokeAndWait(action);
    w.worker.join();
    SwingUtilities.invokeAndWait(() -> { });
  }

  @Test
  public void openAndPredictShowThePrediction() throws Exception {
    // Fails with a clear message up front when the network set is absent, rather than deep inside
    // predict.
    assertTrue("the small network set is installed", new SmallJury().exists());
    final Pred2ary w = new Pred2ary(new SmallJury());
    SwingUtilities.invokeAndWait(() -> w.setVisible(true));
    final String file = new File(getClass().getResource("ubiquitin.fasta").toURI()).getPath();

    run(w, () -> w.open(file));
    assertEquals(1, w.area.p.n());
    // The height before prediction is the baseline the growth below is measured from.
    int before = w.area.getPreferredSize().height;

    run(w, w::predict);
    Profile p = (Profile) w.area.p.p(0);
    assertTrue(p.getProperty(8));
    // each wrapped row gains the predicted row and the 101 pixel graph
    int rows = (p.residues() + w.area.wrapPos - 1) / w.area.wrapPos;
    assertTrue(w.area.getPreferredSize().height >= before + rows * 101);
    assertTrue(w.log.getText().contains("Doing secondary structure prediction with a jury"));
    assertTrue(w.log.getText().contains("Structural class predictions:"));
    // A full progress bar shows the background run reached its end.
    assertEquals(w.progressBar.getMaximum(), w.progressBar.getValue());

    // the display paints the coloured prediction
    final BufferedImage image = new BufferedImage(w.display.getWidth(), w.display.getHeight(),
                                                  BufferedImage.TYPE_INT_RGB);
    SwingUtilities.invokeAndWait(() -> {
      Graphics g = image.getGraphics();
      g.setClip(0, 0, image.getWidth(), image.getHeight());
      w.display.paint(g);
    });
    int coloured = 0;
    for (int x = 0; x < image.getWidth(); x++)
      for (int y = 0; y < image.getHeight(); y++) {
        Color c = new Color(image.getRGB(x, y));
        // A pixel counts as coloured when its strongest and weakest channels differ by more than
        // 100: (255, 64, 64) counts, while white, black and greys like (200, 200, 200) do not.
        int max = Math.max(c.getRed(), Math.max(c.getGreen(), c.getBlue()));
        int min = Math.min(c.getRed(), Math.min(c.getGreen(), c.getBlue()));
        if (max - min > 100) coloured++;
      }
    assertTrue(coloured > p.residues() * 10);
    w.dispose();
  }

  @Test
  public void juryMenuEnablesOnlyInstalledJuries() throws Exception {
    // With null the window chooses a jury itself; it must be the last installed entry of juries.
    Pred2ary w = new Pred2ary(null);
    Jury largest = null;
    for (int i = 0; i < w.juries.length; i++) {
      assertEquals(w.juries[i].exists(), w.juryItems[i].isEnabled());
      if (w.juries[i].exists()) largest = w.juries[i];
    }
    assertSame(largest, w.jury());
    w.dispose();
  }

  @Test
  public void rowsPaintedAfterScrollingCanBeClicked() throws Exception {
    ProfileSet s = new ProfileSet();
    s.read(getClass().getResource("/cohen/mol/globins.aln").getPath());
    ProfileDisplayArea a = new ProfileDisplayArea(s, new JPanel(), 12);
    // Wraps at 10 columns and lays the area out before it is painted.
    a.wrapPos = 10;
    a.calcMaxNameLength();
    a.reRender();
    Graphics g = new BufferedImage(400, 1000, BufferedImage.TYPE_INT_RGB).getGraphics();
    a.paint(g, new Rectangle(0, 0, 400, 1));      // the first paint shows only the top
    a.paint(g, new Rectangle(0, 0, 400, 1000));   // then the rest is scrolled into view
    // The top row lies inside both clip rectangles, so registering it again on the second paint
    // would push the count above 16.
    assertEquals(4 * 4, a.clickedArea.n());       // 4 sequences in each of 4 rows, each once
  }
}
