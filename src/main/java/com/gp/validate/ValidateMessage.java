/*
 * An immutable pair of a property name and a message, used as a validation result. Equality and
 * hash both use the two fields, so two messages with the same property and text count as one in a
 * set.
 */
package com.gp.validate;

import java.io.Serializable;
import java.util.Objects;

/**
 * A validation message on a property; equal by property and message.
 */
public class ValidateMessage implements Serializable {

	/**
	 * A fixed serialVersionUID keeps serialized messages readable after this class is recompiled.
	 */
	private static final long serialVersionUID = 1L;

	private final String property;

	private final String message;

	public ValidateMessage(String property, String message) {
		this.property = property;
		this.message = message;
	}

	public String getProperty() {
		return property;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) return true;
		if (!(other instanceof ValidateMessage)) return false;
		ValidateMessage that = (ValidateMessage) other;
		// Objects.equals lets a null property or message match another null.
		return Objects.equals(property, that.property) && Objects.equals(message, that.message);
	}

	@Override
	public int hashCode() {
		return Objects.hash(property, message);
	}

	@Override
	public String toString() {
		return property + ": " + message;
	}
}
