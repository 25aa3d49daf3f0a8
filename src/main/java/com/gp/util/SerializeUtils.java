/*
 * Converts an object to bytes with Java object serialization and back. Any IOException, or a
 * ClassNotFoundException on reading, is wrapped in the unchecked AbnormalException, so callers
 * handle no checked exceptions.
 */
package com.gp.util;

import com.gp.exception.AbnormalException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Java serialization to and from bytes; failures raise AbnormalException.
 */
public class SerializeUtils {

	private SerializeUtils() {}

	public static byte[] serialize(Object object) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream output = new ObjectOutputStream(bytes)) {
			output.writeObject(object);
		} catch (IOException e) {
			throw new AbnormalException(e);
		}
		// The bytes are read only after try-with-resources has closed, and so flushed, the object
		// stream. Reading them inside the try could leave buffered bytes out.
		return bytes.toByteArray();
	}

	public static Object deserialize(byte[] data) {
		try (ObjectInputStream input = new ObjectInputStream(new ByteArrayInputStream(data))) {
			return input.readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new AbnormalException(e);
		}
	}
}
