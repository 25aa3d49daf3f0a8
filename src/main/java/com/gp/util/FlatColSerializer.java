/*
 * Writes a FlatColumn to JSON as a bare string holding its getColumn value, so FlatColDeserializer
 * can read it back.
 */
package com.gp.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.gp.common.FlatColumn;

import java.io.IOException;

public class FlatColSerializer extends JsonSerializer<FlatColumn> {

	
	@Override
	public void serialize(FlatColumn value, JsonGenerator gen, SerializerProvider serializers)
			throws IOException, JsonProcessingException {
		
		// Any non-null value passes this check, so the column text is written in place of a JSON
		// object with fields.
		if(value instanceof FlatColumn)
		{
			gen.writeString(value.getColumn());
		}
		else
		{
			serializers.defaultSerializeValue(value, gen);
		}
        
	}

	
}
