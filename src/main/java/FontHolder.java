import javax.microedition.lcdui.Graphics;

/**
 * The fonts, the round (state 27), the menu background layers and the round's achievement
 * progress. The round: a board of cubes in colours; fire or a tap clears a group of two or more
 * touching cubes of one colour, the cubes above fall and empty columns close; a group of n
 * cubes scores 10 n n; the round ends when no group is left.
 */
public final class FontHolder {
	// The soft-key command that pauses the round, and its label string.
	static final int PAUSE = 10;
	// Columns, rows and colours of the board in modes 0, 1 and 2.
	private static final int[][] MODES = { { 8, 10, 4 }, { 10, 12, 6 }, { 6, 8, 3 } };
	// The stats row and the threshold of each achievement, as its description names it.
	private static final int[] ROWS = { 15, 15, 15, 15, 16, 16, 16, 16, 9, 9, 9, 10, 10, 10, 11, 11, 11, 12, 12, 12, 9, 18, 19, 20, 17, 17,
			17, 17, 0, 0, 0, 1, 1, 1, 2, 2, 2, 4, 4, 4, 3, 3, 3, 5, 5, 5, 14, 14, 13, 13, 21, 21, 21, 22, 23, 24 };
	/**
	 * Paired index by index with ROWS. refresh() reads entries 0 to 55 of both arrays.
	 */
	private static final int[] THRESHOLDS = { 5000, 10000, 25000, 50000, 10000, 25000, 40000, 80000, 30, 120, 500, 5, 25, 100, 5, 25, 100,
			5, 25, 100, 3, 1, 1, 1, 50, 100, 200, 400, 100, 1000, 10000, 100, 1000, 10000, 100, 1000, 10000, 100, 1000, 10000, 100, 1000,
			10000, 100, 1000, 10000, 500000, 2000000, 500000, 2000000, 500, 2000, 5000, 3, 5, 9 };
	// The time the finished board stays before the round ends, in milliseconds.
	private static final int END_MS = 1000;
	public static Font2 smallFont;
	public static Font2 plainFont;
	public static Font2 mediumFont;
	public static Font2 bodyFont;
	public static Font2 menuFont;
	public static Font2 largeFont;
	public static Font2 titleFont;
	public static Font2 labelFont;
	public static boolean saveDisabled;
	public static boolean acceptsKeys;
	private static boolean loading;
	// The board by column and row, row 0 at the bottom; -1 is empty.
	static int[][] board;
	private static int cursorX;
	private static int cursorY;
	private static int groups;
	private static int biggest;
	private static int endTimer;
	private static boolean over;
	private static int prompt;
	private static boolean paused;

	/** The small, medium and large fonts and the highlight font. */
	public static void init(Font2 small, Font2 medium, Font2 large, Font2 highlight) {
		smallFont = small;
		plainFont = small;
		mediumFont = medium;
		bodyFont = medium;
		menuFont = medium;
		largeFont = large;
		titleFont = large;
		labelFont = highlight;
	}

	public static void setLoading(boolean on) {
		loading = on;
	}

	public static boolean isLoaded() {
		return !loading;
	}

	/** The secret sequence: rounds are played but their results are not saved. */
	public static void setCodeEntered() {
		saveDisabled = true;
	}

	/** A new round of the mode in Flags.mode on a random board. */
	public static void reset() {
		int[] mode = MODES[Flags.mode];
		// Indexed as board[column][row].
		board = new int[mode[0]][mode[1]];
		for (int x = 0; x < mode[0]; x++) {
			for (int y = 0; y < mode[1]; y++) {
				board[x][y] = SpriteLoader.randomIndex(mode[2]);
			}
		}
		cursorX = 0;
		// The cursor starts in the top left cell.
		cursorY = mode[1] - 1;
		Progress.score = 0;
		groups = 0;
		biggest = 0;
		over = false;
		paused = false;
		endTimer = 0;
		CubeStats.label = null;
		CubeStats.initState(1, false);
		acceptsKeys = true;
		// Must be cleared before firstTime, which hands back any pending prompt instead of the new
		// one.
		prompt = 0;
		prompt = firstTime(2);
	}

	/** The prompt type, once: 0 when it was shown before. */
	private static int firstTime(int type) {
		// While a prompt is pending, a new type is not flagged or saved, so it can still be shown
		// later.
		if (Dialog.hasFlag(type) || prompt != 0) {
			return prompt;
		}
		Dialog.setFlag(type);
		CubeStats.save();
		return type;
	}

	/** Returns 13 to show a prompt, 11 to pause, 14 once the round is over, else -1. */
	public static int update(int delta) {
		Platform.setMode(PAUSE, 0);
		// A pause is answered before a prompt or the end of the round.
		if (paused) {
			paused = false;
			return 11;
		}
		if (prompt != 0) {
			Dialog.showPrompt(prompt);
			prompt = 0;
			return 13;
		}
		// The timer runs only after the round is over. Event 14 comes once, since acceptsKeys
		// stays false until reset().
		if (over && (endTimer += delta) >= END_MS && acceptsKeys) {
			acceptsKeys = false;
			return 14;
		}
		return -1;
	}

