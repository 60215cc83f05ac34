/*
 * Stand-in for the service container's Assert, which is not to be had. The dispatcher that the
 * agent generates calls hasText on the operation name.
 */
package bxm.common.util;

public abstract class Assert {

	public static void hasText(String text, String message) {
		if (text == null || text.trim().length() == 0) {
			throw new IllegalArgumentException(message);
		}
	}
}
