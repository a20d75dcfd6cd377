/**
 * One frame of a sprite: its inset, the box measure that layouts read (a margin or a text width).
 */
public final class Frame {
	/**
	 * Callers such as Hud.showLevel pass it to MenuForm.wrap as the wrap width.
	 */
	public int inset;
}
