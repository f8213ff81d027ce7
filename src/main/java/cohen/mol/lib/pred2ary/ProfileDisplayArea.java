/*
 * Draws a set of protein profiles into an AWT Graphics as rows of monospaced text, wrapped into
 * blocks of residues. Each block has a numbered ruler, then either one row per aligned sequence or
 * a single row of residue letters, then optional rows for the correct and predicted secondary
 * structure, and an optional 101-pixel probability graph. calcMaxNameLength fills the name and
 * length maxima that calcWrapPos, paintArea and reRender read, so it must run first. reRender
 * turns those maxima and the display flags into the scroll size that getPreferredSize reports,
 * then clears the click list. paint and paintArea draw only the rows that fall inside a vertical
 * band, and record where each sequence row lands in clickedArea for later hit tests.
 */
package cohen.mol.lib.pred2ary;

import cohen.mol.ProfRes;
import cohen.mol.Profile;
import cohen.mol.ProfileSet;
import cohen.mol.Residue;
import cohen.util.ColorScale;
import cohen.util.StringUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.Vector;

/**
 * Displays a Profile or list of Profiles
 * Keeps track of scroll-bar dimensions
 * Keeps and manages the clickable areas of the
 * drawn alignment sequences.
 * <p>
 * If the protein is displayed with wrapping, the same
 * stretch of residues will take up several lines: the number line,
 * the sequences of the alignment (or the residues of the protein),
 * plus one line showing the correct 2ndary
 * structure, and one line showing the predicted
 * 2ndary structure.
 **/
public class ProfileDisplayArea {
    /**
     * Component that hosts the display.
     */
    public Component parent = null;
    /**
     * A ProfileSet (or Profile via subclass)
     */
    public ProfileSet p;

    /**
     * Longest sequence name.
     */
    public int maxNameLength = 0;
    /**
     * Longest alignment sequence name.
     */
    public int maxSeqNameLength = 0;
    /**
     * Length of longest profile/protein.
     */
    public int maxLength = 0;

    /**
     * Maximum number of characters for names.
     * If greater than this, names will be truncated.
     */
    public static final int MAX_NAME_PRINTED = 12;

    /**
     * X-Size for verticle scrollbar.
     */
    protected int maxX;
    /**
     * Y-size for horizontal scrollbar.
     */
    protected int maxY;

    /**
     * Plain and bold faces of one family and size, both rebuilt by setFont; the bold face is used
     * only for the per-profile heading line.
     */
    protected Font f;
    protected Font fBold;
    /**
     * Font width and height, x y... shared by all subobjects.
     */
    public int fontWidth;
    /**
     * Line height of the font; rows advance by fontHeight + 2 pixels.
     */
    public int fontHeight;
    /**
     * Derived in setFont from the font leading: with fontHeight 15 and leading 2, boxOffset is 3
     * and boxHeight is 14. A row whose baseline is y then fills from y - 12 down to y + 2.
     */
    protected int boxHeight;
    protected int boxOffset;
    /**
     * padX is the left margin, and it appears twice in the width of the name column; padY is the
     * vertical gap between the graph legend swatches.
     */
    protected final int padX = 5;
    protected final int padY = 2;


    /**
     * Clickable areas of the drawn sequence rows.
     */
    public final ClickedArea clickedArea = new ClickedArea();
    /**
     * Turn prediction confidences into shades for the predicted-structure row; the three hues
     * match helix, strand and coil.
     */
    protected final ColorScale redScale = new ColorScale.RedScale();
    protected final ColorScale greenScale = new ColorScale.GreenScale();
    protected final ColorScale blueScale = new ColorScale.BlueScale();

    /**
     * Show the aligned sequences of each profile.
     */
    public boolean showProfile;
    /**
     * Wrap lines.
     */
    public boolean wrapLines;
    /**
     * Number of columns to wrap at -- residues per line, not
     * character columns.
     */
    public int wrapPos;
    /**
     * Graph the probabilities for prediction.
     */
    public boolean graphPrediction;
    /**
     * Show correct 2ndary structure.
     */
    public boolean showCorrect;
    /**
     * Show predicted 2ndary structure.
     */
    public boolean showPrediction;

    /**
     * Highlight the specific sequence in yellow.
     * Clicked protein and sequence are 0... if applicable.
     */
    public boolean sequenceClicked;
    /**
     * Compared against the profile and sequence loop indices in paintArea, and read only while
     * sequenceClicked is true.
     */
    public int clickedProtein;
    public int clickedSequence;


