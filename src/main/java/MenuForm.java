import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The menu and form widget behind every menu, dialog, panel page and achievement card.
 */
public final class MenuForm {
	public String[][] labels = new String[0][];
	public int slideLeft;
	public int slideRight;
	public boolean centered;

	public void setGrid(int columns, int rows, int style) {
	}

	public void setAlignment(int align) {
	}

	public void addItem(int item, int type, String label, AnimSprite sprite, int command) {
	}

	public void addItem(int item, int type, String label, Image[] images, int command) {
	}

	public void addHeader(String label, AnimSprite sprite, int command) {
	}

	public void addHeader(String label, Image image, int command) {
	}

	public void addRow(int item, String label, Image[] images, String[] options, Image[] optionImages, int command) {
	}

	public void addRow(int item, String label, AnimSprite sprite, String[] options, AnimSprite optionSprite, int command) {
	}

	public void addStepper(int item, String label, AnimSprite sprite, int min, int max, int command) {
	}

	public void addStepper(int item, String label, Image[] images, int min, int max, int command) {
	}

	public void addCommand(int command, int slot) {
	}

	public void setFont(int item, Font2 font) {
	}

	public void setFrames(int item, int[] times) {
	}

	public void setSize(int width, int height) {
	}

	public void setBounds(int x, int y, int width, int height) {
	}

	public int getLeft() {
		return 0;
	}

	public int getTop() {
		return 0;
	}

	public int getWidth() {
		return 0;
	}

	public int getHeight() {
		return 0;
	}

	public int getType() {
		return 0;
	}

	public int computeWidth(int maxWidth) {
		return maxWidth;
	}

	public int computeHeight(int width, int maxHeight) {
		return maxHeight;
	}

	public void moveTo(int column, int row) {
	}

	public void select(int index) {
	}

	public void goTo(int item) {
	}

	public int getSelected() {
		return 0;
	}

	public int nextIndex(int index) {
		return index;
	}

	public int prevIndex(int index) {
		return index;
	}

	public boolean isHidden(int index) {
		return false;
	}

	public int getOption(int item) {
		return 0;
	}

	public void setValue(int item, int value) {
	}

	public void activate() {
	}

	public void close() {
	}

	public int[] update(int delta) {
		return null;
	}

	public void advance(int time) {
	}

	public void handleKey(int key, int type) {
	}

	public void handlePointer(int x, int y, int type) {
	}

	public void paint(Graphics g) {
	}

	public void paint(Graphics g, int x, int y) {
	}

	/** Splits text at each literal backslash-n and where a line would pass width. */
	public static String[] wrap(String text, Font2 font, int width) {
		Vector lines = new Vector();
		int start = 0;
		while (start <= text.length()) {
			int end = text.indexOf("\\n", start);
			String part = text.substring(start, end < 0 ? text.length() : end);
			while (font.stringWidth(part) > width && part.indexOf(' ') > 0) {
				int cut = part.length();
				while ((cut = part.lastIndexOf(' ', cut - 1)) > 0 && font.stringWidth(part.substring(0, cut)) > width) {
				}
				if (cut <= 0) {
					cut = part.indexOf(' ');
				}
				lines.addElement(part.substring(0, cut));
				part = part.substring(cut + 1);
			}
			lines.addElement(part);
			if (end < 0) {
				break;
			}
			start = end + 2;
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/** True when x, y is within 20 px of cx, cy on both axes. */
	public static boolean contains(int x, int y, int cx, int cy) {
		return Math.abs(x - cx) <= 20 && Math.abs(y - cy) <= 20;
	}

	/** Fills a rectangle with a vertical gradient from top to bottom in bands of step pixels. */
	public static void fillGradient(Graphics g, int x, int y, int width, int height, int top, int bottom, int step) {
		for (int band = 0; band < height; band += step) {
			int r = blend(top >> 16 & 255, bottom >> 16 & 255, band, height);
			int gr = blend(top >> 8 & 255, bottom >> 8 & 255, band, height);
			int b = blend(top & 255, bottom & 255, band, height);
			g.setColor(r, gr, b);
			g.fillRect(x, y + band, width, Math.min(step, height - band));
		}
	}

	private static int blend(int from, int to, int at, int of) {
		return from + (to - from) * at / of;
	}

	public static void drawArrow(Graphics g, int x, int y, int direction, int time) {
	}

	public static void setBackdrop(boolean on) {
	}
}