	public static void handleKey(int key, int type) {
		// Type 3 is a command, so the pause works even after the round is over.
		if (type == 3 && key == PAUSE) {
			paused = true;
			return;
		}
		if (type != 0 || over) {
			return;
		}
		// Action 50 raises the cursor a row, because row 0 is at the bottom.
		switch (Platform.mapKey(key)) {
		case 50:
			cursorY = Math.min(board[0].length - 1, cursorY + 1);
			break;
		case 56:
			cursorY = Math.max(0, cursorY - 1);
			break;
		case 52:
			cursorX = Math.max(0, cursorX - 1);
			break;
		case 54:
			cursorX = Math.min(board.length - 1, cursorX + 1);
			break;
		case 53:
			clear(cursorX, cursorY);
			break;
		default:
			break;
		}
	}

	/** A tap moves the cursor to a cube and clears its group. */
	public static void handlePointer(int x, int y, int type) {
		int cell = cellSize();
		int column = (x - left()) / cell;
		// Rows are counted up from the board's bottom edge. For example, with cell 20, top 20 and
		// 10 rows, y 219 is row 0 and y 199 is row 1.
		int row = (top() + board[0].length * cell - 1 - y) / cell;
		// The division rounds toward zero, so a tap just left of or below the board would give
		// column or row 0. The x >= left() and y bounds checks keep it out.
		if (type == 0 && !over && x >= left() && y >= top() && y < top() + board[0].length * cell && column < board.length && row < board[0].length) {
			cursorX = column;
			cursorY = row;
			clear(column, row);
		}
	}

	/** Clears the group at x, y if it has two or more cubes: they score, the rest falls and closes up. */
	static void clear(int x, int y) {
		int color = board[x][y];
		boolean[][] group = new boolean[board.length][board[0].length];
		// An empty cell gives size 0 and clears nothing.
		int size = color < 0 ? 0 : mark(group, x, y, color);
		if (size < 2) {
			return;
		}
		// For example, a group of 5 scores 250.
		int points = 10 * size * size;
		Progress.score += points;
		groups++;
		biggest = Math.max(biggest, size);
		prompt = firstTime(4);
		CubeStats.recordCube(color, size);
		CubeStats.recordCube(17, points);
		if (size >= 10) {
			prompt = firstTime(256);
		}
		// Each column is compacted downward, keeping its order. Group cells drop out and the top
		// is filled with -1.
		for (int column = 0; column < board.length; column++) {
			int to = 0;
			for (int row = 0; row < board[column].length; row++) {
				if (!group[column][row]) {
					// The prompt comes only when a cube actually moved down.
					if (to != row && board[column][row] >= 0) {
						prompt = firstTime(512);
					}
					board[column][to++] = board[column][row];
				}
			}
			while (to < board[column].length) {
				board[column][to++] = -1;
			}
		}
		int kept = 0;
		for (int column = 0; column < board.length; column++) {
			// Columns are compacted first, so a column is empty exactly when its bottom cell is.
			if (board[column][0] >= 0) {
				if (kept != column) {
					// An empty column closed: the columns to its right moved left.
					prompt = firstTime(1024);
				}
				// Column arrays are moved, not copied. The freed tail gets new arrays, so no
				// column array ends up in two places.
				board[kept++] = board[column];
			}
		}
		for (; kept < board.length; kept++) {
			board[kept] = new int[board[0].length];
			for (int row = 0; row < board[kept].length; row++) {
				board[kept][row] = -1;
			}
		}
		if (!hasGroup()) {
			end();
		}
	}

	/**
	 * A recursive flood fill. It recurses as deep as the group, at most 120 cells on the largest
	 * board.
	 */
	private static int mark(boolean[][] group, int x, int y, int color) {
		if (x < 0 || y < 0 || x >= board.length || y >= board[0].length || group[x][y] || board[x][y] != color) {
			return 0;
		}
		group[x][y] = true;
		return 1 + mark(group, x + 1, y, color) + mark(group, x - 1, y, color) + mark(group, x, y + 1, color) + mark(group, x, y - 1, color);
	}

	private static boolean hasGroup() {
		for (int x = 0; x < board.length; x++) {
			for (int y = 0; y < board[x].length; y++) {
				int color = board[x][y];
				// Only the right and upper neighbours are checked. Every touching pair is seen
				// from its left or lower cell.
				if (color >= 0 && (x + 1 < board.length && board[x + 1][y] == color || y + 1 < board[x].length && board[x][y + 1] == color)) {
					return true;
				}
			}
		}
		return false;
	}

