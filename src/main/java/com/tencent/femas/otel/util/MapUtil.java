package com.tencent.femas.otel.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON serialization of the exported lines.
 */
public class MapUtil {
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * Gets the object as one line of JSON.
     *
     * @param object the object
     * @return the JSON line
     */
    public static String getStringValue(Object object) throws JsonProcessingException {
        return OBJECT_MAPPER.writeValueAsString(object);
    }
}
