import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A font: a system font in a colour, or an image font. The image font's data holds the
 * characters (a UTF string) and then one width byte per character; the image holds the glyphs
 * side by side in that order, one image high.
 */
public final class Font2 {
	private final Font font;
	private final int color;
	// The outline colour, -1 for none.
	private final int outline;
	private Image image;
	private String chars;
	private int[] offsets;

	public Font2(Image image, byte[] data, Font font, int color, int outline) throws IOException {
		this.font = font;
		this.color = color;
		this.outline = outline;
		if (font == null) {
			if (image == null || data == null) {
				throw new IOException("font resources missing");
			}
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			this.chars = in.readUTF();
			// offsets[i] is the x of glyph i in the image, and the last entry is the total width.
			// Widths 3 and 5 give 0, 3, 8.
			this.offsets = new int[this.chars.length() + 1];
			for (int i = 0; i < this.chars.length(); i++) {
				this.offsets[i + 1] = this.offsets[i] + in.readUnsignedByte();
			}
			this.image = image;
		}
	}

	public int getHeight() {
		// An image font is as high as its whole image.
		return this.font != null ? this.font.getHeight() : this.image.getHeight();
	}

	public int charWidth(char ch) {
		if (this.font != null) {
			return this.font.charWidth(ch);
		}
		// If a character is listed twice, the first entry is used.
		int index = this.chars.indexOf(ch);
		// A character not in the set has width 0, and drawString skips it.
		return index < 0 ? 0 : this.offsets[index + 1] - this.offsets[index];
	}

	public int stringWidth(String text) {
		if (this.font != null) {
			return this.font.stringWidth(text);
		}
		int width = 0;
		for (int i = 0; i < text.length(); i++) {
			width += this.charWidth(text.charAt(i));
		}
		return width;
	}

	/** Draws text at x, y with a Graphics anchor (LEFT, HCENTER or RIGHT with TOP or BOTTOM). */
	public void drawString(Graphics g, String text, int x, int y, int anchor) {
		if (text == null) {
			return;
		}
		if (this.font != null) {
			g.setFont(this.font);
			// The outline is drawn at four one-pixel offsets first, so the text sits on top of it.
			if (this.outline != -1) {
				g.setColor(this.outline);
				g.drawString(text, x - 1, y, anchor);
				g.drawString(text, x + 1, y, anchor);
				g.drawString(text, x, y - 1, anchor);
				g.drawString(text, x, y + 1, anchor);
			}
			g.setColor(this.color);
			g.drawString(text, x, y, anchor);
			return;
		}
		// drawRegion always uses TOP | LEFT, so the anchor is applied here by hand. Any vertical
		// anchor other than BOTTOM is drawn as top.
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= this.stringWidth(text) / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= this.stringWidth(text);
		}
		if ((anchor & Graphics.BOTTOM) != 0) {
			y -= this.getHeight();
		}
		for (int i = 0; i < text.length(); i++) {
			int index = this.chars.indexOf(text.charAt(i));
			if (index >= 0) {
				int width = this.offsets[index + 1] - this.offsets[index];
				g.drawRegion(this.image, this.offsets[index], 0, width, this.getHeight(), 0, x, y, Graphics.TOP | Graphics.LEFT);
				x += width;
			}
		}
	}
}
