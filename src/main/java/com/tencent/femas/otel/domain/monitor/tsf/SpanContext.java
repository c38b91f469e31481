/*
 * A Jackson bean with one exemplar span of a metric series: the recorded value, its time in epoch
 * nanoseconds, the trace and span ids, and the sampled, remote and valid flags. Only setters
 * exist, so the field annotations are what make Jackson write these values.
 */
package com.tencent.femas.otel.domain.monitor.tsf;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A span recorded as an exemplar of a metric series.
 */
public class SpanContext {
    @JsonProperty("value")
    private double value;
    /**
     * Nanoseconds since the epoch, unlike the epoch seconds of the metrics line's timestamp.
     */
    @JsonProperty("epoch_nanos")
    private long epochNanos;
    @JsonProperty("trace_id")
    private String traceId;
    @JsonProperty("span_id")
    private String spanId;
    @JsonProperty("sample")
    private boolean sample;
    @JsonProperty("remote")
    private boolean remote;
    @JsonProperty("valid")
    private boolean valid;

    public void setValue(double value) {
        this.value = value;
    }

    public void setEpochNanos(long epochNanos) {
        this.epochNanos = epochNanos;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public void setSpanId(String spanId) {
        this.spanId = spanId;
    }

    public void setSample(boolean sample) {
        this.sample = sample;
    }

    public void setRemote(boolean remote) {
        this.remote = remote;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }
}
