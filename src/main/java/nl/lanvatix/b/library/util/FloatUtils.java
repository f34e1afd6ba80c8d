package nl.lanvatix.b.library.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class FloatUtils {
	/**
	 * Rounds to at most the given number of decimals and drops trailing zeros, for example 10f
	 * gives "10" and 2.25f with 1 decimal gives "2.3".
	 */
	public static final String toString(float value, int decimals) {
		// Float.toString first, so 0.1f counts as 0.1 and not as its longer exact binary value.
		return new BigDecimal(Float.toString(value)).setScale(decimals, RoundingMode.HALF_UP)
				.stripTrailingZeros().toPlainString();
	}
}
