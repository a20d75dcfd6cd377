/**
 * Fixed point numbers with 12 fraction bits: 4096 is 1.
 */
public final class Fixed {
	/** a / b in fixed point. */
	public static int ratio(int a, int b) {
		// For example, 1 / 2 gives 2048. A b of zero throws.
		return (int) (((long) a << 12) / b);
	}

	public static int multiply(int a, int b) {
		// For example, 2048 * 8192 (0.5 * 2) gives 4096.
		return (int) ((long) a * b >> 12);
	}
}
