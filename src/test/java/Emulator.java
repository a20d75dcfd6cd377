import org.microemu.app.Headless;

/** Starts the game once in MicroEmulator's headless emulator, in this JVM and class loader. */
final class Emulator {
	private static boolean started;

	static synchronized void start() throws InterruptedException {
		if (!started) {
			started = true;
			Thread thread = new Thread(new Runnable() {
				public void run() {
					Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "DCDice" });
				}
			});
			thread.setDaemon(true);
			thread.start();
		}
		for (int wait = 0; wait < 400 && (MidletHost.canvas == null || Platform.readRecord("dicestats") == null); wait++) {
			Thread.sleep(50);
		}
	}
}