	/** No group is left: the round's stats and its summary for the high-score screen. */
	private static void end() {
		int left = 0;
		for (int x = 0; x < board.length; x++) {
			for (int y = 0; y < board[x].length; y++) {
				left += board[x][y] >= 0 ? 1 : 0;
			}
		}
		int mode = Flags.mode;
		CubeStats.recordCube(9, 1);
		CubeStats.recordCube(10 + mode, 1);
		// Only modes 0 and 1 record the score in rows 13 and 14.
		if (mode < 2) {
			CubeStats.recordCube(13 + mode, Progress.score);
		}
		// The score goes to row 15 or 16 in modes 0 and 1, and to row 21 in mode 2.
		CubeStats.recordCube(mode == 2 ? 21 : 15 + mode, Progress.score);
		CubeStats.recordCube(22 + mode, left);
		if (left == 0) {
			CubeStats.recordCube(18 + mode, 1);
			prompt = firstTime(8);
		}
		CubeStats.label = Platform.format(Platform.getString(40), new String[] { "" + groups }) + "\\n"
				+ Platform.format(Platform.getString(41), new String[] { "" + biggest }) + "\\n"
				+ Platform.format(Platform.getString(42), new String[] { "" + left });
		over = true;
	}

	/** Sets each achievement to its percent from its stats row; running takes in the round's values. */
	public static void refresh(boolean running) {
		for (int i = 0; i < 56; i++) {
			int row = ROWS[i];
			// running reads the round's values through getCubeValue. Otherwise it reads column 0
			// of the stored row.
			int value = running ? CubeStats.getCubeValue(row) : CubeStats.cubes[row][0];
			int percent;
			if (row >= 22) {
				// Lowest-value rows: 99999 is no round yet; at or below the threshold is done.
				percent = value == 99999 ? 0 : value <= THRESHOLDS[i] ? 100 : THRESHOLDS[i] * 100 / value;
			} else {
				// The long keeps value * 100 from overflowing, and the result is capped at 100.
				// For example, 2500 against 5000 gives 50.
				percent = (int) Math.min(100, (long) value * 100 / THRESHOLDS[i]);
			}
			// The prompt comes only when an achievement reaches 100 during a round.
			if (percent >= 100 && CubeStats.achievements[i] < 100 && running) {
				prompt = firstTime(8192);
			}
			CubeStats.achievements[i] = percent;
		}
	}

	/** True when the last round left a summary for the high-score screen. */
	public static boolean hasHints() {
		return CubeStats.label != null;
	}

	/** States 34 and 38 are not entered by this game: there is nothing to hand on. */
	public static void onSubAction(int result) {
	}

	public static void paint(Graphics g) {
		GameScreen.paintBackdrop(g);
		int width = Platform.getWidth();
		mediumFont.drawString(g, Platform.format(Platform.getString(76), new String[] { "" + Progress.score }), 4, 2, Graphics.TOP | Graphics.LEFT);
		mediumFont.drawString(g, Platform.getString(Flags.mode == 0 ? 81 : Flags.mode == 1 ? 82 : 32), width - 4, 2, Graphics.TOP | Graphics.RIGHT);
		int cell = cellSize();
		int bottom = top() + board[0].length * cell;
		for (int x = 0; x < board.length; x++) {
			for (int y = 0; y < board[x].length; y++) {
				if (board[x][y] >= 0) {
					// Row 0 is drawn at the bottom. A cube is 2 px smaller than its cell, leaving
					// a gap.
					ButtonAssets.paintCube(g, left() + x * cell + cell / 2, bottom - y * cell - cell / 2, cell - 2, ButtonAssets.cubeColor(board[x][y]));
				}
			}
		}
		if (!over) {
			g.setColor(0xFFFFFF);
			// A two-line cursor: white outside, black inside.
			g.drawRect(left() + cursorX * cell, bottom - (cursorY + 1) * cell, cell - 1, cell - 1);
			g.setColor(0);
			g.drawRect(left() + cursorX * cell + 1, bottom - (cursorY + 1) * cell + 1, cell - 3, cell - 3);
		}
	}

	private static int cellSize() {
		// The cell fits both the width and the height left under the header, less 18 px at the
		// bottom.
		return Math.min(Platform.getWidth() / board.length, (Platform.getHeight() - top() - 18) / board[0].length);
	}

	private static int left() {
		// The board is centred across the screen.
		return (Platform.getWidth() - board.length * cellSize()) / 2;
	}

	private static int top() {
		return mediumFont.getHeight() + 4;
	}

	/** The menu background: one of six colour layers, changing with the background's time. */
	public static void paintLayer(Graphics g, int layer) {
		int[] colors = { 0xF6E7C1, 0xE9F2D0, 0xD8E8F4, 0xF4DCDC, 0xE6DDF2, 0xDDF2EE };
		// The layer number wraps over the six colours.
		MenuForm.fillGradient(g, 0, 0, Platform.getWidth(), Platform.getHeight(), colors[layer % 6], 0xC8B898, 4);
	}
}
