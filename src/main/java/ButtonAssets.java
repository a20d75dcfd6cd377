/**
 * The sprites of the menu buttons, the splash and the cubes.
 */
public final class ButtonAssets {
	public static AnimSprite[] sprites;

	public static void load() {
	}

	public static void reset() {
	}

	public static void prepareMenu() {
	}

	public static void prepareSplash() {
	}

	public static void prepareBubbles() {
	}
}
