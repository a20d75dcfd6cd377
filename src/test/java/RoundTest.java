/*
 * Plays a practice round on a set board through the emulated canvas, then calls the board, stats,
 * prompt and score code directly to check clearing, falling, scoring, stat rows, achievements, the
 * how-to-play prompt and score placement. Tests set Dialog.flags and Flags.mode themselves, as
 * they share static state with the running game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class RoundTest {
	@BeforeClass
	public static void startGame() throws InterruptedException {
		Emulator.start();
	}

	@Test
	public void roundOnAKnownBoardEndsWithTheScoreOfItsGroups() {
		Dialog.flags = -1;
		Emulator.runTo(0);
		// Fire on Play opens state 16; down twice and fire start the round, and reaching state 27
		// leaves mode 2.
		Emulator.press(Canvas.KEY_NUM5);
		assertEquals(16, MidletHost.canvas.state);
		Emulator.press(Canvas.KEY_NUM8);
		Emulator.press(Canvas.KEY_NUM8);
		Emulator.press(Canvas.KEY_NUM5);
		Emulator.runTo(27);
		assertEquals(2, Flags.mode);
		// Practice: 6 columns of 8; the left half in one colour, the right half in another.
		for (int x = 0; x < 6; x++) {
			for (int y = 0; y < 8; y++) {
				FontHolder.board[x][y] = x < 3 ? 0 : 1;
			}
		}
		Emulator.press(Canvas.KEY_NUM5);
		// The right half closed up to the left, under the cursor.
		Emulator.press(Canvas.KEY_NUM5);
		Emulator.runTo(40);
		assertEquals(40, MidletHost.canvas.state);
		// Each half is 3 columns of 8, a group of 24, so two groups give 2 × 10 × 24 × 24 = 11520.
		assertEquals(2 * 10 * 24 * 24, Progress.score);
	}

	@Test
	public void cubesFallAndOnlyGroupsOfTwoClear() {
		Dialog.flags = -1;
		Flags.mode = 2;
		FontHolder.reset();
		for (int x = 0; x < 6; x++) {
			for (int y = 0; y < 8; y++) {
				FontHolder.board[x][y] = (x + y) % 2 == 0 ? 0 : 1;
			}
		}
		// A lone cube stays; a pair of 2 clears and the cube above falls into its place.
		FontHolder.clear(0, 0);
		assertEquals(0, Progress.score);
		FontHolder.board[0][0] = 2;
		FontHolder.board[0][1] = 2;
		FontHolder.clear(0, 0);
		// The pair scores 10 × 2 × 2 = 40; the colour 0 cube from row 2 drops to row 0, and the
		// column's top two rows become -1.
		assertEquals(40, Progress.score);
		assertEquals(0, FontHolder.board[0][0]);
		assertEquals(-1, FontHolder.board[0][6]);
	}

	@Test
	public void statsRowsSumKeepTheHighestAndTheLowest() {
		CubeStats.initState(2, false);
		CubeStats.initState(1, false);
		CubeStats.recordCube(3, 5);
		CubeStats.recordCube(3, 7);
		CubeStats.recordCube(16, 40);
		CubeStats.recordCube(16, 30);
		CubeStats.recordCube(22, 9);
		CubeStats.recordCube(22, 4);
		CubeStats.endRound(false);
		CubeStats.initState(1, false);
		CubeStats.recordCube(3, 1);
		CubeStats.recordCube(16, 35);
		CubeStats.recordCube(22, 6);
		CubeStats.recordCube(23, -1);
		CubeStats.endRound(false);
		// Row 3 sums 5 + 7 + 1 = 13, row 16 keeps the highest of 40, 30 and 35, row 22 the lowest
		// of 9, 4 and 6, and recording -1 leaves row 23 at 99999.
		assertEquals(13, CubeStats.cubes[3][0]);
		assertEquals(40, CubeStats.cubes[16][0]);
		assertEquals(4, CubeStats.cubes[22][0]);
		assertEquals(99999, CubeStats.cubes[23][0]);
	}

	@Test
	public void achievementsFollowTheirRowAndAKeptRoundKeepsThem() {
		CubeStats.initState(2, false);
		CubeStats.initState(1, false);
		CubeStats.recordCube(15, 2500);
		CubeStats.recordCube(22, 4);
		// 2500 in row 15 puts achievement 0 at 50 and 5000 at 100; 4 in row 22 puts achievement 53
		// at 75 and leaves 54 at 0.
		assertEquals(50, CubeStats.getAchievement(0));
		assertEquals(25, CubeStats.getAchievement(1));
		assertEquals(75, CubeStats.getAchievement(53));
		assertEquals(0, CubeStats.getAchievement(54));
		CubeStats.endRound(true);
		assertEquals(50, CubeStats.getAchievement(0));
		CubeStats.initState(1, false);
		CubeStats.recordCube(15, 5000);
		assertEquals(100, CubeStats.getAchievement(0));
		CubeStats.endRound(false);
		// The round ended with true kept its 50, while ending with false drops the later 100 back
		// to 50.
		assertEquals(50, CubeStats.getAchievement(0));
		// Expert boards hold the sixth colour, so the orange achievements can be earned.
		Flags.mode = 1;
		FontHolder.reset();
		boolean orange = false;
		for (int x = 0; x < 10; x++) {
			for (int y = 0; y < 12; y++) {
				orange |= FontHolder.board[x][y] == 5;
			}
		}
		assertTrue(orange);
		FontHolder.board[0][0] = 5;
		FontHolder.board[0][1] = 5;
		FontHolder.clear(0, 0);
		assertTrue(CubeStats.getAchievement(43) > 0);
	}

	@Test
	public void howToPlayPromptIsShownOnce() {
		Dialog.flags = 0;
		Flags.mode = 0;
		FontHolder.reset();
		// After a reset with flags 0 the first update returns prompt 13 and the next -1; a second
		// reset still gives -1.
		assertEquals(13, FontHolder.update(40));
		assertEquals(-1, FontHolder.update(40));
		FontHolder.reset();
		assertEquals(-1, FontHolder.update(40));
	}

	@Test
	public void newScoreTakesItsPlaceAndShiftsTheRest() throws IOException {
		HighScores.resetScores();
		Flags.mode = 0;
		Progress.score = 15000;
		HighScores.hide();
		HighScores.update(0);
		HighScores.saveScores();
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(Platform.readRecord("dicehs")));
		assertEquals(20000, in.readInt());
		in.readUTF();
		// 15000 is read second, between the default 20000 and 10000.
		assertEquals(15000, in.readInt());
		in.readUTF();
		assertEquals(10000, in.readInt());
	}
}
