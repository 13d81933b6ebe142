/*
 * Stand-in for the maker's FAST library (se.fennevik.fast), which no registry serves: a message
 * that could not be decoded or encoded, with the message as far as it was decoded and the field.
 */
package se.fennevik.fast.io;

import java.io.IOException;

public class FastCodecException extends IOException {

	private final transient Object decodedMessage;
	private final String fastField;

	public FastCodecException(String message) {
		this(message, null, null);
	}

	public FastCodecException(String message, Object decodedMessage) {
		this(message, decodedMessage, null);
	}

	public FastCodecException(String message, Object decodedMessage, String fastField) {
		super(message);
		this.decodedMessage = decodedMessage;
		this.fastField = fastField;
	}

	/** The message decoded before the error, or null. */
	public Object getDecodedMessage() {
		return decodedMessage;
	}

	/** The name of the template field the error lies in, or null. */
	public String getFastField() {
		return fastField;
	}
}
