import javax.microedition.lcdui.Graphics;

/**
 * The fonts, the round (state 27), the menu background layers and the round's achievement
 * progress.
 */
public final class FontHolder {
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

	public static void setCodeEntered() {
	}

	public static int update(int delta) {
		return -1;
	}

	public static void paint(Graphics g) {
	}

	public static void handleKey(int key, int type) {
	}

	public static void handlePointer(int x, int y, int type) {
	}

	public static void reset() {
	}

	public static void refresh(boolean running) {
	}

	public static boolean hasHints() {
		return false;
	}

	public static void onSubAction(int result) {
	}

	/** The menu background: one of six colour layers, changing with the background's time. */
	public static void paintLayer(Graphics g, int layer) {
		int[] colors = { 0xF6E7C1, 0xE9F2D0, 0xD8E8F4, 0xF4DCDC, 0xE6DDF2, 0xDDF2EE };
		MenuForm.fillGradient(g, 0, 0, Platform.getWidth(), Platform.getHeight(), colors[layer % 6], 0xC8B898, 4);
	}
}
