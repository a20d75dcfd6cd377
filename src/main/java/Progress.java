/**
 * The score of the round.
 */
public final class Progress {
	/**
	 * Static and mutable: the tests set it directly before scoring a round.
	 */
	public static int score;
}
