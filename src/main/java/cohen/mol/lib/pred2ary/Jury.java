/*
 * Runs secondary structure prediction with a jury of neural networks read in sequence from one
 * gzipped network set file, and averages their predictions. The file opens with a header of
 * per-juror flags ended by '*'; countJurors() counts this header and doPrediction() parses it.
 * Each juror's networks and optional data follow in order. doPrediction() links the PredictionSet
 * to a TrainingSet through one shared NetVars, adds each juror's prediction into an array, then
 * divides by the juror count. nJurors is cached, so counting only happens while it is zero.
 */
package cohen.mol.lib.pred2ary;

import cohen.io.Printf;
import cohen.math.IMatrix;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

/**
 * Handles a jury of networks stored in a gzipped network set file.
 */

public class Jury {
  /**
   * Callback for tracking doPrediction(): setNJurors() is called once with the total, then
   * update() is called with 0 and again after each juror with the number finished.
   */
  public interface ProgressIndicator {
    public void setNJurors(int total);
    public void update(int count);
  }

  /**
   * Zero means not yet counted, and countJurors(), nJurors() and doPrediction() then count from
   * the file.
   */
  protected int nJurors = 0;
  protected String fileName;
  public Printf outfile;

  public ProgressIndicator progress;

  public Jury(String name) {
    fileName = name;
  }

  public int countJurors() throws IOException {
    nJurors = 0;

    FilterInputStream f = null;

    try {
      f = getBinaryData();

      int c;
      // Each '1' in the header starts one juror's flags, so counting them up to the terminating
      // '*' gives the juror count; a header 1M1R2* yields 2.
      do {
        c = f.read();

        if (c == '1') {
          nJurors++;
        }

        if (c == '*') break;

        // End of stream before '*' means the header is incomplete.
        if (c == -1) {
          throw new IOException("Network set corrupted.");
        }
      } while (true);
    } catch (IOException e) {
      // Reset so a partial count is not kept after a failure.
      nJurors = 0;
      throw e;
    } finally {
      if (f != null) {
        f.close();
      }
    }

    return nJurors;
  }

