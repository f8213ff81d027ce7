/*
 * Runs a jury of neural networks to predict protein secondary structure, either from the command
 * line or in a Swing window. With files named, main reads each one into a PredictionSet, can add
 * PSI-BLAST matches, predicts with the chosen or largest installed jury and prints the result to
 * standard output. With no file it builds the window. There Open, Run PSI-BLAST and Predict each
 * run through background on a single worker thread, one job at a time. The worker's log goes
 * through a buffered stream that is flushed onto the event thread, and the display is then
 * redrawn.
 */
package cohen.app;

import cohen.io.PrintfJLabel;
import cohen.io.PrintfJTextArea;
import cohen.io.PrintfStream;
import cohen.mol.lib.ProteinFilter;
import cohen.mol.lib.pred2ary.Jury;
import cohen.mol.lib.pred2ary.LargeJury;
import cohen.mol.lib.pred2ary.MediumJury;
import cohen.mol.lib.pred2ary.PredictionSet;
import cohen.mol.lib.pred2ary.ProfileDisplayArea;
import cohen.mol.lib.pred2ary.SmallJury;
import cohen.net.PSIBlastNCBI;
import cohen.util.ui.HelpFrame;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.swing.ButtonGroup;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * The Pred2ary program: secondary structure prediction of the proteins in
 * the files given, with a jury of neural networks.  With no file it opens
 * its window.
 */
public class Pred2ary extends JFrame implements Jury.ProgressIndicator {

  /**
   * Printed for an unknown option, and when no file is given but no display is available.
   */
  public static final String USAGE =
    "usage: Pred2ary [-small|-medium|-large] [-psiblast] [file...]\n"
    + "  with no file, opens the window\n";

  /** The largest jury whose network set is installed, or null. */
  public static Jury largestJury() {
    // Tried from largest to smallest, so the first installed set wins; with only the medium and
    // small sets installed, the medium jury is returned.
    Jury[] juries = { new LargeJury(), new MediumJury(), new SmallJury() };
    for (int i = 0; i < juries.length; i++)
      if (juries[i].exists()) return juries[i];
    return null;
  }

