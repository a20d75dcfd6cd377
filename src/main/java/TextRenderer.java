/*
 * Paints button sprite 0 centred at y and writes the text centred on it letter by letter, each
 * letter moved up or down by the wave table.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Draws the selected main-menu label on its button, its letters in a wave.
 */
public final class TextRenderer {
	private static final int[] WAVE = { 0, 1, 2, 1, 0, -1, -2, -1 };

	public static void drawAnimated(Graphics g, String text, int y, Font2 font, int time) {
		int width = Platform.getWidth();
		AnimSprite button = ButtonAssets.sprites[0];
		button.paint(g, width / 2, y + button.getHeight() / 2);
		int x = (width - font.stringWidth(text)) / 2;
		int top = y + (button.getHeight() - font.getHeight()) / 2;
		for (int i = 0; i < text.length(); i++) {
			String letter = text.substring(i, i + 1);
			// The wave index steps every 80 ms and is one further per letter: time 160 and letter
			// 3 give index 5, so an offset of -1.
			font.drawString(g, letter, x, top + WAVE[(time / 80 + i) % WAVE.length], Graphics.TOP | Graphics.LEFT);
			x += font.stringWidth(letter);
		}
	}
}
