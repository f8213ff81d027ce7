package cohen.mol.lib;

import cohen.io.Description;
import cohen.io.Printf;
import cohen.mol.Alignment;
import cohen.mol.Polymer;

import java.io.IOException;

/**
 * AlignmentParameters stores and interacts with ScoreLists and GapModels
 */
public class AlignmentParameters implements Description {

    public GapModel  gapModel;
    public ScoreList scoreList;

    public AlignmentParameters(GapModel gm, ScoreList sl) {
        gapModel = gm;
        scoreList = sl;
    }

    public AlignmentParameters() {}

    public void describe(Printf msg) {
	if (scoreList != null) {
	    scoreList.describe(msg);
	}

	if (gapModel != null) {
	    // The gap model is described only if it implements Description. An IOException while
	    // printing it is swallowed.
	    if (gapModel instanceof Description) {
		try {
		    msg.printf("\n");
		    ((Description)gapModel).describe(msg);
		} catch (IOException ex) {}
	    }
	}
    }

    private final void addScoreList(ScoreList sl) {
        sl.next = scoreList;
        scoreList = sl;
    }

    /**
     * Add a scoring function to the list with a given weight. Note:
     * the adding order of scoring functions is reversed (the last is
     * computed first.)
     */
    public final void addScoreFunction(ScoreFunction s, double w) {
	// Only an explicit zero weight is rejected; the default-weight overload adds no check.
	if (w == 0.0) {
	    throw new IllegalArgumentException
		("Scoring function can't have zero weight!");
	}
        addScoreList( new ScoreList(s, w) );
    }

    /**
     * Add a scoring function to the list with default weight.
     * Note: the adding order of scoring functions is reversed (the
     * last is computed first.)
     */
    public final void addScoreFunction(ScoreFunction s) {
        addScoreList( new ScoreList(s) );
    }

    public final void normalizeWeights() {
        if (scoreList != null) scoreList.normalizeWeights();
    }

    public void setup(Polymer p1, Polymer p2) {
        // The pair form runs before the single-polymer form, and finished() keeps the same order.
        if (scoreList != null)  scoreList.setup(p1, p2);
        if (scoreList != null)  scoreList.setup(p1);
        if (gapModel  != null) gapModel.setup(p1, p2);
    }

    public void setAlignment(Alignment align) {
        if (scoreList != null) scoreList.setAlignment(align);
    }

    public void finished(Polymer p1, Polymer p2) {
	if (scoreList != null) scoreList.finished(p1, p2);
	if (scoreList != null) scoreList.finished(p1);
	if (gapModel  != null) gapModel.finished(p1, p2);
    }
}