  /**
   * Each file is processed as soon as it is met, so an option affects only the files after it:
   * "-small a.seq -large b.seq" predicts a.seq with the small jury and b.seq with the large one.
   * Every failure prints a message and exits with status 1.
   */
  public static void main(String[] args) {
    Jury jury = null;
    boolean psiblast = false;
    int files = 0;
    try {
      PrintfStream out = new PrintfStream(System.out);
      for (int i = 0; i < args.length; i++) {
        if (args[i].equals("-small")) jury = new SmallJury();
        else if (args[i].equals("-medium")) jury = new MediumJury();
        else if (args[i].equals("-large")) jury = new LargeJury();
        else if (args[i].equals("-psiblast")) psiblast = true;
        else if (args[i].startsWith("-")) fail("unknown option " + args[i] + "\n" + USAGE);
        else {
          files++;
          // With no jury option before the first file, the largest installed jury is chosen here
          // and kept for the later files.
          if (jury == null) jury = largestJury();
          // A requested set that is missing, or no installed set at all, ends the program; the
          // message names the set only when one was requested.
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
          if (psiblast) ps.blast(out, new PSIBlastNCBI());
          // The jury's outfile is the same standard-output stream the results are written to.
          jury.outfile = out;
          jury.doPrediction(ps);
          out.printf("\n");
          ps.writeEA(out);
          out.flush();
        }
      }
      // Reached only when no file argument was given; a jury option still picks the jury selected
      // in the window.
      if (files == 0) {
        // Without a display the window can't be built, so only the usage is printed.
        if (GraphicsEnvironment.isHeadless()) {
          System.out.print(USAGE);
          return;
        }
        // Copied into a final local so the anonymous Runnable can capture it.
        final Jury chosen = jury;
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            try {
              Pred2ary w = new Pred2ary(chosen);
              w.setDefaultCloseOperation(EXIT_ON_CLOSE);
              w.setVisible(true);
            } catch (IOException e) {
              fail("Pred2ary: " + e.getMessage());
            }
          }
        });
      }
    } catch (IOException e) {
      fail("Pred2ary: " + e.getMessage());
    }
  }

  /**
   * Prints to standard error and exits with status 1, so callers never continue past it.
   */
  private static void fail(String message) {
    System.err.println(message);
    System.exit(1);
  }

  /*** The window ***/

  /** Small, medium and large jury, with their menu items. */
  final Jury[] juries = { new SmallJury(), new MediumJury(), new LargeJury() };
  /**
   * Parallel to juries: item i selects juries[i].
   */
  final JRadioButtonMenuItem[] juryItems = {
    new JRadioButtonMenuItem("Small"), new JRadioButtonMenuItem("Medium"),
    new JRadioButtonMenuItem("Large")
  };

  final PrintfJTextArea log = new PrintfJTextArea(10, 80);
  final PrintfJLabel status = new PrintfJLabel(" ");
  final JProgressBar progressBar = new JProgressBar();

  /** Hosts the ProfileDisplayArea. */
  final JPanel display = new JPanel() {
    // The panel's background is painted first, then the area draws only the clip region.
    protected void paintComponent(Graphics g) {
      super.paintComponent(g);
      area.paint(g, g.getClipBounds());
    }
    // The scroll pane sizes its view from the area, so the revalidate in refresh makes the scroll
    // bars follow the new layout.
    public Dimension getPreferredSize() {
      return area.getPreferredSize();
    }
  };
  /**
   * Initialised after display, whose methods use it only when painting or laying out, which
   * happens after construction.
   */
  final ProfileDisplayArea area = new ProfileDisplayArea(null, display, 12);
  final JScrollPane displayScroll = new JScrollPane(display);

  /** The proteins shown; null before a file is opened. */
  PredictionSet ps;
  /** The background thread of the last Open, PSI-BLAST or Predict. */
  Thread worker;

  /** Log output of the background thread, appended to the log on the event thread at each flush. */
  private final PrintfStream out = new PrintfStream(new ByteArrayOutputStream() {
    // Takes the buffered text and empties the buffer in one synchronized step, so text written
    // during the flush lands in the next one instead of being lost or repeated.
    public synchronized void flush() {
      final String text = toString();
      reset();
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          log.append(text);
        }
      });
    }
  });

  /**
   *** Build the window; jury is selected in the Jury menu if installed,
   *** else the largest installed jury.
   **/
  public Pred2ary(Jury jury) throws IOException {
    super("Pred2ary");

    JMenu file = new JMenu("File");
    item(file, "Open...", new Runnable() {
      public void run() {
        JFileChooser chooser = new JFileChooser(".");
        chooser.setFileFilter(new ProteinFilter());
        // The chooser only lists names accepted by ProteinFilter; the file itself is read on the
        // worker thread.
        if (chooser.showOpenDialog(Pred2ary.this) == JFileChooser.APPROVE_OPTION)
          open(chooser.getSelectedFile().getPath());
      }
    });
    item(file, "Run PSI-BLAST", new Runnable() {
      public void run() {
        psiblast();
      }
    });
    item(file, "Predict", new Runnable() {
      public void run() {
        predict();
      }
    });
    item(file, "Save prediction...", new Runnable() {
      public void run() {
        JFileChooser chooser = new JFileChooser(".");
        // Does nothing until a file has been opened.
        if (ps != null && chooser.showSaveDialog(Pred2ary.this) == JFileChooser.APPROVE_OPTION)
          save(chooser.getSelectedFile().getPath());
      }
    });
    item(file, "Exit", new Runnable() {
      public void run() {
        // Sends a closing event instead of exiting, so the frame's close operation decides; main
        // sets it to EXIT_ON_CLOSE.
        dispatchEvent(new WindowEvent(Pred2ary.this, WindowEvent.WINDOW_CLOSING));
      }
    });

    JMenu juryMenu = new JMenu("Jury");
    ButtonGroup group = new ButtonGroup();
    for (int i = 0; i < juries.length; i++) {
      group.add(juryItems[i]);
      // Items for sets that are not installed stay disabled and are never selected.
      juryItems[i].setEnabled(juries[i].exists());
      // Each enabled item that matches the requested jury is selected. If none was requested or it
      // is missing, every enabled item is selected in turn and the ButtonGroup keeps the last one.
      // With small and medium installed and no request, Medium ends up selected.
      if (juryItems[i].isEnabled()
          && (jury == null || !jury.exists() || jury.getName().equals(juries[i].getName())))
        juryItems[i].setSelected(true);
      juryMenu.add(juryItems[i]);
    }

    JMenu help = new JMenu("Help");
    item(help, "Pred2ary help", new Runnable() {
      public void run() {
        new HelpFrame(Pred2ary.class.getResource("help/index.html"));
      }
    });

    JMenuBar bar = new JMenuBar();
    bar.add(file);
    bar.add(juryMenu);
    bar.add(help);
    setJMenuBar(bar);

    display.setBackground(Color.white);
    display.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        // Null when the click misses every sequence; otherwise element 4 is taken as the protein
        // and element 5 as the sequence.
        int[] clicked = area.clickedArea.clickedOn(e.getX(), e.getY());
        area.sequenceClicked = clicked != null;
        if (clicked != null) {
          area.clickedProtein = clicked[4];
          area.clickedSequence = clicked[5];
        }
        display.repaint();
      }
    });
    displayScroll.setPreferredSize(new Dimension(900, 450));
    // Re-wrapping whenever the viewport is resized keeps the lines within the visible width.
    displayScroll.getViewport().addComponentListener(new ComponentAdapter() {
      public void componentResized(ComponentEvent e) {
        refresh();
      }
    });
    log.setEditable(false);
    log.setFont(new Font("Monospaced", Font.PLAIN, 12));

    JPanel statusLine = new JPanel(new BorderLayout());
    statusLine.add(status, BorderLayout.CENTER);
    statusLine.add(progressBar, BorderLayout.EAST);
    JPanel south = new JPanel(new BorderLayout());
    south.add(new JScrollPane(log), BorderLayout.CENTER);
    south.add(statusLine, BorderLayout.SOUTH);
    getContentPane().add(displayScroll, BorderLayout.CENTER);
    getContentPane().add(south, BorderLayout.SOUTH);
    area.reRender();
    pack();
  }

  private void item(JMenu menu, String name, final Runnable action) {
    JMenuItem item = new JMenuItem(name);
    item.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        action.run();
      }
    });
    menu.add(item);
  }

  /** The jury selected in the Jury menu, or null. */
  Jury jury() {
    // The ButtonGroup keeps at most one item selected; the result is null when no item is
    // selected.
    for (int i = 0; i < juries.length; i++)
      if (juryItems[i].isSelected()) return juries[i];
    return null;
  }

  /** Read the file into a new PredictionSet and show it. */
  void open(final String fileName) {
    // The file is read into a separate set and published only on the event thread, so a failed
    // read leaves the shown proteins unchanged.
    background("Reading " + fileName, new Job() {
      public void run() throws IOException {
        final PredictionSet read = new PredictionSet();
        read.read(fileName, out);
        if (read.n() == 0) throw new IOException("no protein in " + fileName);
        // Queued from the worker before background queues refresh, so the new set is in place when
        // refresh runs.
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            ps = read;
            area.p = read;
          }
        });
      }
    });
  }

  /** Add PSI-BLAST matches to the proteins shown. */
  void psiblast() {
    if (ps == null) status.printf("Open a file first.");
    else background("Running PSI-BLAST", new Job() {
      public void run() throws IOException {
        ps.blast(out, new PSIBlastNCBI());
      }
    });
  }

  /** Predict the proteins shown with the selected jury. */
  void predict() {
    // Read on the event thread before the job starts, so changing the Jury menu during a run does
    // not change the jury in use.
    final Jury jury = jury();
    if (ps == null) status.printf("Open a file first.");
    else if (jury == null) status.printf("No network set is installed.");
    else background("Predicting with " + jury.getName(), new Job() {
      public void run() throws IOException {
        jury.outfile = out;
        // Progress calls arrive on the worker thread; setNJurors and update pass them to the event
        // thread.
        jury.progress = Pred2ary.this;
        jury.doPrediction(ps);
      }
    });
  }

  /** Write the proteins shown, in the format of the file name's extension. */
  void save(String fileName) {
    try {
      // Runs on the event thread; a failure is reported in the status line, not in the log.
      ps.write(fileName);
      status.printf("Wrote %s", fileName);
    } catch (IOException e) {
      status.printf("Can't write %s", fileName + ": " + e.getMessage());
    }
  }

  /**
   * Like Runnable but allowed to throw IOException, which background reports.
   */
  private interface Job {
    void run() throws IOException;
  }

  /** Run job in a background thread, then show the proteins again. */
  private void background(final String what, final Job job) {
    // One job at a time: a request made while the worker is alive is refused, not queued.
    if (worker != null && worker.isAlive()) {
      status.printf("Busy; wait for the current run to finish.");
      return;
    }
    status.printf("%s...", what);
    worker = new Thread() {
      public void run() {
        try {
          job.run();
          status.printf("%s: done.", what);
        } catch (Exception e) {
          status.printf("%s: failed.", what);
          try {
            out.printf("%s\n", what + ": " + e.getMessage());
          } catch (IOException ignored) {
          }
        }
        try {
          // This flush moves the buffered log text into the log area.
          out.flush();
        } catch (IOException ignored) {
        }
        // Runs whether the job succeeded or failed.
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            refresh();
          }
        });
      }
    };
    worker.start();
  }

  /** Measure the proteins and lay them out for the width of the view. */
  private void refresh() {
    area.calcMaxNameLength();
    // At least 10, even when the viewport is narrow or not yet laid out, with width 0.
    area.wrapPos = Math.max(10, area.calcWrapPos(displayScroll.getViewport().getWidth()));
    area.reRender();
    display.revalidate();
  }

  /**
   * Called from the worker thread, so the bar is changed through invokeLater.
   */
  public void setNJurors(final int total) {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        progressBar.setMaximum(total);
      }
    });
  }

  /**
   * Called from the worker thread, so the bar is changed through invokeLater.
   */
  public void update(final int count) {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        progressBar.setValue(count);
      }
    });
  }
}
