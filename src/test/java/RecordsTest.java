/*
 * Saves a named high score, cube stats, an achievement and a dialog flag, clears them in memory,
 * and checks that loading restores each and that resaving gives identical bytes. Then both records
 * are cut short: loading fails until a new GameScreen writes defaults.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class RecordsTest {
	@BeforeClass
	public static void startGame() throws InterruptedException {
		Emulator.start();
	}

	@Test
	public void scoreNameStatsAndFlagsComeBackAfterReopen() throws IOException {
		Progress.score = 30000;
		Flags.mode = 0;
		HighScores.hide();
		HighScores.update(0);
		// The new top score takes the first row; key 8 turns its first letter on by one.
		HighScores.handleKey(Canvas.KEY_NUM8, 0);
		HighScores.update(10);
		HighScores.handleKey(782, 3);
		HighScores.update(10);
		byte[] scores = Platform.readRecord("dicehs");
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(scores));
		assertEquals(30000, in.readInt());
		assertEquals("EICER", in.readUTF());

		CubeStats.initState(1, false);
		CubeStats.recordCube(3, 7);
		CubeStats.endRound(false);
		CubeStats.achievements[5] = 40;
		Dialog.setFlag(4);
		CubeStats.save();
		// Row 3's first stat is taken before the in-memory reset so the reloaded value can be
		// compared with it.
		int total = CubeStats.cubes[3][0];

		HighScores.resetScores();
		Dialog.flags = 0;
		assertTrue(HighScores.loadScores());
		assertTrue(CubeStats.load());
		HighScores.saveScores();
		// Equal bytes show that loading and saving agree field for field.
		assertArrayEquals(scores, Platform.readRecord("dicehs"));
		assertEquals(total, CubeStats.cubes[3][0]);
		assertEquals(40, CubeStats.getAchievement(5));
		assertTrue(Dialog.hasFlag(4));
	}

	@Test
	public void truncatedRecordsAreReplacedWithFreshDefaults() throws IOException {
		CubeStats.achievements[5] = 40;
		CubeStats.save();
		byte[] stats = Platform.readRecord("dicestats");
		// Dropping the last 60 bytes leaves the stats record too short to load.
		byte[] cut = new byte[stats.length - 60];
		System.arraycopy(stats, 0, cut, 0, cut.length);
		Platform.writeRecord("dicestats", cut, 0);
		// Five bytes hold a score of 9 and one stray byte, too short for the name that follows
		// each score.
		Platform.writeRecord("dicehs", new byte[] { 0, 0, 0, 9, 0 }, 0);
		assertFalse(CubeStats.load());
		assertFalse(HighScores.loadScores());

		new GameScreen(MidletHost.midlet, FontHolder.smallFont, FontHolder.mediumFont, FontHolder.largeFont, FontHolder.labelFont);
		assertTrue(CubeStats.load());
		assertEquals(0, CubeStats.getAchievement(5));
		// After the rewrite, achievement 5 is back at 0 and cube 22 holds 99999.
		assertEquals(99999, CubeStats.getCubeValue(22));
		assertTrue(HighScores.loadScores());
		assertEquals(20000, new DataInputStream(new ByteArrayInputStream(Platform.readRecord("dicehs"))).readInt());
	}
}
