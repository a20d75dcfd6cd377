/**
 * The shared prompt icons, loaded by SpriteLoader.init().
 */
public final class Images {
	static final int FIRST_ICON = 131100;
	/**
	 * Static, so every screen shares one array. It is null until set.
	 */
	public static AnimSprite[] icons;
}
