/*
 * Checks that JsonUtils.JSON_MAPPER writes a FlatColumn as its bare column-name string and reads
 * one back from a plain string, both as a map value and as a list element.
 */
package com.gp.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.core.type.TypeReference;
import com.gp.common.FlatColumn;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class FlatColSerializerTest {

    @Test
    void flatColumnIsWrittenAndReadAsItsName() throws Exception {
        Map<String, FlatColumn> cols = Map.of("col", new FlatColumn("modify_time"));
        String json = JsonUtils.JSON_MAPPER.writeValueAsString(cols);
        assertEquals("{\"col\":\"modify_time\"}", json);

        // The TypeReference keeps the generic value type, so Jackson builds FlatColumn objects
        // instead of plain strings.
        Map<String, FlatColumn> back = JsonUtils.JSON_MAPPER.readValue(json,
                new TypeReference<Map<String, FlatColumn>>() {});
        assertEquals("modify_time", back.get("col").getColumn());
        List<FlatColumn> list = JsonUtils.JSON_MAPPER.readValue("[\"a\",\"b\"]",
                new TypeReference<List<FlatColumn>>() {});
        assertEquals("b", list.get(1).getColumn());
    }
}
