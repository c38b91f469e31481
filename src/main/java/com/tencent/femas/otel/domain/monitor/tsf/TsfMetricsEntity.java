/*
 * A Jackson bean for one line of the metrics log. It carries the kind, the time and the period,
 * the category and tags, the invocation counts, both endpoints, and optionally exemplar spans.
 * Most fields have only setters, so their annotations decide the JSON keys.
 */
package com.tencent.femas.otel.domain.monitor.tsf;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

/**
 * One invocation line of the metrics log: a series and its period.
 */
public class TsfMetricsEntity {
    /**
     * The series side as text. The tests read "SERVER" for server durations and "CLIENT" for
     * client durations.
     */
    @JsonProperty("kind")
    private String kind;
    /**
     * Epoch seconds.
     */
    @JsonProperty("timestamp")
    private long timestamp;
    /**
     * Seconds are assumed from the timestamp's unit, though nothing shown sets the value.
     */
    @JsonProperty("period")
    private int period;
    @JsonProperty("category")
    private String category;
    @JsonProperty("tags")
    private Map<String, String> tags;
    @JsonProperty("invocation")
    private Invocation invocation;
    /**
     * The tests read the service, interface and method here for server lines, and the remote side
     * for client lines.
     */
    @JsonProperty("local")
    private MetricsEndpoint local;
    @JsonProperty("remote")
    private MetricsEndpoint remote;
    /**
     * Exemplar spans, carried when femas.metrics.contain.span is set.
     */
    @JsonProperty("span_list")
    private List<SpanContext> spanList;

    public void setKind(String kind) {
        this.kind = kind;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setTags(Map<String, String> tags) {
        this.tags = tags;
    }

    public Invocation getInvocation() {
        return invocation;
    }

    public void setInvocation(Invocation invocation) {
        this.invocation = invocation;
    }

    public void setLocal(MetricsEndpoint local) {
        this.local = local;
    }

    public void setRemote(MetricsEndpoint remote) {
        this.remote = remote;
    }

    public void setSpanList(List<SpanContext> spanList) {
        this.spanList = spanList;
    }
}