    /**
     * @param p        profile set
     * @param parent   component that hosts the display
     * @param fontSize for style and metrics.
     */
    public ProfileDisplayArea(ProfileSet p, Component parent, int fontSize) {
        // parent must be assigned before setFont, because setFont asks parent for font metrics.
        // maxX, maxY and the name maxima stay zero until reRender and calcMaxNameLength run.
        this.p = p;
        this.parent = parent;
        setFont("Courier", fontSize);

        sequenceClicked = false;
        showProfile = true;
        wrapLines = true;
        wrapPos = 50;
        graphPrediction = true;
        showCorrect = true;
        showPrediction = true;
    }

    /**
     * Calculate maxNameLength, maxLength, maxSeqNameLength.
     */
    public void calcMaxNameLength() {
        // All three are reset first, so a shorter replacement set does not keep the previous
        // maxima; a null set leaves them at zero.
        maxNameLength = 0;
        maxLength = 0;
        maxSeqNameLength = 0;
        if (p == null)
            return;
        for (int profIndex = 0; profIndex < p.n(); profIndex++) {
            Profile profile = (Profile) p.p(profIndex);
            if (profile.name != null && profile.name.length() > maxNameLength)
                maxNameLength = profile.name.length();
            if (profile.residues() > maxLength)
                maxLength = profile.residues();
            if (profile.sequences() > 0)
                for (int seqIndex = 0; seqIndex < profile.sequences(); seqIndex++) {
                    // Sequence names that are null are skipped and add no width.
                    if (profile.seqName[seqIndex] != null && profile.seqName[seqIndex].length() > maxSeqNameLength)
                        maxSeqNameLength = profile.seqName[seqIndex].length();
                }
        }
    }


    /**
     * Calculate where to wrap for X window width.
     */
    public int calcWrapPos(int width) {
        // Applies the same name-column width rules as paintArea and works on a local copy. The
        // graph needs at least four columns so that the "100%" axis label fits left of the
        // residues.
        int maxNameLength = this.maxNameLength;
        if (showProfile && maxSeqNameLength > maxNameLength)
            maxNameLength = maxSeqNameLength;
        if (maxNameLength > MAX_NAME_PRINTED)
            maxNameLength = MAX_NAME_PRINTED;
        if (maxNameLength < 4 && graphPrediction)
            maxNameLength = 4;
        // One column is the least that leaves room for the "C:" and "P:" labels, which sit three
        // character widths left of the residues.
        if (maxNameLength < 1 && (showPrediction || showCorrect))
            maxNameLength = 1;
        // Name column plus a two-character gap and both pads; this equals x0 in paintArea.
        int coordinateSpace = fontWidth * (maxNameLength + 2) + padX + padX;
        // With the graph shown, room is kept on the right for the legend: a 10-pixel swatch, a
        // 10-pixel gap, and up to six characters of label text.
        if (graphPrediction)
            coordinateSpace += fontWidth * 6 + 10 + 10;
        // Example with fontWidth 8 and a six-character name: without the graph the reserved space
        // is 8*8+10 = 74, so a width of 500 gives 426/8 - 2 = 51 residues. With the graph it
        // reserves 142 and gives 42. The result is not clamped, so very narrow widths yield zero
        // or less.
        return (width - coordinateSpace) / fontWidth - 2;
    }


    /**
     * Short vertical mark under the middle of the character cell at x, from 2 to 4 pixels below
     * the baseline y; the minor tick starts one pixel lower, so it is shorter.
     */
    void drawMajorNumberTick(Graphics graphics, int x, int y) {
        graphics.drawLine(x + fontWidth / 2, y + 2, x + fontWidth / 2, y + 4);
    }

    void drawMinorNumberTick(Graphics graphics, int x, int y) {
        graphics.drawLine(x + fontWidth / 2, y + 3, x + fontWidth / 2, y + 4);
    }

    /**
     * Scratch buffer for formatted numbers.
     */
    private final char[] numBuffer = new char[10];

    // Draws the number roughly centered on x.
    void drawNumber(Graphics graphics, int value, int x, int y) {
        // The returned count is used as the number of digits. Shifting left by (len-1)/2 character
        // widths puts the middle digit at x; for example, 123 with fontWidth 8 starts at x - 8.
        int len = StringUtil.sprintf(numBuffer, "%d", value);
        int left = x - (len - 1) * fontWidth / 2;
        graphics.drawChars(numBuffer, 0, len, left, y);
    }


