/*
 * A Jackson bean for the invocation block of one metrics line: the call count, success and error
 * counts, duration ranges, counts per status code and per status class, bucket counts and
 * quantiles. Getters named with underscores, such as getSum_amount, share their JSON key with the
 * annotated field, so Jackson writes each value once.
 */
package com.tencent.femas.otel.domain.monitor.tsf;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

/**
 * The invocations of one series in one period.
 */
public class Invocation {
    /**
     * A primitive, so it is written as 0 when never set. In the tests it equals the calls the
     * series had in the period, such as 3 after three recorded 200 responses.
     */
    @JsonProperty("sum_amount")
    private long sumAmount;
    /**
     * Boxed like errorCount, so Jackson writes null when the count is not set.
     */
    @JsonProperty("success_count")
    private Long successCount;
    @JsonProperty("error_count")
    private Long errorCount;
    @JsonProperty("duration")
    private InvocationDuration duration;
    /**
     * One entry per status code seen in the period. The tests read the code and amount of entry 0.
     */
    @JsonProperty("status_code")
    private List<InvocationStatus> statusCodeList;
    @JsonProperty("status_serial")
    private InvocationStatusSerial statusSerial;
    /**
     * Bucket counts keyed "lower_upper".
     */
    @JsonProperty("boundaries")
    private Map<String, Long> boundaries;
    /**
     * Durations keyed by whole percent.
     */
    @JsonProperty("quantiles")
    private Map<String, Double> quantiles;

    /**
     * The underscore name gives the getter the same JSON key as the field.
     */
    public long getSum_amount() {
        return sumAmount;
    }

    public void setSumAmount(long sumAmount) {
        this.sumAmount = sumAmount;
    }

    public void setSuccessCount(Long successCount) {
        this.successCount = successCount;
    }

    public void setErrorCount(Long errorCount) {
        this.errorCount = errorCount;
    }

    public InvocationDuration getDuration() {
        return duration;
    }

    public void setDuration(InvocationDuration duration) {
        this.duration = duration;
    }

    public List<InvocationStatus> getStatus_code() {
        return statusCodeList;
    }

    public void setStatusCodeList(List<InvocationStatus> statusCodeList) {
        this.statusCodeList = statusCodeList;
    }

    public InvocationStatusSerial getStatus_serial() {
        return statusSerial;
    }

    public void setStatusSerial(InvocationStatusSerial statusSerial) {
        this.statusSerial = statusSerial;
    }

    public void setBoundaries(Map<String, Long> boundaries) {
        this.boundaries = boundaries;
    }

    public void setQuantiles(Map<String, Double> quantiles) {
        this.quantiles = quantiles;
    }
}
