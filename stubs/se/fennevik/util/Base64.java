/*
 * Stand-in for the maker's util library (se.fennevik.util), which no registry serves: Base64 text
 * of a number, through the JDK's encoder.
 */
package se.fennevik.util;

import java.nio.ByteBuffer;

public class Base64 {

	/** The eight bytes of value, most significant first, in Base64 without padding. */
	public static String encode(long value) {
		return java.util.Base64.getEncoder().withoutPadding().encodeToString(ByteBuffer.allocate(8).putLong(value).array());
	}
}
