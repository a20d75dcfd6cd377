/**
 * Holds static state for a level overview screen and for keyboard input. showLevel builds the
 * wrapped status text and a two-item MenuForm for a 1-based level. onKeyEvent forwards each key to
 * that form once it exists, and keeps heldKeys as a bit set that press events overwrite and
 * release events clear. sprites must be filled before showLevel runs, since it reads sprites[0]
 * and sprites[11].
 */
public final class Hud {
	static int lastLevel;
	public static MenuForm levelScreen;
	static String[] levelText;
	static String[] statsText;
	static int[] levelIds;
	static int selectedIndex;
	static boolean paused;
	static int frameCount;
	static Font2 smallFont;
	static Font2 titleFont;
	static Font2 bodyFont;
	static Font2 hintFont;
	static int heldKeys;
	static int pressedKeys;
	static int scrollX;
	static int scrollY;
	static int holdTimer;
	static AnimSprite[] sprites;

	public static void showLevel(int level) {
		int width = Platform.getWidth();
		int height = Platform.getHeight();
		// level is 1-based: level 1 reads levelIds[0].
		int levelId = levelIds[level - 1];
		levelText = MenuForm.wrap(Platform.getString(70), smallFont, width - 4);
		String header = level + "/" + 56 + "\\n" + CubeStats.getAchievementName(levelId);
		MenuForm.wrap(header, titleFont, sprites[0].getFrame(1).inset);
		MenuForm.wrap(CubeStats.getAchievementDescription(levelId), bodyFont, sprites[0].getFrame(2).inset);

		// A progress of 100 or more gets the fixed text from string 120; lower values are
		// formatted into string 121.
		if (CubeStats.getAchievement(levelId) >= 100) {
			statsText = MenuForm.wrap(Platform.getString(120), hintFont, width - 4);
		} else {
			statsText = MenuForm.wrap(
					Platform.format(Platform.getString(121), new String[] { Math.min(100, CubeStats.getAchievement(levelId)) + "" }),
					hintFont, width - 4);
		}

		levelScreen = new MenuForm();
		levelScreen.setGrid(1, 2, 1);
		levelScreen.setAlignment(5);
		String levelTitle = level + "/" + 56 + "\\n" + CubeStats.getAchievementName(levelId);
		levelScreen.centered = true;
		levelScreen.addItem(0, 1, levelTitle, (AnimSprite) null, -1);
		levelScreen.addItem(1, 1, CubeStats.getAchievementDescription(levelId), (AnimSprite) null, -1);
		levelScreen.setFont(0, FontHolder.titleFont);
		levelScreen.setFont(1, FontHolder.smallFont);
		// Width loses twice the width of sprite 11, since 4*w/2 is evaluated left to right; for
		// example, a 240-pixel screen and a 20-pixel sprite give 200. Height is half the screen.
		levelScreen.setSize(width - 4 * sprites[11].getWidth() / 2, height / 2);
		levelScreen.activate();
		lastLevel = level;
	}

	public static void onKeyEvent(int key, int type) {
		if (type == 3) {
			if (key == 5) {
				heldKeys |= 2;
			}

			if (key == 1) {
				heldKeys |= 1;
			}
		}

		if (levelScreen != null) {
			levelScreen.handleKey(key, type);
		}

		// A type 0 event replaces heldKeys with a single bit rather than adding one, so earlier
		// bits are dropped; keys 52 and 54 also latch pressedKeys and restart holdTimer.
		if (type == 0) {
			switch (Platform.mapKey(key)) {
			case 50:
				heldKeys = 4;
				break;
			case 52:
				heldKeys = 16;
				pressedKeys = 16;
				holdTimer = 0;
				break;
			case 53:
				heldKeys = 1;
				break;
			case 54:
				heldKeys = 32;
				pressedKeys = 32;
				holdTimer = 0;
				break;
			case 56:
				heldKeys = 8;
				break;
			}

			if (key == 49) {
				CubeStats.printStats();
				return;
			}
		} else if (type == 1) {
			switch (Platform.mapKey(key)) {
			case 50:
				// Each mask is the complement of the bit its press set; for example, -5 is ~4.
				heldKeys &= -5;
				break;
			case 52:
				heldKeys &= -17;
				break;
			case 54:
				heldKeys &= -33;
				break;
			case 56:
				heldKeys &= -9;
				break;
			}
		}
	}
}
