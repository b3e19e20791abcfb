public final class MathUtil {
	/**
	 * The integer length of the vector (dx, dy).
	 */
	public static int distance(int dx, int dy) {
		// The squares are taken in double so large values cannot overflow int. The result is
		// truncated: (3, 4) gives 5 and (1, 1) gives 1.
		return (int) Math.sqrt((double) dx * dx + (double) dy * dy);
	}
}
