/**
 * The game mode of the round, and the round's flag bits.
 */
public final class Flags {
	public static int mode;
	public static int bits;

	/**
	 * True if any bit of the mask is set.
	 */
	public static boolean isSet(int bit) {
		return (bits & bit) != 0;
	}
}
