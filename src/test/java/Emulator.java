import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/**
 * Starts the game once in MicroEmulator's headless emulator, in this JVM and class loader, and
 * stops its frame loop: the tests run the frames themselves.
 */
final class Emulator {
	private static boolean started;

	/** Starts the game; a JAD file, if given, adds its app properties. */
	static synchronized void start(final String... jad) throws InterruptedException {
		// Only the first call starts the emulator; later calls just wait for the canvas and pause
		// it again.
		if (!started) {
			started = true;
			Thread thread = new Thread(new Runnable() {
				public void run() {
					String properties = jad.length == 0 ? "" : "--propertiesjad " + jad[0] + " ";
					Headless.main((properties + "--usesystemclassloader --rms memory DCDice").split(" "));
				}
			});
			thread.setDaemon(true);
			thread.start();
		}
		// Waits at most 400 × 50 ms = 20 s for the canvas to exist and reach a state of 0 or more.
		for (int wait = 0; wait < 400 && (MidletHost.canvas == null || MidletHost.canvas.state < 0); wait++) {
			Thread.sleep(50);
		}
		// With the canvas paused, only step() advances the game.
		MidletHost.canvas.paused = true;
	}

	/** Runs frames of 40 ms until the state is reached: fire in the boot's screens, back elsewhere. */
	static void runTo(int state) {
		for (int frame = 0; frame < 2000 && MidletHost.canvas.state != state; frame++) {
			MidletHost.canvas.step(40);
			// On every tenth frame, states 2, 8 and 24 get fire; all other states get back.
			if (frame % 10 == 9 && (MidletHost.canvas.state == 2 || MidletHost.canvas.state == 8 || MidletHost.canvas.state == 24)) {
				press(Canvas.KEY_NUM5);
			} else if (frame % 10 == 9) {
				MidletHost.canvas.keyEvent(MainCanvas.BACK_KEY, 3);
			}
		}
	}

	static void press(int key) {
		MidletHost.canvas.keyEvent(key, 0);
		MidletHost.canvas.keyEvent(key, 1);
		MidletHost.canvas.step(40);
	}
}
