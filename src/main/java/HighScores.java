/*
 * Keeps the three best scores and their five-letter names for each of five modes, saves them to
 * the "dicehs" record and runs two screens over them. loadScores must run first, because it loads
 * the alphabet and the empty and default names that the rest relies on. After hide(), the next
 * update() puts Progress.score into the current mode's table and builds the display rows. From
 * then on it consumes the pendingKeys bits set by handleKey and handlePointer to edit the name,
 * save, and return an exit code. paintScores draws that state, including, when hints exist, rows
 * of CubeStats.label that slide in and out on a timer. updateTable and paintTable run the
 * read-only table of modes 1 and 0.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class HighScores {
    private static Font2 bodyFont;
    private static String[] letters;
    private static String[] headers;
    /**
     * Index of the detail row sliding out to the left, or -1 when none is.
     */
    private static int highlightedRow;
    private static Font2 smallFont;
    private static String currentName;
    private static AnimSprite[] sprites;
    /**
     * Width of the row sliding out; the next field is the width of the row sliding in. Both drive
     * the slide distances in paintScores.
     */
    private static int previousRowWidth;
    private static int rowWidth;
    // Bit set of pending inputs: 1 confirm, 2 back, 4 up, 8 down, 16 left, 32 right
    private static int pendingKeys;
    /**
     * Set to 2000 at setup; the up key acts only once it exceeds 2000, so up is ignored on the
     * first frame. It also sets the phase of the edit-row pulse.
     */
    private static int elapsedTime;
    private static String[] messageLines;
    /**
     * Milliseconds into the current slide-and-show cycle of the detail rows.
     */
    private static int scrollTime;
    private static String[] hintLines;
    /**
     * Length of the current cycle: 350 ms of sliding plus 1000 ms per wrapped piece.
     */
    private static int scrollInterval;
    private static String defaultName;
    /**
     * Indexed [mode][rank], with rank 0 the best; names uses the same layout.
     */
    private static int[][] scores;
    /**
     * Set once confirm ends editing; while set, commands are re-registered every frame.
     */
    private static boolean pendingClose;
    public static boolean registered;
    /**
     * True means the next update or updateTable rebuilds its screen from the current data.
     */
    private static boolean hidden;
    private static String statusText;
    private static String emptyName;
    private static boolean editing;
    /**
     * Letter position being edited, 0 to 4.
     */
    private static int selectedColumn;
    private static Font2 monoFont;
    private static String alphabet;
    /**
     * For each of the five name positions, an index into alphabet.
     */
    private static int[] letterIndices;
    /**
     * Counts down from 300 after a letter change and drives the cursor animation frame.
     */
    private static int flashTimer;
    /**
     * Blocks repeats of a held direction: 300 ms after a letter change, 900 ms after a column
     * move.
     */
    private static int holdTimer;
    /**
     * Rank where the new score was placed, or -1 when it did not place.
     */
    private static int selectedRow;
    /**
     * Last direction a pointer touch produced, replayed as a release when the touch ends.
     */
    private static int lastKey;
    /**
     * Indexed [table][rank][column]; table 0 holds mode 1 and table 1 holds mode 0.
     */
    private static String[][][] tableRows;
    private static String[][] names;
    /**
     * Indexed [rank][column]: rank label, name, score text.
     */
    private static String[][] scoreRows;
    private static Font2 displayFont;
    /**
     * Default scores for mode 0; the next array is for mode 1, and the other modes start at zero.
     */
    private static final int[] lowScoreDefaults = {20000, 10000, 5000};
    private static final int[] highScoreDefaults = {40000, 20000, 5000};
    private static int scrollIndex;
    /**
     * Indexed [line][piece], with up to four wrapped pieces per line and null where a line has
     * fewer.
     */
    private static String[][] rowDetails;

    /**
     * Modes 2 to 4 keep the zero scores of the fresh array. Every name takes emptyName, so
     * loadStrings must already have run.
     */
    public static void resetScores() {
        scores = new int[5][3];
        names = new String[5][3];
        for (int mode = 0; mode < 5; mode++) {
            for (int i = 0; i < 3; i++) {
                if (mode == 0) {
                    scores[mode][i] = lowScoreDefaults[i];
                } else if (mode == 1) {
                    scores[mode][i] = highScoreDefaults[i];
                }
                names[mode][i] = emptyName;
            }
        }
        currentName = defaultName;
    }

    /**
     * Writes each mode's three (int score, UTF name) pairs in rank order, then the current name.
     * This order must match loadScores exactly. Nothing is written while the load menu is in state
     * 4 or saving is disabled, and write errors are dropped.
     */
    public static void saveScores() {
        if (Platform.loadMenu().getState() == 4) {
            return;
        }
        if (FontHolder.saveDisabled) {
            return;
        }
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buf);
            for (int mode = 0; mode < 5; mode++) {
                for (int i = 0; i < 3; i++) {
                    out.writeInt(scores[mode][i]);
                    out.writeUTF(names[mode][i]);
                }
            }
            out.writeUTF(currentName);
            out.close();
            Platform.writeRecord("dicehs", buf.toByteArray(), 0);
        } catch (IOException e) {
        }
    }

    public static boolean loadScores() {
        // resetScores assigns emptyName and defaultName, so the strings load first.
        loadStrings();
        resetScores();
        // A missing record leaves the defaults and returns false. A short or damaged record stops
        // at the first failed read, so the entries already read stay loaded, the rest keep their
        // defaults, and false is returned.
        byte[] bytes = Platform.readRecord("dicehs");
        if (bytes != null) {
            try {
                ByteArrayInputStream buf = new ByteArrayInputStream(bytes);
                DataInputStream in = new DataInputStream(buf);
                for (int mode = 0; mode < 5; mode++) {
                    for (int i = 0; i < 3; i++) {
                        scores[mode][i] = in.readInt();
                        names[mode][i] = in.readUTF();
                    }
                }
                currentName = in.readUTF();
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    public static void loadStrings() {
        emptyName = Platform.getString(77);
        defaultName = Platform.getString(78);
        currentName = defaultName;
        alphabet = Platform.getString(79);
    }

    /**
     * Rebuilds the name from the five indices, each of which must be below alphabet.length(). It
     * writes the result both to names and to scoreRows, so the saved data and the drawn row both
     * follow each edit. Needs selectedRow >= 0 and scoreRows already built.
     */
    private static void updateEditedName() {
        letters = new String[5];
        currentName = "";
        for (int i = 0; i < 5; i++) {
            letters[i] = alphabet.substring(letterIndices[i], letterIndices[i] + 1);
            currentName += letters[i];
        }
        names[Flags.mode][selectedRow] = currentName;
        scoreRows[selectedRow][1] = currentName;
    }

    /**
     * Layout from the top: the message lines from h/64, the banner sprite 6 with the status text
     * 14 px above its centre, the score table, then the hint lines and a strip of sprite 0 tiles
     * carrying the sliding detail row.
     */
    public static void paintScores(Graphics g) {
        if (hidden) {
            return;
        }
        int w = Platform.getWidth();
        int h = Platform.getHeight();
        GameScreen.paintBackdrop(g);
        int y = h >> 6;
        for (int i = 0; i < messageLines.length; i++) {
            bodyFont.drawString(g, messageLines[i], w / 2, y, 17);
            y += bodyFont.getHeight() + 1;
        }
        int y2 = y + (bodyFont.getHeight() / 2);
        int y3 = y2 + (sprites[6].getHeight() / 2);
        sprites[6].paint(g, Platform.getWidth() / 2, y3);
        displayFont.drawString(g, statusText, Platform.getWidth() / 2, y3 - 14, 17);
        int bottom = paintRows(g, y3 + sprites[6].getHeight(), scoreRows, editing);
        if (hintLines != null) {
            int y4 = bottom;
            for (int line = 0; line < hintLines.length; line++) {
                bodyFont.drawString(g, hintLines[line], w / 2, y4, 17);
                y4 += bodyFont.getHeight() + 1;
            }
            int y5 = y4;
            int ww = Platform.getWidth();
            int continueY = y5 + (sprites[0].getHeight() / 2);
            int cw = sprites[0].getWidth();
            for (int tile = 0; tile < ww; tile++) {
                sprites[0].paint(g, tile * cw, continueY);
            }
            // Slide the previous entry out to the left and the current one in from the right
            if (scrollTime < 350) {
                // progress grows with scrollTime over the 350 ms slide. The old row moves left
                // from the centre by up to half the screen plus half its width. With w 240 and
                // width 100, it reaches x -50, which puts its right edge at 0.
                int progress = Fixed.ratio(scrollTime, 350);
                if (highlightedRow != -1) {
                    int half = w / 2;
                    int off = Fixed.multiply(progress, half + (previousRowWidth / 2) << 12) >> 12;
                    paintSlidingRow(g, highlightedRow, 0, half - off, continueY);
                }
                int center = w / 2;
                // The incoming row starts just past the right edge, at ww + rowWidth/2, and moves
                // left by up to w/2 + rowWidth/2. With w 240 and width 80, it goes from 280 to
                // 120, the centre.
                int slide = Fixed.multiply(progress, center + (rowWidth / 2) << 12) >> 12;
                paintSlidingRow(g, scrollIndex, 0, (ww + (rowWidth / 2)) - slide, continueY);
                return;
            }
            // After the slide, each wrapped piece shows for 1000 ms. For example, scrollTime 1850
            // shows piece 1. scrollInterval keeps this index below the row's piece count.
            int line = (scrollTime - 350) / 1000;
            paintSlidingRow(g, scrollIndex, line, w / 2, continueY);
        }
    }

    /**
     * Centres table sprite 5 below y and writes three rows starting 1.5 row heights above its
     * centre, so the rows straddle it. Columns sit at 10%, 20% and 70% of the table width. Returns
     * a y two thirds of the sprite height below its centre for whatever is drawn next.
     */
    private static int paintRows(Graphics g, int y, String[][] rows, boolean useCursor) {
        int rowHeight = 0 + smallFont.getHeight();
        int w = Platform.getWidth();
        int x = w / 2;
        int y2 = y + (sprites[5].getHeight() / 2);
        sprites[5].paint(g, x, y2);
        int x2 = x - (sprites[5].getWidth() / 2);
        int y3 = y2 - ((3 * rowHeight) / 2);
        int tw = sprites[5].getWidth();
        for (int i = 0; i < 3; i++) {
            if (useCursor && selectedRow == i) {
                // Pulsing highlight behind the row being edited
                int c = 256 - ((Math.abs(elapsedTime % 600) << 8) / 600);
                // c falls from 256 toward 1 over each 600 ms of elapsedTime and is placed in the
                // top byte above white; for example, at 300 ms c is 128.
                int tc = (c << 24) | 16777215;
                int fillWidth = tw - 24;
                g.setColor(tc);
                g.fillRect(x2 + 12, y3, fillWidth, smallFont.getHeight());
                smallFont.drawString(g, rows[i][0], x2 + (tw / 10), y3, 20);
                smallFont.drawString(g, rows[i][2], x2 + ((tw * 7) / 10), y3, 20);
                // x of the centre of the selected cell, with each cell as wide as sprite 4.
                int cursorX = 0;
                for (int col = 0; col < selectedColumn; col++) {
                    cursorX += sprites[4].getWidth();
                }
                cursorX += sprites[4].getWidth() / 2;
                // A negative flashTimer clamps to 0. The frame is proportional to the time left,
                // so after a letter change the cursor runs from its last frame (getRange) down to
                // 0 over 300 ms; at 150 ms left it is halfway.
                int amount = Fixed.ratio(Math.max(0, flashTimer), 300);
                int frame = Fixed.multiply(amount, sprites[4].getRange() << 12) >> 12;
                sprites[4].setFrame(frame);
                sprites[4].paint(g, x2 + ((tw << 1) / 10) + cursorX, y3 + ((5 * rowHeight) / 9));
                int letterX = 0;
                // Each letter is centred within its sprite-4-wide cell by its own character width.
                for (int col = 0; col < 5; col++) {
                    char ch = letters[col].charAt(0);
                    int offset = (sprites[4].getWidth() / 2) - (smallFont.charWidth(ch) / 2);
                    smallFont.drawString(g, letters[col], x2 + ((tw << 1) / 10) + letterX + offset, y3, 20);
                    letterX += sprites[4].getWidth();
                }
            } else {
                smallFont.drawString(g, rows[i][0], x2 + (tw / 10), y3, 20);
                smallFont.drawString(g, rows[i][1], x2 + ((tw << 1) / 10), y3, 20);
                smallFont.drawString(g, rows[i][2], x2 + ((tw * 7) / 10), y3, 20);
            }
            y3 += rowHeight + 0;
        }
        return y2 + ((2 * sprites[5].getHeight()) / 3);
    }

    /**
     * The widest of up to four pieces sets the frame width: left cap sprite 1, then sprite 3 tiled
     * under a clip so the last tile cannot spill past the frame, then right cap sprite 2. The clip
     * is then reset to the full screen. The chosen piece is centred on x, 14 px above y.
     */
    private static void paintSlidingRow(Graphics g, int index, int scroll, int x, int y) {
        int maxWidth = 0;
        int w = Platform.getWidth();
        for (int i = 0; i < 4; i++) {
            if (rowDetails[index][i] != null) {
                maxWidth = Math.max(maxWidth, monoFont.stringWidth(rowDetails[index][i]));
            }
        }
        int x2 = x - (((sprites[1].getWidth() + maxWidth) + sprites[2].getWidth()) / 2);
        int y2 = y;
        sprites[1].paint(g, x2, y2);
        int x3 = x2 + sprites[1].getWidth();
        g.setClip(x3, 0, maxWidth, Platform.getHeight());
        int offset = 0;
        while (offset < maxWidth) {
            sprites[3].paint(g, x3 + offset, y2);
            offset += sprites[3].getWidth();
        }
        int x4 = x3 + maxWidth;
        g.setClip(0, 0, w, Platform.getHeight());
        sprites[2].paint(g, x4, y2);
        monoFont.drawString(g, rowDetails[index][scroll], x - (monoFont.stringWidth(rowDetails[index][scroll]) / 2), y - 14, 20);
    }

    /**
     * Measured from the first piece only, which is what the slide distances in paintScores use.
     */
    private static int rowWidth(int index) {
        return sprites[1].getWidth() + monoFont.stringWidth(rowDetails[index][0]) + sprites[2].getWidth();
    }

    public static int update(int elapsed) {
        if (hidden) {
            int w = Platform.getWidth();
            if (smallFont == null) {
                displayFont = FontHolder.largeFont;
                bodyFont = FontHolder.largeFont;
                smallFont = FontHolder.plainFont;
                monoFont = FontHolder.plainFont;
            }
            boolean newTopScore = false;
            int mode = Flags.mode;
            selectedRow = -1;
            int i = 0;
            // Insert the score into the first slot it beats, shifting lower entries down
            while (true) {
                if (i >= 3) {
                    break;
                }
                if (Progress.score <= scores[mode][i]) {
                    i++;
                    continue;
                }
                // Shifts ranks j down to j+1 from rank 1 back to i, dropping rank 2. For i = 0:
                // rank 1 moves to 2, then 0 moves to 1. For i = 2 the loop does not run and rank 2
                // is overwritten.
                for (int j = 1; j >= i; j--) {
                    names[mode][j + 1] = names[mode][j];
                    scores[mode][j + 1] = scores[mode][j];
                }
                String[] bucket = names[mode];
                int insertAt = i;
                letterIndices = new int[5];
                // Seeds the editor from currentName. Positions past its end, and letters not found
                // in alphabet, start at alphabet.length() - 2. If a letter appears more than once
                // in alphabet, the last match wins.
                for (int pos = 0; pos < 5; pos++) {
                    letterIndices[pos] = alphabet.length() - 2;
                    if (currentName.length() > pos) {
                        String tmpl = currentName.substring(pos, pos + 1);
                        for (int k = 0; k < alphabet.length(); k++) {
                            if (tmpl.equals(alphabet.substring(k, k + 1))) {
                                letterIndices[pos] = k;
                            }
                        }
                    }
                }
                bucket[insertAt] = currentName;
                scores[mode][i] = Progress.score;
                selectedRow = i;
                newTopScore = true;
                break;
            }
            if (newTopScore) {
                editing = true;
                messageLines = MenuForm.wrap(Platform.getString(74), bodyFont, w - 4);
            } else {
                editing = false;
                messageLines = MenuForm.wrap(Platform.getString(73), bodyFont, w - 4);
            }
            statusText = Platform.format(Platform.getString(76), new String[]{Progress.score + ""});
            scoreRows = new String[3][3];
            for (int row = 0; row < 3; row++) {
                scoreRows[row][0] = (row + 1) + ".";
                scoreRows[row][1] = names[Flags.mode][row];
                scoreRows[row][2] = scores[Flags.mode][row] + "";
            }
            // Turns the inserted name into exactly five alphabet letters, replacing what was just
            // stored.
            if (selectedRow >= 0) {
                updateEditedName();
            }
            // Each line of CubeStats.label, wrapped without a width limit, is wrapped again to the
            // screen, and at most four pieces are kept. scrollInterval 0 makes the first update
            // start a cycle at once: row 0 slides out while row 1 (or row 0 again when only one
            // exists) slides in.
            if (FontHolder.hasHints()) {
                hintLines = MenuForm.wrap(Platform.getString(75), FontHolder.largeFont, w - 4);
                String[] lines = MenuForm.wrap(CubeStats.label, FontHolder.mediumFont, Integer.MAX_VALUE);
                rowDetails = new String[lines.length][4];
                for (int line = 0; line < lines.length; line++) {
                    String[] rows = MenuForm.wrap(lines[line], FontHolder.mediumFont, Platform.getWidth() - 4);
                    for (int s = 0; s < rows.length && s < 4; s++) {
                        rowDetails[line][s] = rows[s];
                    }
                }
                highlightedRow = -1;
                scrollIndex = 0;
                rowWidth = rowWidth(0);
                scrollInterval = 0;
            } else {
                hintLines = null;
                rowDetails = null;
            }
            elapsedTime = 2000;
            pendingKeys = 0;
            holdTimer = 0;
            hidden = false;
            setupCommands();
        }
        // pendingClose switches the command set to the non-editing pair after confirm ends
        // editing.
        if (pendingClose) {
            setupCommands();
        }
        flashTimer -= elapsed;
        // Confirm while editing saves a placed score and ends editing, without leaving. Confirm
        // when not editing returns 25.
        if ((pendingKeys & 1) != 0) {
            pendingKeys = 0;
            if (!editing) {
                return 25;
            }
            if (selectedRow >= 0) {
                saveScores();
            }
            editing = false;
            pendingClose = true;
        }
        // Back saves a placed score, even after confirm already saved it, and returns 26 whether
        // or not editing. -1 at the end means stay on this screen.
        if ((pendingKeys & 2) != 0) {
            pendingKeys = 0;
            if (selectedRow >= 0) {
                saveScores();
            }
            return 26;
        }
        if (holdTimer > 0 && editing) {
            holdTimer -= elapsed;
        }
        // Only one action per hold period. handleKey clears holdTimer on each press, so a press
        // acts at once, and a held key repeats every 300 or 900 ms until its release clears the
        // bit. Up steps the letter back with wraparound (with 27 letters, 0 becomes 26), down
        // steps it forward, and left and right wrap through the five columns (column 0 left gives
        // 4).
        if (selectedRow >= 0 && holdTimer <= 0 && editing) {
            if ((pendingKeys & 4) != 0 && elapsedTime > 2000) {
                int[] indices = letterIndices;
                int column = selectedColumn;
                indices[column] = (indices[column] + alphabet.length()) - 1;
                indices[column] = indices[column] % alphabet.length();
                holdTimer = 300;
                updateEditedName();
                flashTimer = 300;
            } else if ((pendingKeys & 8) != 0) {
                int[] indices = letterIndices;
                int column = selectedColumn;
                indices[column] = indices[column] + 1;
                indices[column] = indices[column] % alphabet.length();
                holdTimer = 300;
                updateEditedName();
                flashTimer = 300;
            } else if ((pendingKeys & 16) != 0) {
                selectedColumn = (selectedColumn + 5) - 1;
                selectedColumn %= 5;
                holdTimer = 900;
            } else if ((pendingKeys & 32) != 0) {
                selectedColumn++;
                selectedColumn %= 5;
                holdTimer = 900;
            }
        }
        elapsedTime += elapsed;
        // When a cycle ends, the shown row becomes the one sliding out and the next index wraps to
        // 0 past the end. The new cycle's length counts its non-null pieces; for example, 2 pieces
        // give 2350 ms.
        if (rowDetails != null) {
            scrollTime += elapsed;
            if (scrollTime >= scrollInterval) {
                scrollTime = 0;
                int previousIndex = scrollIndex;
                scrollIndex = previousIndex + 1;
                highlightedRow = previousIndex;
                previousRowWidth = rowWidth;
                if (scrollIndex >= rowDetails.length) {
                    scrollIndex = 0;
                }
                rowWidth = rowWidth(scrollIndex);
                int lineCount = 0;
                for (int line = 0; line < 4; line++) {
                    if (rowDetails[scrollIndex][line] != null) {
                        lineCount++;
                    }
                }
                scrollInterval = 350 + (lineCount * 1000);
            }
        }
        return -1;
    }

    /**
     * The next update or updateTable rebuilds its screen instead of continuing the old state.
     */
    public static void hide() {
        hidden = true;
    }

    /**
     * The three commands are bound only once. Then the current set is cleared and rebuilt. While
     * editing, only 782 is shown, which handleKey treats as confirm. Otherwise 780 (back) and 781
     * (confirm) are shown.
     */
    private static void setupCommands() {
        if (!registered) {
            Platform.bindKey(780, 6, 2);
            Platform.bindKey(781, 7, 0);
            Platform.bindKey(782, 2, 0);
            registered = true;
        }
        Platform.clearRecords();
        if (editing) {
            Platform.setMode(782, 0);
            return;
        }
        Platform.setMode(780, 0);
        Platform.setMode(781, 0);
    }

    /**
     * Type 3 command events OR in back (780 or 5) or confirm (781 or 782). Type 0 presses replace
     * pendingKeys with a single bit, so one direction is held at a time. Type 1 releases clear
     * only their own bit, since -5, -17, -33 and -9 are the complements of 4, 16, 32 and 8.
     */
    public static void handleKey(int key, int type) {
        if (type == 3) {
            if (key == 780 || key == 5) {
                pendingKeys |= 2;
            }
            if (key == 781 || key == 782) {
                pendingKeys |= 1;
            }
        }
        if (type == 0) {
            switch (Platform.mapKey(key)) {
                case 50:
                    pendingKeys = 4;
                    holdTimer = 0;
                    break;
                case 52:
                    pendingKeys = 16;
                    holdTimer = 0;
                    break;
                case 53:
                    pendingKeys = 1;
                    break;
                case 54:
                    pendingKeys = 32;
                    holdTimer = 0;
                    break;
                case 56:
                    pendingKeys = 8;
                    holdTimer = 0;
                    break;
            }
            // The raw key code is tested here, not its mapped value.
            if (key == 49) {
                CubeStats.printStats();
                return;
            }
            return;
        }
        if (type == 1) {
            switch (Platform.mapKey(key)) {
                case 50:
                    pendingKeys &= -5;
                    return;
                case 52:
                    pendingKeys &= -17;
                    return;
                case 54:
                    pendingKeys &= -33;
                    return;
                case 56:
                    pendingKeys &= -9;
                    return;
                default:
                    return;
            }
        }
    }

    public static void handlePointer(int x, int y, int action) {
        // Only while editing. Action 2 is ignored, and action 1 replays lastKey as a release so
        // that a held direction stops repeating.
        if (action != 2 && editing) {
            if (action == 1) {
                if (lastKey != 0) {
                    handleKey(lastKey, 1);
                    return;
                }
                return;
            }
            int w = Platform.getWidth();
            int x3 = (w / 2) - (sprites[5].getWidth() / 2);
            int y2 = Platform.getHeight() >> 6;
            // Same layout as paintScores, down to the centre of the score table
            int y4 = y2 + (messageLines.length * (bodyFont.getHeight() + 1)) + (bodyFont.getHeight() / 2) + ((3 * sprites[6].getHeight()) / 2) + (sprites[5].getHeight() / 2);
            int y5 = y4 - ((3 * (0 + smallFont.getHeight())) / 2);
            int tw = sprites[5].getWidth();
            int tr = 0 + smallFont.getHeight();
            int ty = y5 + (tr * selectedRow);
            int cellWidth = sprites[4].getWidth();
            int cx = x3 + ((tw << 1) / 10) + (selectedColumn * cellWidth) + (cellWidth / 2);
            int cy = ty + (smallFont.getHeight() / 2);
            int dx = cx - x;
            int dy = cy - y;
            int d = (dx * dx) + (dy * dy);
            // Acts only on touches within a squared distance of 18000 of the selected cell's
            // centre, about 134 px. A touch within 0.7 of a cell width of the centre horizontally
            // picks down (below the centre) or up. Any other touch picks the direction whose far
            // anchor is nearest.
            if (d < 18000) {
                int key = 0;
                int maxd = Integer.MAX_VALUE;
                if (cx - ((cellWidth * 7) / 10) < x && x <= cx + ((cellWidth * 7) / 10)) {
                    if (cy < y) {
                        key = 56;
                    } else {
                        key = 50;
                    }
                } else {
                    // Pick the direction whose far anchor point lies nearest to the touch
                    for (int i = 0; i < 4; i++) {
                        // Anchors lie 18000 px out, so the larger offset wins. For example, a
                        // touch 60 px left and 10 px below the centre is nearest the left anchor.
                        int hx = cx;
                        int hy = cy;
                        int hk = 0;
                        if (i == 0) {
                            hx -= 18000;
                            hk = 52;
                        } else if (i == 1) {
                            hx += 18000;
                            hk = 54;
                        } else if (i == 2) {
                            hy -= 18000;
                            hk = 50;
                        } else if (i == 3) {
                            hy += 18000;
                            hk = 56;
                        }
                        int offsetX = hx - x;
                        int distX = offsetX * offsetX;
                        int offsetY = hy - y;
                        int distY = offsetY * offsetY;
                        if (distX + distY < maxd) {
                            maxd = distX + distY;
                            key = hk;
                        }
                    }
                }
                // Kept so that the matching release can clear this direction.
                lastKey = key;
                handleKey(key, 0);
            }
        }
    }

    /**
     * Loads the seven sprites only once. Drawing code uses array positions: 0 strip tile, 1 and 2
     * frame caps, 3 frame middle, 4 letter cell, 5 table, 6 banner.
     */
    public static void loadSprites() {
        if (sprites != null) {
            return;
        }
        int[] types = {131141, 131143, 131145, 131144, 131139, 131140, 131142};
        sprites = SpriteLoader.loadSprites(types, false);
    }

    /**
     * The backdrop is drawn even while hidden. Below it come the title, a one-pixel rule, then
     * each table under its own heading.
     */
    public static void paintTable(Graphics g) {
        int w = Platform.getWidth();
        GameScreen.paintBackdrop(g);
        if (hidden) {
            return;
        }
        FontHolder.largeFont.drawString(g, headers[0], w / 2, 0, 17);
        int top = 0 + FontHolder.largeFont.getHeight();
        g.setColor(3355443);
        g.fillRect(0, top, w, 1);
        top += 2;
        FontHolder.mediumFont.drawString(g, headers[1], w / 2, top, 17);
        int y = top + FontHolder.mediumFont.getHeight();
        paintRows(g, y, tableRows[0], false);
        int y2 = y + sprites[5].getHeight();
        FontHolder.mediumFont.drawString(g, headers[2], w / 2, y2, 17);
        paintRows(g, y2 + FontHolder.mediumFont.getHeight(), tableRows[1], false);
    }

    /**
     * The table screen lists mode 1 in its first table and mode 0 in its second. Only back (return
     * 28) leaves it.
     */
    public static int updateTable(int elapsed) {
        // Rows are rebuilt from the current scores on each entry, so they show any name saved on
        // the score screen.
        if (hidden) {
            headers = new String[3];
            headers[0] = Platform.getString(80);
            headers[1] = Platform.getString(82);
            headers[2] = Platform.getString(81);
            tableRows = new String[2][3][3];
            for (int i = 0; i < 3; i++) {
                tableRows[0][i][0] = (i + 1) + ".";
                tableRows[0][i][1] = names[1][i];
                tableRows[0][i][2] = scores[1][i] + "";
                tableRows[1][i][0] = (i + 1) + ".";
                tableRows[1][i][1] = names[0][i];
                tableRows[1][i][2] = scores[0][i] + "";
            }
            if (smallFont == null) {
                displayFont = FontHolder.largeFont;
                bodyFont = FontHolder.largeFont;
                smallFont = FontHolder.plainFont;
                monoFont = FontHolder.plainFont;
            }
            hidden = false;
            pendingKeys = 0;
            Platform.clearRecords();
            // Offers only command 5, which handleKey turns into the back bit.
            Platform.setMode(5, 0);
        }
        if ((pendingKeys & 2) != 0) {
            pendingKeys = 0;
            return 28;
        }
        elapsedTime += elapsed;
        return -1;
    }
}
