package com.tencent.femas.otel.config;

import java.util.Arrays;
import java.util.List;

/**
 * The metric names, quantiles and histogram boundaries that the metrics transformer reads.
 */
public class FemasTraceConfig {
    public static final List<String> METRICS_NAME_LIST_FOR_CLIENT = Arrays.asList("http.client.duration", "rpc.client.duration");
    public static final List<String> METRICS_NAME_LIST_FOR_SERVER = Arrays.asList("http.server.duration", "rpc.server.duration");
    /**
     * Whole percents, in ascending order.
     */
    public static final List<Integer> QUANTILES = Arrays.asList(50, 75, 90, 95, 99);
    /**
     * One edge per duration range of InvocationDuration, in milliseconds.
     */
    public static final List<Double> BOUNDARIES = Arrays.asList(50D, 100D, 200D, 300D, 400D, 500D, 800D, 1200D, 1600D, 2000D, 60000D);
    /**
     * Whether metric lines carry the exemplars' span contexts (femas.metrics.contain.span).
     */
    public static boolean containSpanInMetrics = false;
}
