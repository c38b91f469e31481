package com.tencent.femas.otel.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Renames OpenTelemetry attribute keys to the span tag names.
 */
public class DefaultTagReplaceUtil {
    private static final Map<String, String> DEFAULT_TAGS = new HashMap<>();

    static {
        DEFAULT_TAGS.put("http.target", "http.path");
        DEFAULT_TAGS.put("http.route", "pathTemplate");
        DEFAULT_TAGS.put("db.statement", "sql");
        DEFAULT_TAGS.put("db.system", "remoteComponent");
        DEFAULT_TAGS.put("messaging.system", "remoteComponent");
    }

    /**
     * Gets the tag name for an attribute key, else the key unchanged.
     *
     * @param key the attribute key
     * @return the tag name
     */
    public static String replaceDefaultTags(String key) {
        return DEFAULT_TAGS.getOrDefault(key, key);
    }
}
