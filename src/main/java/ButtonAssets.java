import javax.microedition.lcdui.Graphics;

/**
 * The menu button sprites and the cube colours and look.
 */
public final class ButtonAssets {
	private static final int[] COLORS = { 0xD83030, 0x3060D8, 0x30A040, 0xE0C020, 0x9040C0, 0xF08020 };
	public static AnimSprite[] sprites;
	private static AnimSprite[] loaded;
	private static int[] colors;

	/** Loads the menu button sprites: the row behind the selected main-menu label. */
	public static void load() {
		if (loaded == null) {
			// Loaded once; later calls keep the first array.
			loaded = SpriteLoader.loadSprites(new int[] { 131150 }, true);
		}
	}

	public static void reset() {
		sprites = null;
		colors = null;
	}

	public static void prepareMenu() {
		sprites = loaded;
		colors = COLORS;
	}

	/** The splash paints its own sprite: nothing of the buttons is shown under it. */
	public static void prepareSplash() {
		// The colours are left as they were.
		sprites = null;
	}

	public static void prepareBubbles() {
		colors = COLORS;
	}

	static int cubeColor(int index) {
		// The index wraps over the six colours, so 7 gives the second one.
		return (colors == null ? COLORS : colors)[index % COLORS.length];
	}

	/** A cube: a square in its colour with a light top edge and a dark bottom edge. */
	static void paintCube(Graphics g, int x, int y, int side, int color) {
		int left = x - side / 2;
		int top = y - side / 2;
		g.setColor(color);
		g.fillRect(left, top, side, side);
		g.setColor(0xFFFFFF);
		g.drawLine(left, top, left + side - 1, top);
		g.setColor(0x202020);
		g.drawRect(left, top, side - 1, side - 1);
	}
}
