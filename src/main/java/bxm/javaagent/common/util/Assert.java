package bxm.javaagent.common.util;

/**
 * Each check throws an IllegalArgumentException with the given message when it fails.
 */
public abstract class Assert {

	public static void hasText(String text, String message) {
		if (!StringUtils.hasText(text)) {
			throw new IllegalArgumentException(message);
		}
	}

	public static void hasLength(String text, String message) {
		if (text == null || text.length() == 0) {
			throw new IllegalArgumentException(message);
		}
	}

	public static void notNull(Object object, String message) {
		if (object == null) {
			throw new IllegalArgumentException(message);
		}
	}
}
