package com.gp.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.gp.common.FlatColumn;

import java.util.Map;

/**
 * The shared JSON mapper, with FlatColumn written and read as its column name.
 */
public class JsonUtils {

	public static final ObjectMapper JSON_MAPPER = new ObjectMapper();

	static {
		SimpleModule module = new SimpleModule();
		module.addSerializer(FlatColumn.class, new FlatColSerializer());
		module.addDeserializer(FlatColumn.class, new FlatColDeserializer());
		JSON_MAPPER.registerModule(module);
	}

	private JsonUtils() {}

	/**
	 * Reads a JSON object into a map whose values are of the given type.
	 */
	public static <T> Map<String, T> toMap(String json, Class<T> clazz) throws JsonProcessingException {
		return JSON_MAPPER.readValue(json,
				JSON_MAPPER.getTypeFactory().constructMapType(Map.class, String.class, clazz));
	}
}
