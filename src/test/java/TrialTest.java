/*
 * Starts the game with a temporary JAD whose properties turn the trial on, then checks the launch
 * counter in the "pc" record, the exit-only state past the limit, that no scores or stats are
 * written, and how the link pages wrap and return.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class TrialTest {
	@BeforeClass
	public static void startWithTheTrialOn() throws IOException, InterruptedException {
		File jad = File.createTempFile("trial", ".jad");
		jad.deleteOnExit();
		FileWriter out = new FileWriter(jad);
		out.write("MIDlet-Name: DCDice\nDCDice-10: nolink\nDCDice-12: 2\nDCDice-23: nolink\nDCDice-24: http://localhost/more\n");
		out.close();
		Emulator.start(jad.getPath());
	}

	@Test
	public void launchesAreCountedAndPastTheLimitOnlyExitIsLeft() {
		// The emulator's own start is launch 1; two more MenuController constructions raise the
		// count to 3.
		assertEquals(1, Platform.readRecord("pc")[0]);
		assertEquals(0, Platform.loadMenu().state);
		new MenuController();
		MenuController third = new MenuController();
		assertEquals(3, Platform.readRecord("pc")[0]);
		third.hasOption(2);
		assertEquals(1, third.state);
		third.tick(40);
		// On the third launch, after a tick, fire and OK make tick return 0, leaving only the Exit
		// soft key.
		third.screen.handleKey(Canvas.KEY_NUM5, 0);
		third.screen.handleKey(MainCanvas.OK, 3);
		assertEquals(0, third.tick(40));
		assertEquals("Exit", Platform.softKey(true, false).getLabel());
		assertNull(Platform.softKey(false, true));
	}

	@Test
	public void scoresAndStatsAreNotSavedWhileThePanelIsOn() {
		assertEquals(4, Platform.loadMenu().getState());
		Progress.score = 99999;
		HighScores.hide();
		HighScores.update(0);
		HighScores.handleKey(782, 3);
		HighScores.update(40);
		CubeStats.save();
		assertNull(Platform.readRecord("dicehs"));
		assertNull(Platform.readRecord("dicestats"));
	}

	@Test
	public void linkPagesWrapBothWaysAndNolinkShowsTheExitPageAndBack() {
		Emulator.runTo(0);
		Emulator.press(Canvas.KEY_NUM8);
		Emulator.press(Canvas.KEY_NUM8);
		Emulator.press(Canvas.KEY_NUM8);
		Emulator.press(Canvas.KEY_NUM5);
		assertEquals(22, MidletHost.canvas.state);
		MidletHost.canvas.step(40);
		Emulator.press(Canvas.KEY_NUM4);
		// Key 4 from page 0 wraps to 1, and key 6 steps 1, 0, 1, 0, so there are two pages and
		// both directions wrap.
		assertEquals(1, Carousel.index);
		Emulator.press(Canvas.KEY_NUM6);
		Emulator.press(Canvas.KEY_NUM6);
		assertEquals(1, Carousel.index);
		Emulator.press(Canvas.KEY_NUM6);
		assertEquals(0, Carousel.index);
		Emulator.press(Canvas.KEY_NUM5);
		Emulator.press(Canvas.KEY_NUM5);
		// Two fires on page 0 set linkIndex to -2; back and two presses of key 0 bring it to 0 in
		// state 22, and a second back reaches the main menu.
		assertEquals(-2, Carousel.linkIndex);
		MidletHost.canvas.keyEvent(MainCanvas.BACK_KEY, 3);
		Emulator.press(0);
		Emulator.press(0);
		assertEquals(0, Carousel.linkIndex);
		assertEquals(22, MidletHost.canvas.state);
		MidletHost.canvas.keyEvent(MainCanvas.BACK_KEY, 3);
		Emulator.press(0);
		assertEquals(0, MidletHost.canvas.state);
	}
}