    /**
     * Put it here so parent can just pass request through.
     */
    public Dimension getPreferredSize() {
        // Holds the size computed by the last reRender, and is zero by zero before that.
        return new Dimension(maxX, maxY);
    }

    /**
     * Paint the chunk of the display that is a rectangle.
     *
     * @param rectangle the area to paint; its y and height select the rows.
     */
    public void paint(Graphics graphics, Rectangle rectangle) {
        // paintArea draws only rows lying wholly inside its band. The band is therefore widened on
        // both sides by the tallest unit, a graph plus one line, so rows cut by the clip edges
        // still get drawn.
        int fontExtra = fontHeight + 101 + 2;
        int top = rectangle.y - fontExtra;
        int bottom = rectangle.y + rectangle.height + fontExtra;

        // paintArea first translates by -top, so this translation cancels it and rows land at
        // their absolute document y; the stop position paintArea returns is ignored here.
        graphics.translate(0, top);
        paintArea(graphics, top, bottom);
    }

    /**
     * Paint the rows lying between top and bottom.
     *
     * @return the y position where drawing stopped, or 0 if everything fit.
     */
    public int paintArea(Graphics graphics, int top, int bottom) {
        // Shifting the origin up by top makes a row at document y draw at y - top. The shift
        // happens before the empty check, so the Graphics stays translated even when nothing is
        // drawn.
        graphics.translate(0, -top);
        graphics.setColor(Color.black);
        graphics.setFont(f);

        if (p == null || p.n() == 0)
            return 0;

        // y is always the baseline of the row about to be drawn, and the first row sits one line
        // down.
        int lineHeight = fontHeight + 2;
        int y = lineHeight;
        int maxNameLength = this.maxNameLength;
        if (showProfile && maxSeqNameLength > maxNameLength)
            maxNameLength = maxSeqNameLength;
        if (maxNameLength > MAX_NAME_PRINTED)
            maxNameLength = MAX_NAME_PRINTED;
        if (maxNameLength < 4 && graphPrediction)
            maxNameLength = 4;
        if (maxNameLength < 1 && (showPrediction || showCorrect))
            maxNameLength = 1;
        // x0 is the left edge of residue column 0; names, the "C:"/"P:" labels and the graph axis
        // labels are placed leftward from it.
        int x0 = fontWidth * (maxNameLength + 2) + padX + padX;


        for (int profIndex = 0; profIndex < p.n(); profIndex++) {
            Profile profile = (Profile) p.p(profIndex);
            int start = 0;
            int wrapPos;
            // Without wrapping, one line carries the whole profile. The local wrapPos hides the
            // field, and cs is sized for one line, reused for every row, and never filled past
            // min.
            if (wrapLines)
                wrapPos = this.wrapPos;
            else
                wrapPos = profile.residues();
            char[] cs = new char[wrapPos];


            // The heading line appears once per profile, and only when the aligned sequences are
            // shown.
            if (showProfile && profile.sequences() > 0) {
                // Every row follows one rule: it is drawn only when it lies entirely inside
                // top..bottom. Rows above the band are skipped but still advance y, and the first
                // row that starts past bottom ends the paint and returns where that row would
                // begin.
                if (y - fontHeight >= top && y <= bottom) {
                    graphics.setFont(fBold);
                    if (profile.name != null)
                        graphics.drawString(profile.name + ":", padX, y);
                    else
                        graphics.drawString("Profile:", padX, y);
                    graphics.setFont(f);
                } else if (y > bottom)
                    return y - fontHeight;
                y += lineHeight;
            }

            // Residue number of the first residue; ruler labels are the residue index plus this
            // value.
            int startNum = profile.AA(0).n;
            while (start < profile.residues()) {
                // Number of residues on this line.
                int min = Math.min(wrapPos, profile.residues() - start);
                if (y - fontHeight >= top && y + 4 <= bottom) {
                    int lastMajor = 0;
                    // Column offset of the first residue number that is a multiple of 10. With
                    // startNum 1 and start 50, this is (51+9)/10*10 - 51 = 9, so label 60 goes at
                    // column 9. Offsets under 4 move on by 10 so that label does not crowd the
                    // line's starting number; with startNum 8 and start 0, label 10 would land at
                    // column 2, so label 20 is drawn at column 12.
                    int firstTick = (start + startNum + 9) / 10 * 10 - start - startNum;
                    if (firstTick < 4)
                        firstTick = firstTick + 10;
                    drawNumber(graphics, start + startNum, x0, y);
                    drawMajorNumberTick(graphics, x0, y);
                    for (int pos = start + firstTick; pos < start + min; pos += 10) {
                        drawNumber(graphics, pos + startNum, x0 + fontWidth * (pos - start), y);
                        drawMajorNumberTick(graphics, x0 + fontWidth * (pos - start), y);
                        lastMajor = pos;
                    }
                    // Minor ticks go at every residue number that is a multiple of 5, including
                    // positions that already carry a major tick.
                    int firstMinor = (start + startNum + 4) / 5 * 5 - start - startNum;
                    for (int pos = start + firstMinor; pos < start + min; pos += 5)
                        drawMinorNumberTick(graphics, x0 + fontWidth * (pos - start), y);

                    // The line's last residue number is also labelled when the last major label
                    // lies more than five columns before the end. With startNum 1 and a 37-residue
                    // line, majors fall at 9, 19 and 29, so 37 is labelled at column 36. lastMajor
                    // stays 0 when no major was drawn.
                    if (lastMajor < start + min - 5) {
                        int pos = start + min - 1;
                        drawNumber(graphics, pos + startNum, x0 + fontWidth * (pos - start), y);
                        drawMajorNumberTick(graphics, x0 + fontWidth * (pos - start), y);
                    }
                } else if (y + 4 > bottom)
                    return y - fontHeight;
                y += lineHeight;

                if (showProfile && profile.sequences() > 0)
                    for (int seqIndex = 0; seqIndex < profile.sequences(); seqIndex++) {
                        if (y - fontHeight + boxOffset >= top &&
                                y - fontHeight + boxOffset + boxHeight <= bottom) {
                            // Takes column k of this sequence from each aligned residue to build
                            // the text row.
                            for (int k = 0; k < min; k++)
                                cs[k] = ((ProfRes) profile.AA(start + k)).seq[seqIndex];
                            String label = null;
                            int textX;
                            // Names longer than MAX_NAME_PRINTED are cut. nameLen counts the colon
                            // plus one blank column, so the label ends one character before x0. A
                            // row with no name starts its highlight and click box at the residues.
                            if (profile.seqName[seqIndex] != null) {
                                int nameLen;
                                if (profile.seqName[seqIndex].length() > MAX_NAME_PRINTED) {
                                    nameLen = MAX_NAME_PRINTED + 2;
                                    label = profile.seqName[seqIndex].substring(0, MAX_NAME_PRINTED) + ":";
                                } else {
                                    nameLen = profile.seqName[seqIndex].length() + 2;
                                    label = profile.seqName[seqIndex] + ":";
                                }
                                textX = x0 - nameLen * fontWidth - padX;
                            } else {
                                textX = x0;
                            }
                            // The yellow box is filled before any text, so the label and residues
                            // are drawn over it.
                            if (sequenceClicked && clickedProtein == profIndex && clickedSequence == seqIndex) {
                                graphics.setColor(Color.yellow);
                                graphics.fillRect(textX, y - fontHeight + boxOffset, fontWidth * min + x0 - textX, boxHeight);
                                graphics.setColor(Color.black);
                            }
                            if (profile.seqName[seqIndex] != null)
                                graphics.drawString(label, textX, y);
                            graphics.drawChars(cs, 0, min, x0, y);
                            // A rectangle is recorded only when no stored area already holds its
                            // top-left corner, so repeated paints of a row add no duplicates. The
                            // list is emptied by reRender.
                            if (clickedArea.clickedOn(textX, y - fontHeight + boxOffset) == null) {
                                // Layout read by ClickedArea: left, top, right, bottom, profile
                                // index, sequence index.
                                int[] area = new int[6];
                                area[0] = textX;
                                area[1] = y - fontHeight + boxOffset;
                                area[2] = x0 + fontWidth * min;
                                area[3] = y - fontHeight + boxOffset + boxHeight;
                                area[4] = profIndex;
                                area[5] = seqIndex;
                                clickedArea.add(area);
                            }
                        } else if (y - fontHeight + boxOffset + boxHeight > bottom)
                            return y - fontHeight + boxOffset;
                        y += lineHeight;
                    }
                else {
                    // Single-protein form: one row of residue letters per block, with the profile
                    // name only on the first block.
                    if (y - fontHeight >= top && y <= bottom) {
                        if (profile.name != null && start == 0) {
                            int nameLen;
                            String label;
                            if (profile.name.length() > MAX_NAME_PRINTED) {
                                label = profile.name.substring(0, MAX_NAME_PRINTED) + ":";
                                nameLen = MAX_NAME_PRINTED + 2;
                            } else {
                                label = profile.name + ":";
                                nameLen = profile.name.length() + 2;
                            }
                            graphics.drawString(label, x0 - nameLen * fontWidth - padX, y);
                        }
                        for (int k = 0; k < min; k++)
                            cs[k] = profile.AA(start + k).type;
                        graphics.drawChars(cs, 0, min, x0, y);
                    } else if (y > bottom)
                        return y - fontHeight;
                    y += lineHeight;
                }

                // Draw the correct 2ndary structure if exists
                if (showCorrect && profile.getProperty(4)) {
                    if (y - fontHeight + boxOffset >= top &&
                            y - fontHeight + boxOffset + boxHeight <= bottom) {
                        graphics.drawString("C:", x0 - 3 * fontWidth - padX, y);
                        int cx = x0;
                        for (int k = 0; k < min; k++) {
                            Residue residue = profile.AA(start + k);
                            Color color;
                            if (residue.structure == 'H')
                                color = Color.red;
                            else if (residue.structure == 'E')
                                color = Color.green;
                            else
                                color = Color.blue;
                            graphics.setColor(color);
                            graphics.fillRect(cx, y - fontHeight + boxOffset, fontWidth, boxHeight);
                            graphics.setColor(Color.yellow);
                            // cs serves here as a one-character buffer; the sequence text it held
                            // has already been drawn.
                            cs[0] = residue.structure;
                            graphics.drawChars(cs, 0, 1, cx, y);
                            cx += fontWidth;
                        }
                    } else if (y - fontHeight + boxOffset + boxHeight > bottom)
                        return y - fontHeight + boxOffset;
                    y += lineHeight;
                    graphics.setColor(Color.black);
                }

                // Draw the predicted 2ndary structure if exists.
                if (showPrediction && profile.getProperty(8)) {
                    if (y - fontHeight + boxOffset >= top &&
                            y - fontHeight + boxOffset + boxHeight <= bottom) {
                        graphics.drawString("P:", x0 - 3 * fontWidth - padX, y);
                        int cx = x0;
                        for (int k = 0; k < min; k++) {
                            Residue residue = profile.AA(start + k);
                            Color color;
                            // Shading maps 0.33..1 onto 0..1: a predH of 0.67 gives 0.34/0.67,
                            // about 0.51. A value of exactly 0 falls back to the plain hue.
                            if (residue.predStructure == 'H')
                                if (residue.predH == 0)
                                    color = Color.red;
                                else
                                    color = redScale.colorOf((residue.predH - .33) / .67);
                            else if (residue.predStructure == 'E') {
                                if (residue.predE == 0)
                                    color = Color.green;
                                else
                                    color = greenScale.colorOf((residue.predE - .33) / .67);
                            } else {
                                // The coil share is whatever the helix and strand values leave of
                                // 1.
                                double coilValue = 1 - residue.predH - residue.predE;
                                color = blueScale.colorOf(coilValue);
                            }
                            graphics.setColor(color);
                            graphics.fillRect(cx, y - fontHeight + boxOffset, fontWidth, boxHeight);
                            graphics.setColor(Color.yellow);
                            cs[0] = residue.predStructure;
                            graphics.drawChars(cs, 0, 1, cx, y);
                            cx += fontWidth;
                        }
                    } else if (y - fontHeight + boxOffset + boxHeight > bottom)
                        return y - fontHeight + boxOffset;
                    y += lineHeight;
                    graphics.setColor(Color.black);


                    // The graph is 101 pixels tall, with 100% at gy and 0% at gy + 100, and it is
                    // only reached when the predicted row is enabled. Each residue column gets
                    // longer marks at the 100% and 50% lines and shorter ones at 75% and 25%.
                    if (graphPrediction) {
                        int gx = x0, gy = y - fontHeight + boxOffset;
                        if (gy >= top && gy + 101 <= bottom) {
                            graphics.drawLine(gx, gy, gx, gy + 101);
                            graphics.drawLine(gx, gy + 101, gx + min * fontWidth, gy + 101);
                            int lx = gx;
                            for (int k = 0; k < min; k++) {
                                graphics.drawLine(lx, gy, lx + fontWidth / 2, gy);
                                graphics.drawLine(lx, gy + 25, lx + fontWidth / 4, gy + 25);
                                graphics.drawLine(lx, gy + 50, lx + fontWidth / 2, gy + 50);
                                graphics.drawLine(lx, gy + 75, lx + fontWidth / 4, gy + 75);
                                lx += fontWidth;
                            }
                            graphics.drawString("0%", gx - 2 * fontWidth - padX, gy + 100 + fontHeight / 2 - 1);
                            graphics.drawString("25%", gx - 3 * fontWidth - padX, gy + 75 + fontHeight / 2 - 1);
                            graphics.drawString("50%", gx - 3 * fontWidth - padX, gy + 50 + fontHeight / 2 - 1);
                            graphics.drawString("75%", gx - 3 * fontWidth - padX, gy + 25 + fontHeight / 2 - 1);
                            graphics.drawString("100%", gx - 4 * fontWidth - padX, gy + fontHeight / 2 - 1);
                            graphics.setColor(Color.red);
                            // The legend to the right of the graph uses the same 10 + 10 pixel
                            // spacing plus six character widths that calcWrapPos and reRender
                            // reserve.
                            graphics.fillRect(gx + min * fontWidth + padX, gy, 10, fontHeight);
                            graphics.setColor(Color.green);
                            graphics.fillRect(gx + min * fontWidth + padX, gy + fontHeight + padY, 10, fontHeight);
                            graphics.setColor(Color.blue);
                            graphics.fillRect(gx + min * fontWidth + padX, gy + 2 * fontHeight + 2 * padY, 10, fontHeight);
                            graphics.setColor(Color.black);
                            graphics.drawRect(gx + min * fontWidth + padX, gy, 10, fontHeight);
                            graphics.drawRect(gx + min * fontWidth + padX, gy + fontHeight + padY, 10, fontHeight);
                            graphics.drawRect(gx + min * fontWidth + padX, gy + 2 * fontHeight + 2 * padY, 10, fontHeight);
                            graphics.drawString("Helix", gx + min * fontWidth + 10 + 10, gy + fontHeight);
                            graphics.drawString("Strand", gx + min * fontWidth + 10 + 10, gy + 2 * fontHeight + padY);
                            graphics.drawString("Coil", gx + min * fontWidth + 10 + 10, gy + 3 * fontHeight + 2 * padY);

                            // draw the data
                            double prevH = 0,
                                    prevE = 0,
                                    prevCoil = 0;
                            // Each column draws two half-segments per curve. One runs from the
                            // previous column's centre to this column's left edge at the mean of
                            // the two values, and the other runs from that edge to this column's
                            // centre at the current value. The first column has no left half, and
                            // the last one is carried flat to its right edge.
                            for (int k = 0; k < min; k++) {
                                Residue residue = profile.AA(start + k);
                                double predH = residue.predH,
                                        predE = residue.predE;
                                double coil = 1 - residue.predH - residue.predE;
                                // The coil value is capped at 1; this cap only takes effect when
                                // predH and predE sum to less than zero.
                                if (coil > 1)
                                    coil = 1;
                                // On the first column the previous values are set equal to the
                                // current ones, so the join point starts at the column's own
                                // value.
                                if (k == 0) {
                                    prevH = predH;
                                    prevE = predE;
                                    prevCoil = coil;
                                }
                                if (k != 0) { // prev to 1/2 current
                                    graphics.setColor(Color.blue);
                                    // Example: with prevH 0.2 and predH 0.6, the join at the
                                    // column edge is gy + 100 - 40 = gy + 60 and the centre point
                                    // is gy + 40.
                                    int ax = gx - fontWidth / 2,
                                            ay = gy + 100 - (int) (100 * prevCoil),
                                            bx = gx,
                                            by = gy + 100 - (int) (100 * (prevCoil + coil) / 2);
                                    graphics.drawLine(ax, ay, bx, by);
                                    // The curve that is largest at a point is drawn three pixels
                                    // thick, using lines one pixel above and below; when values
                                    // tie, every tied curve is thickened.
                                    if (prevCoil >= prevH && prevCoil >= prevE) {
                                        graphics.drawLine(ax, ay - 1, bx, by - 1);
                                        graphics.drawLine(ax, ay + 1, bx, by + 1);
                                    }
                                    graphics.setColor(Color.green);
                                    ay = gy + 100 - (int) (100 * prevE);
                                    by = gy + 100 - (int) (100 * (prevE + predE) / 2);
                                    graphics.drawLine(ax, ay, bx, by);
                                    if (prevE >= prevH && prevE >= prevCoil) {
                                        graphics.drawLine(ax, ay - 1, bx, by - 1);
                                        graphics.drawLine(ax, ay + 1, bx, by + 1);
                                    }
                                    graphics.setColor(Color.red);
                                    ay = gy + 100 - (int) (100 * prevH);
                                    by = gy + 100 - (int) (100 * (prevH + predH) / 2);
                                    graphics.drawLine(ax, ay, bx, by);
                                    if (prevH >= prevE && prevH >= prevCoil) {
                                        graphics.drawLine(ax, ay - 1, bx, by - 1);
                                        graphics.drawLine(ax, ay + 1, bx, by + 1);
                                    }
                                }
                                // 1/2 prev to current
                                graphics.setColor(Color.blue);
                                int ax = gx,
                                        ay = gy + 100 - (int) (100 * (prevCoil + coil) / 2),
                                        bx = gx + fontWidth - fontWidth / 2,
                                        by = gy + 100 - (int) (100 * (coil));
                                graphics.drawLine(ax, ay, bx, by);
                                if (coil >= predE && coil >= predH) {
                                    graphics.drawLine(ax, ay - 1, bx, by - 1);
                                    graphics.drawLine(ax, ay + 1, bx, by + 1);
                                }
                                if (k == min - 1) {
                                    graphics.drawLine(bx, by, bx + fontWidth / 2, by);
                                    if (coil >= predE && coil >= predH) {
                                        graphics.drawLine(bx, by - 1, bx + fontWidth / 2, by - 1);
                                        graphics.drawLine(bx, by + 1, bx + fontWidth / 2, by + 1);
                                    }
                                }
                                graphics.setColor(Color.green);
                                ay = gy + 100 - (int) (100 * (prevE + predE) / 2);
                                by = gy + 100 - (int) (100 * (predE));
                                graphics.drawLine(ax, ay, bx, by);
                                if (predE >= coil && predE >= predH) {
                                    graphics.drawLine(ax, ay - 1, bx, by - 1);
                                    graphics.drawLine(ax, ay + 1, bx, by + 1);
                                }
                                if (k == min - 1) {
                                    graphics.drawLine(bx, by, bx + fontWidth / 2, by);
                                    if (predE >= coil && predE >= predH) {
                                        graphics.drawLine(bx, by - 1, bx + fontWidth / 2, by - 1);
                                        graphics.drawLine(bx, by + 1, bx + fontWidth / 2, by + 1);
                                    }
                                }
                                graphics.setColor(Color.red);
                                ay = gy + 100 - (int) (100 * (prevH + predH) / 2);
                                by = gy + 100 - (int) (100 * (predH));
                                graphics.drawLine(ax, ay, bx, by);
                                if (predH >= predE && predH >= coil) {
                                    graphics.drawLine(ax, ay - 1, bx, by - 1);
                                    graphics.drawLine(ax, ay + 1, bx, by + 1);
                                }
                                if (k == min - 1) {
                                    graphics.drawLine(bx, by, bx + fontWidth / 2, by);
                                    if (predH >= predE && predH >= coil) {
                                        graphics.drawLine(bx, by - 1, bx + fontWidth / 2, by - 1);
                                        graphics.drawLine(bx, by + 1, bx + fontWidth / 2, by + 1);
                                    }
                                }
                                // gx moves one column right for each residue, and the current
                                // values become the previous ones for the next column.
                                gx += fontWidth;
                                prevH = predH;
                                prevE = predE;
                                prevCoil = coil;
                            }
                        } else if (gy + 101 > bottom)
                            return gy;
                        // The next baseline is one lineHeight below the graph's 101-pixel box.
                        y = gy + fontHeight + 101 + 2;
                        graphics.setColor(Color.black);
                    }
                }
                // Blocks inside a profile are separated by one blank line, which is skipped after
                // the last block; two more blank lines follow each profile.
                start += wrapPos;
                if (start < profile.residues())
                    y += lineHeight;
            }
            y += 2 * lineHeight;
        }
        // Zero means every row down to the end of the last profile fit within bottom.
        return 0;
    }


