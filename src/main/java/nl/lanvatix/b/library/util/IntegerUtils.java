/*
 * Parses decimal or given-radix integers, returning a fallback (zero when none is passed) instead
 * of throwing on null, malformed or out-of-range text.
 */
package nl.lanvatix.b.library.util;

public final class IntegerUtils {
	public static final int parseInt(String string) {
		return IntegerUtils.parseInt(string, 0); 
	}
	public static final int parseInt(String string, int defaultValue) {
		try {
			return Integer.parseInt(string);
		}
		catch (Exception exception) {
			return defaultValue;
		}
	}
	public static final int parseInt(String string, int radix, int defaultValue) {
		try {
			return Integer.parseInt(string, radix);
		}
		catch (Exception exception) {
			return defaultValue;
		}
	}
}
