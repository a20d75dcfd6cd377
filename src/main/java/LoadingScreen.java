/*
 * Draws a loading progress screen for a percent value. When active is true, paint lays out a title
 * sprite with wrapped hint labels and a tiled bar, then draws a filled copy of the bar clipped to
 * the progress; otherwise it draws a plain outlined rectangle. loadSprites must run before
 * loadLabels, which does nothing until sprites[0] exists. Both must have run before paint is
 * called with active set, because that path reads sprites and labels.
 */
import javax.microedition.lcdui.Graphics;

public final class LoadingScreen {
	public static boolean active = false;
	private static AnimSprite[] sprites;
	private static String[] labels;
	private static String percentText;
	private static int lastPercent;

	public static void paint(Graphics graphics, int percent) {
		int width = Platform.getWidth();
		int height = Platform.getHeight();
		GameScreen.paintBackdrop(graphics);

		if (active) {
			sprites[0].paint(graphics, width / 2, height / 8);
			// Centers the label block on the title sprite: with a 60-pixel sprite and three
			// 12-pixel lines, the text starts 12 pixels below height/8.
			int textY = height / 8 + (sprites[0].getHeight() - labels.length * FontHolder.smallFont.getHeight()) / 2;

			for (int index = 0; index < labels.length; ++index) {
				FontHolder.smallFont.drawString(graphics, labels[index], width / 2, textY, 17);
				textY += FontHolder.smallFont.getHeight();
			}

			int rowY = height * 3 / 4;
			int pct = percent;
			int percentY = rowY;
			Graphics canvas = graphics;
			int fullWidth = Platform.getWidth();
			// the percent label is rebuilt only when the value changes
			if (percentText == null || percentText.length() == 0 || pct != lastPercent) {
				lastPercent = pct;
				percentText = Platform.format(Platform.getString(88), new String[] { lastPercent + "" });
			}

			FontHolder.smallFont.drawString(canvas, percentText, fullWidth / 2, percentY, 17);
			// The bar sits below the percent label, one pixel plus two thirds of a tile lower.
			int iconY = percentY + (FontHolder.smallFont.getHeight() + 1) + 2 * sprites[2].getHeight() / 3;
			int tiles;
			// The bar uses two thirds of the tiles that fit the screen, plus both end caps; for
			// example, a 240-pixel screen with 10-pixel tiles gives 16 tiles. startX centers the
			// whole bar and then steps past the left cap.
			int totalWidth = (tiles = 2 * (fullWidth / sprites[2].getWidth()) / 3) * sprites[2].getWidth()
					+ sprites[1].getWidth() + sprites[3].getWidth();
			int startX = (fullWidth - totalWidth) / 2 + sprites[1].getWidth();

			for (int t = 0; t < tiles; ++t) {
				sprites[2].paint(canvas, startX + sprites[2].getWidth() * t, iconY);
			}

			sprites[1].paint(canvas, startX - sprites[1].getWidth(), iconY);
			sprites[3].paint(canvas, startX + sprites[2].getWidth() * tiles, iconY);
			int inset = sprites[4].getFrame(0).inset;
			// The fill spans the bar minus the end inset on both sides; for example, a 180-pixel
			// bar with inset 5 at 50 percent gives 85 pixels.
			int filled = (totalWidth - (inset << 1)) * pct / 100;
			// the filled bar is drawn over the empty one, clipped to the progress width
			canvas.setClip(startX - sprites[1].getWidth() + inset, 0, filled, Platform.getHeight());

			for (int t = 0; t < tiles; ++t) {
				sprites[5].paint(canvas, startX + sprites[5].getWidth() * t, iconY);
			}

			sprites[4].paint(canvas, startX - sprites[4].getWidth(), iconY);
			sprites[6].paint(canvas, startX + sprites[5].getWidth() * tiles, iconY);
			// Restores a full-screen clip so that later drawing is not cut to the fill width.
			canvas.setClip(0, 0, fullWidth, Platform.getHeight());
		} else {
			// plain rectangle bar used before the sprites are available
			int half = width >> 1;
			// The bar is at least 5 pixels tall; on a 240x320 screen it is 120 by 5 at (60, 157)
			// and fills up to 116 pixels inside a 2-pixel margin.
			int barH = Math.max(height >> 6, 5);
			int barX = width - half >> 1;
			int barY = height - barH >> 1;
			int fillW = (half - 4) * percent / 100;
			graphics.setColor(0);
			graphics.drawRect(barX, barY, half - 1, barH - 1);
			graphics.setColor(13395456);
			graphics.fillRect(barX + 2, barY + 2, fillW, barH - 4);
		}
	}

	public static void loadSprites() {
		// Loads only once; later calls keep the existing array.
		if (sprites != null) {
			return;
		}

		sprites = SpriteLoader.loadSprites(new int[] { 131124, 131132, 131134, 131125, 131133, 131126, 131127 }, false);
	}

	public static void loadLabels() {
		if (sprites == null || sprites[0] == null) {
			return;
		}

		int[] ids = { 83, 84, 85, 86, 87 };
		int inset = sprites[0].getFrame(1).inset;
		// Picks one of five strings at random and wraps it to the inset of frame 1 of the title
		// sprite.
		labels = MenuForm.wrap(Platform.getString(ids[SpriteLoader.randomIndex(5)]), FontHolder.smallFont, inset);
	}
}