    /**
     * Calculate the dimensions of the viewing area.
     */
    public void reRender() {
        // With nothing to show, the view is a 10 by 10 placeholder.
        if (p == null || p.n() == 0) {
            maxX = 10;
            maxY = 10;
        } else {
            int lineHeight = fontHeight + 2;
            maxY = 0;
            for (int profIndex = 0; profIndex < p.n(); profIndex++) {
                // rows is the block count, rounded up: 120 residues at wrapPos 50 give 3 blocks,
                // and one block is used when not wrapping.
                int rows = 1;
                Profile profile = (Profile) p.p(profIndex);
                if (wrapLines) {
                    rows = profile.residues() / wrapPos;
                    if (profile.residues() % wrapPos != 0)
                        rows++;
                }
                int rowCount;
                // This is a line-count estimate. An alignment has one heading, then per block a
                // ruler, the sequences and a spacer; a single protein has three lines per block.
                if (showProfile && profile.sequences() > 0)
                    rowCount = 1 + rows * (profile.sequences() + 2);
                else
                    rowCount = 3 * rows;
                if (showCorrect && profile.getProperty(4))
                    rowCount += rows;
                if (showPrediction && profile.getProperty(8)) {
                    rowCount += rows;
                    // Each graph adds its pixel height directly for every block. With 3 blocks, 3
                    // sequences, both structure rows and the graph, rowCount is 1 + 15 + 3 + 3 + 1
                    // = 23 lines, plus 3 * (103 + fontHeight) pixels.
                    if (graphPrediction)
                        maxY += rows * (101 + fontHeight + 2);
                }
                rowCount = rowCount + 1;
                maxY += rowCount * lineHeight;
            }

            /* Width of the name column, capped at MAX_NAME_PRINTED.
             */
            int maxNameLength = this.maxNameLength;
            if (showProfile && maxSeqNameLength > maxNameLength)
                maxNameLength = maxSeqNameLength;
            if (maxNameLength > MAX_NAME_PRINTED)
                maxNameLength = MAX_NAME_PRINTED;
            if (maxNameLength < 4 && graphPrediction)
                maxNameLength = 4;


            // Width is the name column, one wrapped line of residues (or the longest profile) and
            // a two-character gap, plus 20 pixels of padding and room for the legend.
            if (wrapLines)
                maxX = 20 + (maxNameLength + Math.min(wrapPos, maxLength) + 2) * fontWidth;
            else
                maxX = 20 + (maxNameLength + maxLength + 2) * fontWidth;

            if (graphPrediction)
                maxX += fontWidth * 6 + 10 + 10;
        }
        // Row positions may change with the new layout, so old click rectangles are dropped; the
        // next paint records them again.
        clickedArea.clear();
        parent.repaint();
    }


