/*
 * Reads a JSON value into a FlatColumn by taking the current token as a string and passing it to
 * the FlatColumn constructor; it pairs with FlatColSerializer, which writes the column as that
 * same string.
 */
package com.gp.util;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.gp.common.FlatColumn;

import java.io.IOException;

public class FlatColDeserializer extends JsonDeserializer<FlatColumn> {

	@Override
	public FlatColumn deserialize(JsonParser jp, DeserializationContext ctxt)
			throws IOException, JsonProcessingException {
		
		if(jp.getCurrentLocation().getSourceRef() instanceof FlatColumn)
		{
			return new FlatColumn(jp.getValueAsString());
		}
		else
		{
		
			return new FlatColumn(jp.getValueAsString());
		}
		
	}

	
}
