/**
 * What the MIDlet hands on: the MIDlet itself, the engine canvas, the repaint flag and links.
 */
public final class MidletHost {
	public static DCDice midlet;
	public static MainCanvas canvas;
	public static boolean dirty;

	public static void platformRequest(String url) {
		checkLink(url);
	}

	/** Asks the device to open url; false when it cannot. */
	public static boolean checkLink(String url) {
		try {
			// Its boolean result is dropped; true means only that no exception came back.
			midlet.platformRequest(url);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
