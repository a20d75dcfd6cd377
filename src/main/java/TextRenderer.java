import javax.microedition.lcdui.Graphics;

/**
 * Draws the selected main-menu label.
 */
public final class TextRenderer {
	public static void drawAnimated(Graphics g, String text, int y, Font2 font, int time) {
	}
}