    /**
     * Metrics come from parent, so parent must be set first. fontWidth is the width of 'X', which
     * lines up columns only for a monospaced face such as the Courier the constructor uses. After
     * a font change, reRender and calcWrapPos have to run again because their sizes depend on
     * these metrics.
     */
    public void setFont(String name, int size) {
        f = new Font(name, Font.PLAIN, size);
        fBold = new Font(name, Font.BOLD, size);
        FontMetrics fontMetrics = parent.getFontMetrics(f);
        fontWidth = fontMetrics.charWidth('X');
        fontHeight = fontMetrics.getHeight();
        boxHeight = fontHeight - fontMetrics.getLeading() + 1;
        boxOffset = fontMetrics.getLeading() + 1;
    }


    /**
     * Screen areas of the drawn sequence rows, each stored as
     * {x1, y1, x2, y2, protein index, sequence index}.
     */
    public class ClickedArea {
        /**
         * Holds int[6] entries in the order documented above, appended by paintArea and emptied by
         * clear.
         */
        Vector areas = new Vector();

        public void add(int[] area) {
            areas.addElement(area);
        }

        public void clear() {
            areas.removeAllElements();
        }

        /**
         * @return rectangle corresponding to click, if exists.
         * or null otherwise
         */
        public int[] clickedOn(int x, int y) {
            // The returned array is the stored entry itself, and its last two slots give the
            // protein and sequence that were clicked.
            for (int idx = 0; idx < areas.size(); idx++) {
                int[] area = (int[]) areas.elementAt(idx);
                if (area[0] <= x && area[1] <= y &&
                        area[2] >= x && area[3] >= y)
                    return area;
            }
            return null;
        }

        /**
         * Number of rectangles recorded since the last clear.
         */
        public int n() {
            return areas.size();
        }
    }


}
