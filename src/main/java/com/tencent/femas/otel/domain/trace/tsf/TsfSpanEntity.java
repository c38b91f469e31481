/*
 * A Jackson bean for one line of the trace log. Each annotated field is written under its own Java
 * name, such as traceId, parentId, localEndpoint and tags. Times are in microseconds, and kind is
 * written as the enum constant's name.
 */
package com.tencent.femas.otel.domain.trace.tsf;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * One span line of the trace log.
 */
public class TsfSpanEntity {
    @JsonProperty
    private String traceId;
    /**
     * In the tests, a client span's parentId equals its server parent's span id.
     */
    @JsonProperty
    private String parentId;
    @JsonProperty
    private String id;
    @JsonProperty
    private Kind kind;
    /**
     * The span name, such as "GET /orders" in the tests.
     */
    @JsonProperty
    private String name;
    /**
     * Start in epoch microseconds.
     */
    @JsonProperty
    private long timestamp;
    /**
     * Duration in microseconds.
     */
    @JsonProperty
    private long duration;
    @JsonProperty
    private TsfEndpoint localEndpoint;
    @JsonProperty
    private TsfEndpoint remoteEndpoint;
    /**
     * Tag names come from attribute keys, some renamed, such as http.target to http.path, next to
     * derived tags like localInterface, remoteInterface and resultStatus.
     */
    @JsonProperty
    private Map<String, String> tags;

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Kind getKind() {
        return kind;
    }

    public void setKind(Kind kind) {
        this.kind = kind;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setLocalEndpoint(TsfEndpoint localEndpoint) {
        this.localEndpoint = localEndpoint;
    }

    public void setRemoteEndpoint(TsfEndpoint remoteEndpoint) {
        this.remoteEndpoint = remoteEndpoint;
    }

    public void setTags(Map<String, String> tags) {
        this.tags = tags;
    }

    /**
     * The span kind.
     */
    public enum Kind {
        /**
         * Jackson writes the constant name, which is the "SERVER" and "CLIENT" text the tests
         * check.
         */
        CLIENT, SERVER, INTERNAL
    }
}
