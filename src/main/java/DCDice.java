import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: builds the engine canvas, the fonts and the game on the first start.
 */
public final class DCDice extends MIDlet {
	private GameScreen game;

	protected void startApp() {
		// Only the first start builds the game. Later starts only show the canvas again.
		if (this.game == null) {
			MidletHost.midlet = this;
			int slot = 0;
			String[][] levels = Platform.getLevels();
			for (int i = 0; i < levels.length; i++) {
				// The last slot whose name equals record 7 wins. With no match, slot 0 is kept.
				if (levels[i][0].equals(Platform.findRecord(7))) {
					slot = i;
				}
			}
			// The language is switched before the canvas and its fonts are made.
			this.selectSlot(slot);
			MidletHost.canvas = new MainCanvas();
			try {
				// Small, medium and large text, and the highlight font.
				this.game = new GameScreen(this, font(Font.STYLE_PLAIN, Font.SIZE_SMALL, 0), font(Font.STYLE_BOLD, Font.SIZE_MEDIUM, 0),
						font(Font.STYLE_BOLD, Font.SIZE_LARGE, 0), font(Font.STYLE_BOLD, Font.SIZE_LARGE, 0xCC3300));
			} catch (IOException e) {
			}
			MidletHost.canvas.start(this.game);
		}
		Display.getDisplay(this).setCurrent(MidletHost.canvas);
	}

	/**
	 * Font2 throws only for an image font missing its resources. These are system fonts, and
	 * outline -1 means none.
	 */
	private static Font2 font(int style, int size, int color) throws IOException {
		return new Font2(null, null, Font.getFont(Font.FACE_PROPORTIONAL, style, size), color, -1);
	}

	protected void pauseApp() {
		MidletHost.canvas.hideNotify();
	}

	protected void destroyApp(boolean unconditional) {
		MidletHost.canvas.stopped = true;
		Platform.stopSound();
		this.notifyDestroyed();
	}

	/** Switches to the language of a slot of Platform.getLevels(). */
	public void selectSlot(int slot) {
		Platform.openUrl(Platform.getLevels()[slot][1]);
	}
}
