package bxm.javaagent.common.util;

public abstract class StringUtils {

	/**
	 * True when the string holds at least one non-whitespace character.
	 */
	public static boolean hasText(String str) {
		if (str == null) {
			return false;
		}
		for (int i = 0; i < str.length(); i++) {
			if (!Character.isWhitespace(str.charAt(i))) {
				return true;
			}
		}
		return false;
	}
}