  public void doPrediction(PredictionSet ps) throws IOException {
    DataInputStream nstream = null;

    if (nJurors == 0) {
      countJurors();
    }

    final int count = 100;

    if (progress != null) {
      progress.setNJurors(nJurors);
      progress.update(0);
    }

    char c;

    // Per-juror flags in file order: '2' means a level 2 network follows, 'M' three accuracy
    // matrices, and 'R' reduced training data.
    boolean[] havelvl2 = new boolean[nJurors];
    boolean[] havematrices = new boolean[nJurors];
    boolean[] wantreduce = new boolean[nJurors];

    nstream = getBinaryData();

    try {
      int j = -1;

      // read the header: one flag set per juror, terminated by '*'
      do {
        c = (char) nstream.read();

        if (c == '1') {
          ++j;
        } else if (j < 0 && c != '*') {
          throw new IOException("Network set corrupted.");
        } else if (c == '2') {
          havelvl2[j] = true;
        } else if (c == 'M') {
          havematrices[j] = true;
        } else if (c == 'R') {
          wantreduce[j] = true;
        } else if (c != '*') {
          throw new IOException("Network set corrupted.");
        }
      } while (c != '*');

      // Kept across jurors, so a juror without 'M' is estimated with whatever matrices the last
      // flagged juror loaded.
      IMatrix helix = new IMatrix(count, count);
      IMatrix strand = new IMatrix(count, count);
      IMatrix coil = new IMatrix(count, count);

      // The prediction set and training set share this NetVars, so statistics read by
      // getNetworkStats() are seen by both.
      TPSet.NetVars netVar = new TPSet.NetVars();
      TrainingSet myTrain = new TrainingSet();
      myTrain.vars = netVar;
      ps.vars = netVar;
      ps.link(myTrain);

      // Two slots per residue across the whole set; it starts from the cleared predictions and
      // collects the sum over all jurors.
      double[] db = new double[(int) (2L * ps.residues())];

      ps.clearPred();
      ps.savePred(db);

      if (outfile != null) {
        outfile.printf("\nDoing secondary structure prediction with a jury of ");

        // Above ten jurors, progress is one dot per juror with a line break every 50, so 120
        // jurors print rows of 50, 50 and 20 dots; otherwise each juror's network sizes are
        // listed.
        if (nJurors > 10) {
          outfile.printf("%d networks:\n  ", nJurors);
        } else {
          outfile.printf("the following networks:\n");
        }

        outfile.flush();
      }

      // Every juror's data is read strictly in file order from the same stream: level 1 network,
      // then the level 2 network, matrices and reduced training data as flagged. Leaving out any
      // read would misalign all later jurors.
      for (int i = 0; i < nJurors; i++) {
        // Yields between long steps let other threads run while the prediction proceeds.
        Thread.yield();

        myTrain.done_class = true;
        myTrain.done_lvl2 = true;
        myTrain.done_2ary = true;

        myTrain.setup2aryNet(nstream);

        netVar.getNetworkStats(0, myTrain.net);

        if (havelvl2[i]) {
          myTrain.setupLvl2Net(nstream);
          netVar.getNetworkStats(1, myTrain.net_2);
        }

        if (outfile != null) {
          if (nJurors > 10) {
            outfile.printf(".");

            if (((i + 1) % 50) == 0) {
              outfile.printf("\n  ");
            }

            if (i == nJurors - 1) {
              outfile.printf("\n");
            }
          } else {
            outfile.printf("\n  Nets:  level 1 - %d x ", netVar.w_w);

            if (netVar.hls != 0) {
              outfile.printf("%d x 2\n", netVar.hls);
            }

            if (havelvl2[i]) {
              outfile.printf("         level 2 - %d x ", netVar.w_w_2);

              if (netVar.hls_2 != 0) {
                outfile.printf("%d x 2\n", netVar.hls_2);
              }
            }

            if (wantreduce[i]) {
              outfile.printf("  Reduced training set algorithm used for this juror.\n");
            }
          }

          outfile.flush();
        }

        Thread.yield();

        ps.cutoff_2ary = 1.0;
        ps.cutoff_lvl2 = 1.0;
        ps.cutoff_class[0] = 1.0;

        ps.predict2ary(0, null);

        Thread.yield();

        if (havematrices[i]) {
          helix.load(nstream);
          strand.load(nstream);
          coil.load(nstream);
        }

        ps.estAccy(helix, strand, coil);

        Thread.yield();

        // For a reduced-training juror, class is predicted first, the training set is reduced
        // using data read from the stream, and prediction and accuracy estimation are repeated
        // before the result is summed.
        if (wantreduce[i]) {
          ps.translateEA();
          ps.predictClassDirectly(null);

          myTrain.reduceTrain(null, nstream);

          ps.predict2ary(0, null);
          ps.estAccy(helix, strand, coil);
        }

        ps.addPredToArray(db);

        Thread.yield();

        // Undone only after addPredToArray(), so the reduced prediction is the one summed; both
        // networks are then deleted before the next juror is set up.
        if (wantreduce[i]) {
          myTrain.unReduceTrain();
        }

        myTrain.delete2aryNet();
        myTrain.deleteLvl2Net();

        if (progress != null) {
          progress.update(i + 1);
        }

        Thread.yield();
      }

      /*
        The array holds the sum of the predictions of all nJurors
        networks, so divide to get the average.
      */

      ps.loadPred(db);

      ps.dividePred(nJurors);

      ps.translateEA();
      ps.compute2arySM(1, 0);

      ps.predictClassDirectly(outfile);

      if (outfile != null) {
        // When the first profile has property 4, full secondary structure and class results with
        // statistics are printed; otherwise only class predictions.
        if (ps.pcp(0).getProperty(4)) {
          outfile.printf("\nResults of secondary structure prediction:\n");
          ps.print2ary(outfile, 0);

          outfile.printf("\nResults of structural class prediction:\n");
          ps.printDirectClassPrediction(outfile);

          outfile.printf("\nConsolidated results of secondary structure prediction:\n");
          ps.print2aryStats(outfile);

          outfile.printf("\nConsolidated results of class prediction:\n");
          ps.printDirectClassStats(outfile);
        } else {
          outfile.printf("\nStructural class predictions:\n");
          ps.printDirectClassPrediction(outfile);
        }
      }
    } finally {
      // Closed even when a read fails; the stream is opened before the try, so a failed open
      // leaves nothing to close.
      nstream.close();
    }
  }

  /**
   * True only if the file opens as a gzip stream: GZIPInputStream reads the gzip header when it is
   * built, so a missing or non-gzip file gives false.
   */
  public boolean exists() {
    FilterInputStream inp = null;

    try {
      inp = getBinaryData();
    } catch (IOException e) {
    }

    if (inp == null) {
      return false;
    } else {
      try {
        inp.close();
      } catch (IOException e) {
        return false;
      }
    }

    return true;
  }

  /**
   * Opens a new stream at the start of the file on each call; the caller must close it.
   */
  public DataInputStream getBinaryData() throws IOException {
    DataInputStream ret;
    ret = new DataInputStream(new BufferedInputStream(new GZIPInputStream(new FileInputStream(fileName))));

    if (ret == null) {
      throw new IOException("Error opening network set.");
    }

    return ret;
  }

  public String getName() {
    return fileName;
  }

  /**
   * Counts lazily and returns 0 when counting fails, since the error is swallowed.
   */
  public int nJurors() {
    if (nJurors == 0) {
      try {
        countJurors();
      } catch (IOException e) {
      }
    }

    return nJurors;
  }

}
