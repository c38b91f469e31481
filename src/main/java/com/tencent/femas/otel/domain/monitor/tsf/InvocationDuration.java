/*
 * A Jackson bean for the duration block of one invocation. Each range field is named by its upper
 * edge in milliseconds, such as range100 for 50 to 100 ms, and the JSON keys follow the edges of
 * BOUNDARIES up to 2000. In the tests, calls of 30, 150 and 2500 ms put one count each in
 * range_50_ms, range_100_200_ms and range_2000_ms, with sum_ms 2680.
 */
package com.tencent.femas.otel.domain.monitor.tsf;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The durations of one series in one period, in milliseconds: the count in each range and the
 * sum, mean, max and min.
 */
public class InvocationDuration {
    /**
     * Calls of up to 50 ms, the first range.
     */
    @JsonProperty("range_50_ms")
    private Long range50;
    /**
     * Holds 50 to 100 ms, not up to 100. Each later field follows the same pattern up to
     * range2000.
     */
    @JsonProperty("range_50_100_ms")
    private Long range100;
    @JsonProperty("range_100_200_ms")
    private Long range200;
    @JsonProperty("range_200_300_ms")
    private Long range300;
    @JsonProperty("range_300_400_ms")
    private Long range400;
    @JsonProperty("range_400_500_ms")
    private Long range500;
    @JsonProperty("range_500_800_ms")
    private Long range800;
    @JsonProperty("range_800_1200_ms")
    private Long range1200;
    @JsonProperty("range_1200_1600_ms")
    private Long range1600;
    @JsonProperty("range_1600_2000_ms")
    private Long range2000;
    /**
     * Calls above 2000 ms. In the tests, a 2500 ms call lands here.
     */
    @JsonProperty("range_2000_ms")
    private Long rangeOther;
    /**
     * Boxed, unlike the mean, max and min, so it is written as null when unset.
     */
    @JsonProperty("sum_ms")
    private Double sumMs;
    /**
     * Like maxMs and minMs, it has no getter. The field annotation alone makes Jackson write it,
     * as 0.0 when never set.
     */
    @JsonProperty("avg_ms")
    private double avgMs;
    @JsonProperty("max_ms")
    private double maxMs;
    @JsonProperty("min_ms")
    private double minMs;

    public Long getRange_50_ms() {
        return range50;
    }

    public void setRange50(Long range50) {
        this.range50 = range50;
    }

    public Long getRange_50_100_ms() {
        return range100;
    }

    public void setRange100(Long range100) {
        this.range100 = range100;
    }

    public Long getRange_100_200_ms() {
        return range200;
    }

    public void setRange200(Long range200) {
        this.range200 = range200;
    }

    public Long getRange_200_300_ms() {
        return range300;
    }

    public void setRange300(Long range300) {
        this.range300 = range300;
    }

    public Long getRange_300_400_ms() {
        return range400;
    }

    public void setRange400(Long range400) {
        this.range400 = range400;
    }

    public Long getRange_400_500_ms() {
        return range500;
    }

    public void setRange500(Long range500) {
        this.range500 = range500;
    }

    public Long getRange_500_800_ms() {
        return range800;
    }

    public void setRange800(Long range800) {
        this.range800 = range800;
    }

    public Long getRange_800_1200_ms() {
        return range1200;
    }

    public void setRange1200(Long range1200) {
        this.range1200 = range1200;
    }

    public Long getRange_1200_1600_ms() {
        return range1600;
    }

    public void setRange1600(Long range1600) {
        this.range1600 = range1600;
    }

    public Long getRange_1600_2000_ms() {
        return range2000;
    }

    public void setRange2000(Long range2000) {
        this.range2000 = range2000;
    }

    public Long getRange_2000_ms() {
        return rangeOther;
    }

    public void setRangeOther(Long rangeOther) {
        this.rangeOther = rangeOther;
    }

    public Double getSum_ms() {
        return sumMs;
    }

    public void setSumMs(Double sumMs) {
        this.sumMs = sumMs;
    }

    public void setAvgMs(double avgMs) {
        this.avgMs = avgMs;
    }

    public void setMaxMs(double maxMs) {
        this.maxMs = maxMs;
    }

    public void setMinMs(double minMs) {
        this.minMs = minMs;
    }
}
