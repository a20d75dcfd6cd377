/*
 * Boots the emulated game once to the main menu, then drives the shared canvas with key presses
 * and checks its state numbers, saved records, loaded strings and painted pixels. Tests that
 * navigate return to state 0 first, since all of them share one running game and JUnit fixes no
 * order.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
	@BeforeClass
	public static void bootToMainMenu() throws InterruptedException {
		Emulator.start();
		Emulator.runTo(0);
	}

	/** From the main menu with Play selected: down to Options and into it. */
	private static void openOptions() {
		Emulator.runTo(0);
		Emulator.press(Canvas.KEY_NUM8);
		// Down once from Play selects Options and fire opens it.
		Emulator.press(Canvas.KEY_NUM5);
		assertEquals(4, MidletHost.canvas.state);
	}

	@Test
	public void bootReachesTheMainMenu() {
		assertEquals(0, MidletHost.canvas.state);
	}

	@Test
	public void volumeChosenInOptionsIsSavedAndReadAtTheNextStart() {
		Platform.setVolume(2);
		openOptions();
		// With the volume at 2, key 6 on the options screen raises it to 3, and byte 1 of the
		// settings record holds it at once.
		Emulator.press(Canvas.KEY_NUM6);
		assertEquals(3, Platform.readRecord("settings")[1]);
		// Zeroing the volume means only the GameScreen constructor, reading the settings record,
		// can bring it back to 3.
		Platform.setVolume(0);
		new GameScreen(MidletHost.midlet, FontHolder.smallFont, FontHolder.mediumFont, FontHolder.largeFont, FontHolder.labelFont);
		assertEquals(3, Platform.getVolume());
	}

	@Test
	public void languageMenuSwitchesTheStrings() {
		openOptions();
		// Down and fire reach state 9; down and fire there load the German strings and return to
		// state 4.
		Emulator.press(Canvas.KEY_NUM8);
		Emulator.press(Canvas.KEY_NUM5);
		assertEquals(9, MidletHost.canvas.state);
		Emulator.press(Canvas.KEY_NUM8);
		Emulator.press(Canvas.KEY_NUM5);
		assertEquals("Spielen", Platform.getString(10));
		assertEquals(4, MidletHost.canvas.state);
		Emulator.press(Canvas.KEY_NUM8);
		Emulator.press(Canvas.KEY_NUM5);
		Emulator.press(Canvas.KEY_NUM5);
		assertEquals("Play", Platform.getString(10));
	}

	@Test
	public void resetRestoresTheDefaultScores() throws IOException {
		Progress.score = 99999;
		Flags.mode = 0;
		HighScores.hide();
		HighScores.update(0);
		HighScores.saveScores();
		Dialog.setFlag(2);
		openOptions();
		// From the first options item, up twice and fire reach state 12, and a second fire
		// performs the reset and returns to state 4.
		Emulator.press(Canvas.KEY_NUM2);
		Emulator.press(Canvas.KEY_NUM2);
		Emulator.press(Canvas.KEY_NUM5);
		assertEquals(12, MidletHost.canvas.state);
		Emulator.press(Canvas.KEY_NUM5);
		assertEquals(4, MidletHost.canvas.state);
		// The top score read back is the default 20000, and every dialog flag is cleared.
		assertEquals(20000, new DataInputStream(new ByteArrayInputStream(Platform.readRecord("dicehs"))).readInt());
		assertEquals(0, Dialog.flags);
	}

	@Test
	public void selectionSkipsTextItemsAndWraps() {
		MenuForm form = new MenuForm();
		form.addItem(3, 0, "first", (AnimSprite) null, 6);
		form.addItem(5, 1, "text", (AnimSprite) null, -1);
		form.addItem(7, 0, "last", (AnimSprite) null, 9);
		// The middle item, with 1 as its second argument and -1 as its last, is never selected:
		// down from 3 skips to 7, and down again wraps to 3.
		form.handleKey(Canvas.KEY_NUM8, 0);
		assertEquals(7, form.getSelected());
		form.handleKey(Canvas.KEY_NUM8, 0);
		assertEquals(3, form.getSelected());
		form.handleKey(Canvas.KEY_NUM2, 0);
		form.handleKey(Canvas.KEY_NUM5, 0);
		// Up from 3 wraps to 7, and fire makes update return that item's first and last arguments,
		// 7 and 9.
		assertArrayEquals(new int[] { 7, 9 }, form.update(0));
	}

	@Test
	public void wrapBreaksAtBackslashNAndAtTheWidth() {
		Font2 font = FontHolder.smallFont;
		// The two characters backslash and n force a break even though 1000 pixels fit the whole
		// text; a width one pixel past "aaa bbb" moves "ccc" to a second line.
		assertArrayEquals(new String[] { "one", "two" }, MenuForm.wrap("one\\ntwo", font, 1000));
		String[] lines = MenuForm.wrap("aaa bbb ccc", font, font.stringWidth("aaa bbb") + 1);
		assertArrayEquals(new String[] { "aaa bbb", "ccc" }, lines);
	}

	/** The first and last x of a colour in the lowest row that holds it. */
	private static int[] span(Image image, int color) {
		int w = image.getWidth();
		int[] row = new int[w];
		// Rows go from the bottom up and alpha is masked off before the compare; null means the
		// colour appears nowhere.
		for (int y = image.getHeight() - 1; y >= 0; y--) {
			image.getRGB(row, 0, w, 0, y, w, 1);
			int first = -1;
			int last = -1;
			for (int x = 0; x < w; x++) {
				if ((row[x] & 0xffffff) == color) {
					first = first < 0 ? x : first;
					last = x;
				}
			}
			if (first >= 0) {
				return new int[] { first, last };
			}
		}
		return null;
	}

	@Test
	public void barsDrawTheirLeftCapLeftOfTheTiles() {
		int w = Platform.getWidth();
		Image image = Image.createImage(w, Platform.getHeight());
		LoadingScreen.active = true;
		LoadingScreen.paint(image.getGraphics(), 50);
		// The empty bar is centred and the fill starts in the left cap, at its 4 px inset.
		int[] empty = span(image, 0x999999);
		// Centred means the margin left of the first grey pixel equals the margin right of the
		// last.
		assertEquals(w - 1 - empty[1], empty[0]);
		assertEquals(empty[0] + 4, span(image, 0xff9900)[0]);
		Emulator.runTo(0);
		// Down twice and fire open state 41, whose grey gauge must be wider than half the screen
		// and centred the same way.
		Emulator.press(Canvas.KEY_NUM8);
		Emulator.press(Canvas.KEY_NUM8);
		Emulator.press(Canvas.KEY_NUM5);
		assertEquals(41, MidletHost.canvas.state);
		MidletHost.canvas.paint(image.getGraphics());
		int[] gauge = span(image, 0x999999);
		assertTrue(gauge[1] - gauge[0] > w / 2);
		assertEquals(w - 1 - gauge[1], gauge[0]);
	}
}
