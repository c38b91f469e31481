/*
 * Turns OpenTelemetry histogram points for client or server call durations into serialized TSF
 * metrics records, one JSON-style string per point. generateData picks the kind from the metric
 * name and builds an entity for each point with generateTsfMetricsEntity. Because the points are
 * cumulative, it keeps a copy of each point's entity in lastPeriodMetricsMap, under a key made
 * from name, kind and attributes, so the next call can subtract it through computeRealMetrics.
 * generateTsfMetricsEntity maps attributes onto local and remote endpoints and tags, estimates
 * quantiles by interpolating inside buckets, and folds bucket counts into fixed duration ranges.
 * Shared settings come from FemasTraceConfig and FemasOtelContext.
 */
package com.tencent.femas.otel.transformer.metrics;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.tencent.femas.otel.config.FemasOtelContext;
import com.tencent.femas.otel.config.FemasTraceConfig;
import com.tencent.femas.otel.domain.monitor.tsf.Invocation;
import com.tencent.femas.otel.domain.monitor.tsf.InvocationDuration;
import com.tencent.femas.otel.domain.monitor.tsf.InvocationStatus;
import com.tencent.femas.otel.domain.monitor.tsf.InvocationStatusSerial;
import com.tencent.femas.otel.domain.monitor.tsf.MetricsEndpoint;
import com.tencent.femas.otel.domain.monitor.tsf.SpanContext;
import com.tencent.femas.otel.domain.monitor.tsf.TsfMetricsEntity;
import com.tencent.femas.otel.domain.trace.tsf.TsfSpanEntity;
import com.tencent.femas.otel.util.MapUtil;

import io.opentelemetry.api.trace.SpanKind;
import io.opentelemetry.sdk.metrics.data.DoubleExemplarData;
import io.opentelemetry.sdk.metrics.data.MetricData;
import io.opentelemetry.sdk.metrics.internal.data.ImmutableHistogramPointData;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class TsfMetricsTransformer implements FemasMetricsTransformer {
    public static final Logger logger = Logger.getLogger(TsfMetricsTransformer.class.getName());
    /**
     * Holds the previous call's cumulative entity for each series key from findMetricsKey. The
     * shown code only adds or replaces entries, so a key stays until the same series reports
     * again.
     */
    private Map<String, TsfMetricsEntity> lastPeriodMetricsMap = new HashMap<>();

    @Override
    public String getName() {
        return "tsf-metrics";
    }

    /**
     * Returns null, not an empty list, for metric names in neither configured list. Otherwise it
     * returns one string per point whose invocation count for this period is nonzero. Points that
     * generateTsfMetricsEntity filters out, or that fail to serialize, are dropped.
     */
    @Override
    public List<String> generateData(MetricData metricData) throws JsonProcessingException {
        String kind;
        if (FemasTraceConfig.METRICS_NAME_LIST_FOR_CLIENT.contains(metricData.getName())) {
            // The kind is the upper-case enum name, "CLIENT" or "SERVER", and
            // generateTsfMetricsEntity compares it against SpanKind names.
            kind = TsfSpanEntity.Kind.CLIENT.name().toUpperCase(Locale.ROOT);
        } else if (FemasTraceConfig.METRICS_NAME_LIST_FOR_SERVER.contains(metricData.getName())) {
            kind = TsfSpanEntity.Kind.SERVER.name().toUpperCase(Locale.ROOT);
        } else {
            return null;
        }
        List<String> result = new ArrayList<>(metricData.getData().getPoints().size());
        // The points are cast to histogram points, so only histogram metrics are expected to reach
        // this path.
        for (ImmutableHistogramPointData pointData : (Collection<ImmutableHistogramPointData>) metricData.getData().getPoints()) {
            TsfMetricsEntity currentPeriodTsfMetricsEntity = generateTsfMetricsEntity(pointData, kind, metricData.getName());
            // The points are cumulative: keep a fresh entity of this period's point for the next
            // one, and subtract the last period's from this one.
            if (null != currentPeriodTsfMetricsEntity) {
                // Map.put returns the entry it replaces, so one call both stores this period's
                // copy and fetches last period's. On a series' first appearance nothing is
                // replaced and no subtraction happens, so the first record carries the full
                // cumulative totals.
                TsfMetricsEntity lastPeriodTsfMetricsEntity = lastPeriodMetricsMap.put(findMetricsKey(pointData, kind, metricData.getName()),
                        generateTsfMetricsEntity(pointData, kind, metricData.getName()));
                if (null != lastPeriodTsfMetricsEntity) {
                    computeRealMetrics(lastPeriodTsfMetricsEntity, currentPeriodTsfMetricsEntity);
                }
            }
            // The count checked here is already the per-period delta after subtraction. A series
            // with no new calls since the last export produces no record, but its stored copy is
            // still refreshed.
            if (null == currentPeriodTsfMetricsEntity || currentPeriodTsfMetricsEntity.getInvocation().getSum_amount() == 0) {
                continue;
            }
            try {
                // A serialization failure only logs a warning and skips this point; the remaining
                // points are still processed.
                result.add(MapUtil.getStringValue(currentPeriodTsfMetricsEntity));
            } catch (JsonProcessingException e) {
                logger.log(Level.WARNING, "generateData error {0}", e);
            }
        }
        // The logged size grows with the number of distinct attribute combinations seen so far.
        logger.log(Level.FINE, "MetricsData MapSize: {0}", lastPeriodMetricsMap.size());
        return result;
    }

    /**
     * Has an empty body, so the entries in lastPeriodMetricsMap are left as they are.
     */
    @Override
    public void clear() {
    }

    /**
     * Converts the current cumulative entity into a per-period delta in place by subtracting last
     * period's values field by field. lastPeriodTsfMetricsEntity is only read. The maximum,
     * minimum, quantiles and boundaries map keep the current cumulative values.
     */
    private void computeRealMetrics(TsfMetricsEntity lastPeriodTsfMetricsEntity,
                                    TsfMetricsEntity currentPeriodTsfMetricsEntity) {
        Invocation lastInvocation = lastPeriodTsfMetricsEntity.getInvocation();
        Invocation currentInvocation = currentPeriodTsfMetricsEntity.getInvocation();
        // Each setter pairs with the getter used for the same range in generateTsfMetricsEntity's
        // bucket loop. For example, setRangeOther writes the value read by getRange_2000_ms, and
        // setRange100 the value read by getRange_50_100_ms.
        currentInvocation.getDuration().setRangeOther(currentInvocation.getDuration().getRange_2000_ms() - lastInvocation.getDuration().getRange_2000_ms());
        currentInvocation.getDuration().setRange2000(currentInvocation.getDuration().getRange_1600_2000_ms() - lastInvocation.getDuration().getRange_1600_2000_ms());
        currentInvocation.getDuration().setRange1600(currentInvocation.getDuration().getRange_1200_1600_ms() - lastInvocation.getDuration().getRange_1200_1600_ms());
        currentInvocation.getDuration().setRange1200(currentInvocation.getDuration().getRange_800_1200_ms() - lastInvocation.getDuration().getRange_800_1200_ms());
        currentInvocation.getDuration().setRange800(currentInvocation.getDuration().getRange_500_800_ms() - lastInvocation.getDuration().getRange_500_800_ms());
        currentInvocation.getDuration().setRange500(currentInvocation.getDuration().getRange_400_500_ms() - lastInvocation.getDuration().getRange_400_500_ms());
        currentInvocation.getDuration().setRange400(currentInvocation.getDuration().getRange_300_400_ms() - lastInvocation.getDuration().getRange_300_400_ms());
        currentInvocation.getDuration().setRange300(currentInvocation.getDuration().getRange_200_300_ms() - lastInvocation.getDuration().getRange_200_300_ms());
        currentInvocation.getDuration().setRange200(currentInvocation.getDuration().getRange_100_200_ms() - lastInvocation.getDuration().getRange_100_200_ms());
        currentInvocation.getDuration().setRange100(currentInvocation.getDuration().getRange_50_100_ms() - lastInvocation.getDuration().getRange_50_100_ms());
        currentInvocation.getDuration().setRange50(currentInvocation.getDuration().getRange_50_ms() - lastInvocation.getDuration().getRange_50_ms());

        // For example, a current count of 30 minus a last count of 20 leaves 10 invocations in
        // this period.
        currentInvocation.setSumAmount(currentInvocation.getSum_amount() - lastInvocation.getSum_amount());
        if (currentInvocation.getSum_amount() > 0) {
            currentInvocation.getDuration().setSumMs(currentInvocation.getDuration().getSum_ms() - lastInvocation.getDuration().getSum_ms());
            // For example, a current sum of 1500 ms minus a last sum of 900 ms leaves 600 ms. 600
            // divided by 10 calls gives an average of 60.00, rounded to two decimals half-up.
            BigDecimal avgMs = BigDecimal.valueOf(currentInvocation.getDuration().getSum_ms().doubleValue()).divide(new BigDecimal(currentInvocation.getSum_amount()), 2, RoundingMode.HALF_UP);
            currentInvocation.getDuration().setAvgMs(avgMs.doubleValue());
        } else {
            // With no new invocations, the sum and average are zeroed instead of dividing by a
            // zero count.
            currentInvocation.getDuration().setSumMs(0.0D);
            currentInvocation.getDuration().setAvgMs(0.0D);
        }
        // Each status category counter is differenced in the same way as the duration ranges.
        InvocationStatusSerial currentStatusSerial = currentInvocation.getStatus_serial();
        InvocationStatusSerial lastStatusSerial = lastInvocation.getStatus_serial();
        currentStatusSerial.setInformational(currentStatusSerial.getInformational() - lastStatusSerial.getInformational());
        currentStatusSerial.setSuccessful(currentStatusSerial.getSuccessful() - lastStatusSerial.getSuccessful());
        currentStatusSerial.setRedirection(currentStatusSerial.getRedirection() - lastStatusSerial.getRedirection());
        currentStatusSerial.setClientError(currentStatusSerial.getClient_error() - lastStatusSerial.getClient_error());
        currentStatusSerial.setServerError(currentStatusSerial.getServer_error() - lastStatusSerial.getServer_error());
        currentStatusSerial.setTimeoutError(currentStatusSerial.getTimeout_error() - lastStatusSerial.getTimeout_error());
        currentStatusSerial.setUnavailableError(currentStatusSerial.getUnavailable_error() - lastStatusSerial.getUnavailable_error());
        currentStatusSerial.setConnectError(currentStatusSerial.getConnect_error() - lastStatusSerial.getConnect_error());
        currentStatusSerial.setOtherError(currentStatusSerial.getOther_error() - lastStatusSerial.getOther_error());
        // Builds a lookup of last period's amount per status code. Codes are unique here because
        // generateTsfMetricsEntity always sets a single-element status list.
        Map<String, Long> lastCodeMap = lastInvocation.getStatus_code().stream().collect(Collectors.toMap(InvocationStatus::getCode, InvocationStatus::getAmount));
        // A code with no entry in last period's lookup keeps its full current amount.
        currentInvocation.getStatus_code().forEach(status -> {
            if (lastCodeMap.containsKey(status.getCode())) {
                status.setAmount(status.getAmount() - lastCodeMap.get(status.getCode()));
            }
        });
    }

    /**
     * Builds the series identity used for delta tracking. For a metric named m, kind SERVER and
     * one attribute http.method=GET, the key is m_SERVER_http.method_GET. Attributes are appended
     * in the iteration order of pointData.getAttributes().
     */
    private String findMetricsKey(ImmutableHistogramPointData pointData, String kind, String metricsName) {
        StringBuilder sb = new StringBuilder();
        sb.append(metricsName).append("_").append(kind);
        pointData.getAttributes().forEach((k, v) -> {
            sb.append("_").append(k.getKey()).append("_").append(v.toString());
        });
        return sb.toString();
    }

    /**
     * Assigns the entire point's count to a single status outcome, since one point carries one
     * status code. Codes starting with 1 or 2 count every call as a success and set the error
     * count to 0. All other codes count every call as an error.
     */
    private void setStatusCode(Long count, String code, Invocation invocation, InvocationStatus invocationStatus, InvocationStatusSerial invocationStatusSerial) {
        invocationStatus.setCode(code);
        // Only the first character is checked. For example, "404" becomes client error = count,
        // error count = count and success count = 0.
        if (code.startsWith("1") || code.startsWith("2")) {
            invocation.setSuccessCount(count);
            invocation.setErrorCount(0L);
            if (code.startsWith("1")) {
                invocationStatusSerial.setInformational(count);
            } else if (code.startsWith("2")) {
                invocationStatusSerial.setSuccessful(count);
            }
        } else {
            invocation.setSuccessCount(0L);
            invocation.setErrorCount(count);
            if (code.startsWith("3")) {
                invocationStatusSerial.setRedirection(count);
            } else if (code.startsWith("4")) {
                invocationStatusSerial.setClientError(count);
            } else if (code.startsWith("5")) {
                invocationStatusSerial.setServerError(count);
            } else {
                // Any code whose first character is not 1 through 5 falls through to the
                // other-error counter.
                invocationStatusSerial.setOtherError(count);
            }
        }
    }

    /**
     * Builds one cumulative TSF entity from a histogram point. It returns null when the remote
     * host:port is in the disabled IP list, or when the local interface is a disabled service. In
     * that case generateData neither stores nor emits the point.
     */
    private TsfMetricsEntity generateTsfMetricsEntity(ImmutableHistogramPointData pointData, String kind, String metricsName) {
        TsfMetricsEntity tsfMetricsEntity = new TsfMetricsEntity();
        tsfMetricsEntity.setKind(kind);
        // Converts epoch nanoseconds to whole seconds by integer division, dropping the fraction.
        tsfMetricsEntity.setTimestamp(pointData.getEpochNanos() / 1000000000);
        // The period is fixed at 60 whatever export interval actually produced the point.
        tsfMetricsEntity.setPeriod(60);
        MetricsEndpoint localEndpoint = new MetricsEndpoint();
        MetricsEndpoint remoteEndpoint = new MetricsEndpoint();
        localEndpoint.setService(FemasOtelContext.getFemasOtelContext().getServiceName());
        // These local host and service defaults can be overridden later by the http.host attribute
        // and the extension.service.name tag.
        localEndpoint.setHost(FemasOtelContext.getFemasOtelContext().getInetAddress().getHostAddress());
        Invocation invocation = new Invocation();
        InvocationDuration invocationDuration = new InvocationDuration();
        InvocationStatus invocationStatus = new InvocationStatus();
        InvocationStatusSerial invocationStatusSerial = new InvocationStatusSerial();
        Map<String, String> tags = new HashMap<>();
        // 将OpenTelemetry中的标签进行处理
        pointData.getAttributes().forEach((k, v) -> {
            // For client metrics the HTTP method describes the remote call; otherwise it is the
            // local handler's method.
            if (k.getKey().equals("http.method")) {
                if (FemasTraceConfig.METRICS_NAME_LIST_FOR_CLIENT.contains(metricsName)) {
                    remoteEndpoint.setMethod(v.toString());
                } else {
                    localEndpoint.setMethod(v.toString());
                }
            } else if (k.getKey().equals("http.host")) {
                String value = v.toString();
                if (value.contains(":")) {
                    String[] strings = value.split(":");
                    localEndpoint.setHost(strings[0]);
                    try {
                        localEndpoint.setPort(Integer.parseInt(strings[1]));
                    } catch (Exception e) {
                        logger.log(Level.WARNING, "parse port error, key: [http.host], value: {0}", value);
                    }
                }
            } else if (k.getKey().equals("net.peer.ip")) {
                remoteEndpoint.setHost(v.toString());
            } else if (k.getKey().equals("net.peer.port")) {
                try {
                    remoteEndpoint.setPort(Integer.parseInt(v.toString()));
                } catch (Exception e) {
                    logger.log(Level.WARNING, "parse port error, key: [net.peer.port], value: {0}", v);
                }
            } else if (k.getKey().equals("http.url")) {
                String value = v.toString();
                if (value.contains("http")) {
                    int beginIndex = value.indexOf(":");
                    int pathIndex = value.indexOf("/", beginIndex + 3);
                    if (pathIndex >= 0) {
                        value = value.substring(pathIndex);
                    }
                }
                // The remote interface is set from the URL only if nothing set it earlier in the
                // attribute iteration, while the remote path is always overwritten.
                if (StringUtils.isBlank(remoteEndpoint.getInterface())) {
                    remoteEndpoint.setHttpInterface(value);
                }
                remoteEndpoint.setPath(value);
            } else if (k.getKey().equals("net.peer.name")) {
                // net.peer.name fills service and host only when they are still empty. So
                // peer.service and net.peer.ip take precedence over it whichever order the
                // attributes arrive in.
                if (StringUtils.isEmpty(remoteEndpoint.getService())) {
                    remoteEndpoint.setService(v.toString());
                }
                if (StringUtils.isEmpty(remoteEndpoint.getHost())) {
                    remoteEndpoint.setHost(v.toString());
                }
            } else if (k.getKey().equals("peer.service")) {
                remoteEndpoint.setService(v.toString());
            } else if (k.getKey().equals("http.route")) {
                localEndpoint.setHttpInterface(v.toString());
            } else if (k.getKey().equals("http.target")) {
                localEndpoint.setPath(v.toString());
            }
            else if (k.getKey().equals("localComponent")) {
                // The category is upper-cased; without this attribute it defaults to "MS" further
                // down.
                tsfMetricsEntity.setCategory(v.toString().toUpperCase(Locale.ROOT));
            }
            else if (k.getKey().equals("tsf-msgw-apiPath")) {
                // Compares against SpanKind.CLIENT.name(), which matches the "CLIENT" kind string
                // built in generateData.
                if (kind.equals(SpanKind.CLIENT.name())) {
                    remoteEndpoint.setHttpInterface(v.toString());
                }
                tags.put(k.getKey(), v.toString());
            }
            else if (k.getKey().equals("tsf-msgw-path")) {
                localEndpoint.setHttpInterface(v.toString());
                tags.put(k.getKey(), v.toString());
            }
            else if (k.getKey().equals("rpc.service")) {
                // The RPC service and method describe the local endpoint on the server side and
                // the remote endpoint on the client side.
                if (kind.equals(SpanKind.SERVER.name().toUpperCase(Locale.ROOT))) {
                    localEndpoint.setHttpInterface(v.toString());
                } else {
                    remoteEndpoint.setHttpInterface(v.toString());
                }
            }
            else if (k.getKey().equals("rpc.method")) {
                if (kind.equals(SpanKind.SERVER.name().toUpperCase(Locale.ROOT))) {
                    localEndpoint.setMethod(v.toString());
                } else {
                    remoteEndpoint.setMethod(v.toString());
                }
            }
            else if (k.getKey().equals("extension.local.interface")) {
                // The extension.local attributes act only as fallbacks and never replace an
                // interface or method that is already set.
                if (StringUtils.isEmpty(localEndpoint.getInterface())) {
                    localEndpoint.setHttpInterface(v.toString());
                }
            }
            else if (k.getKey().equals("extension.local.method")) {
                if (StringUtils.isEmpty(localEndpoint.getMethod())) {
                    localEndpoint.setMethod(v.toString());
                }
            } else {
                // All unrecognised attributes become tags. This includes extension.service.name,
                // extension.http.code and http.status_code, which are read back from the tags
                // after this loop.
                tags.put(k.getKey(), v.toString());
            }
        });

        tsfMetricsEntity.setTags(tags);
        if (StringUtils.isBlank(tsfMetricsEntity.getCategory())) {
            tsfMetricsEntity.setCategory("MS");
        }

        invocation.setSumAmount(pointData.getCount());
        invocationStatus.setAmount(pointData.getCount());
        // A point with no invocations has no average; generateData skips it.
        BigDecimal avgMs = pointData.getCount() == 0 ? BigDecimal.ZERO : BigDecimal.valueOf(pointData.getSum()).divide(new BigDecimal(pointData.getCount()), 2, RoundingMode.HALF_UP);
        invocationDuration.setAvgMs(avgMs.doubleValue());
        invocationDuration.setSumMs(pointData.getSum());
        invocationDuration.setMaxMs(pointData.getMax());
        invocationDuration.setMinMs(pointData.getMin());
        invocation.setDuration(invocationDuration);
        invocation.setStatusCodeList(Collections.singletonList(invocationStatus));
        invocation.setStatusSerial(invocationStatusSerial);
        // Maps a "lower_upper" label to each bucket's own count (not a cumulative count), with
        // lower starting at "0".
        HashMap<String, Long> boundaries = new HashMap<>();
        String lastBoundary = "0";
        HashMap<String, Double> quantiles = new HashMap<>(FemasTraceConfig.QUANTILES.size());
        long count = 0L;
        int leftIndex = 0; // 左分位数下标，为提供计算效率
        int leftPercent = 0; // 左百分比
        long leftCount = 0L; //左累计个数
        // 极限情况
        if (pointData.getCount() == 1) {
            // With one call, every quantile is that call's duration, which is the point's maximum.
            for (int j = 0; j < FemasTraceConfig.QUANTILES.size(); j++) {
                int currentQuantile = FemasTraceConfig.QUANTILES.get(j);
                quantiles.put(String.valueOf(currentQuantile), pointData.getMax());
            }
        }
        // Walks the explicit boundaries. A histogram point has one more count than boundaries, and
        // that last overflow count is handled after the loop.
        for (int i = 0; i < pointData.getBoundaries().size(); i++) {
            // For boundaries 50 and 100 this records "0_50" and then "50_100", and lastBoundary
            // becomes "100".
            boundaries.put(lastBoundary + "_" + pointData.getBoundaries().get(i).intValue(), pointData.getCounts().get(i));
            lastBoundary = String.valueOf(pointData.getBoundaries().get(i).intValue());
            // 左开右闭: a bucket holds the values above its lower boundary, up to and including its upper one
            if (pointData.getCount() > 1) {
                // 左右边界
                double leftValue; // 左边界
                double rightValue; // 右边界
                if (i == 0) { // 第一个边界
                    // The first bucket is interpolated from the observed minimum rather than 0.
                    // Edges come from FemasTraceConfig.BOUNDARIES, so the point's boundaries are
                    // expected to match that list.
                    leftValue = pointData.getMin();
                    rightValue = FemasTraceConfig.BOUNDARIES.get(0);
                } else if (i == pointData.getBoundaries().size() - 1) { // 最后一个边界
                    leftValue = FemasTraceConfig.BOUNDARIES.get(i - 1);
                    // The bucket at the final explicit boundary is interpolated up to the observed
                    // maximum instead of its configured edge.
                    rightValue = pointData.getMax();
                } else {
                    leftValue = FemasTraceConfig.BOUNDARIES.get(i - 1);
                    rightValue = FemasTraceConfig.BOUNDARIES.get(i);
                }
                long currentCount = pointData.getCounts().get(i); // 当前个数
                count += currentCount; // 累计个数

                // Cumulative share of calls up to this bucket, as a whole percent rounded half-up.
                // For example, 4 of 10 calls gives 40.
                int currentPercent = BigDecimal.valueOf(count * 100L).divide(BigDecimal.valueOf(pointData.getCount()), RoundingMode.HALF_UP).intValue(); // 当前百分比
                // Only quantiles from leftIndex onward are tested. Quantiles are resolved in
                // rising bucket order, so earlier ones were already placed.
                for (int j = leftIndex; j < FemasTraceConfig.QUANTILES.size(); j++) { // 遍历所有分位数
                    int currentQuantile = FemasTraceConfig.QUANTILES.get(j); // 当前分位
                    // 当前分位在左右百分比之间
                    if (leftPercent <= currentQuantile && currentPercent > currentQuantile) {
                        // 对应分位应该在的个数位置
                        BigDecimal reqIndex = BigDecimal.valueOf(currentQuantile).divide(BigDecimal.valueOf(100L), 2, RoundingMode.HALF_UP).multiply(BigDecimal.valueOf(pointData.getCount()));
                        // 占位个数/总共个数
                        BigDecimal reqCurIndex = reqIndex.subtract(BigDecimal.valueOf(leftCount)).divide(BigDecimal.valueOf(currentCount), 2, RoundingMode.HALF_UP);
                        // 分位统计值等于公式l + nx/N因而就（r - l）*(nx/N)+l
                        double quantileValue = (rightValue - leftValue) * reqCurIndex.doubleValue() + leftValue;
                        // Example: 10 calls, 4 in earlier buckets, 6 in this bucket spanning 50 to
                        // 100 ms, so leftPercent is 40 and currentPercent is 100. For quantile 50,
                        // the position is 0.50 times 10 = 5.00. The fraction into the bucket is (5
                        // - 4) / 6 = 0.17, and the estimate is (100 - 50) × 0.17 + 50 = 58.5 ms.
                        // An empty bucket leaves currentPercent equal to leftPercent, so it never
                        // matches and never divides by a zero count.
                        quantiles.put(String.valueOf(currentQuantile), quantileValue);
                        leftIndex = j; // 标记到当前次序，加速下次判断效率
                    }
                }
                // This bucket's upper percent and cumulative count become the lower values for the
                // next bucket.
                leftPercent = currentPercent;
                leftCount = count;
            }

            // 耗时分段
            if (pointData.getBoundaries().get(i) <= 50D) {
                // Each bucket is filed under a fixed duration range by its upper boundary. For
                // example, a bucket ending at 75 adds to the 50-100 range, and several buckets in
                // one range are summed. The null check starts each range at 0 the first time it is
                // hit.
                Long old = null == invocationDuration.getRange_50_ms() ? 0L : invocationDuration.getRange_50_ms();
                invocationDuration.setRange50(old + pointData.getCounts().get(i));
            } else if (pointData.getBoundaries().get(i) <= 100D) {
                Long old = null == invocationDuration.getRange_50_100_ms() ? 0L : invocationDuration.getRange_50_100_ms();
                invocationDuration.setRange100(old + pointData.getCounts().get(i));
            } else if (pointData.getBoundaries().get(i) <= 200D) {
                Long old = null == invocationDuration.getRange_100_200_ms() ? 0L : invocationDuration.getRange_100_200_ms();
                invocationDuration.setRange200(old + pointData.getCounts().get(i));
            } else if (pointData.getBoundaries().get(i) <= 300D) {
                Long old = null == invocationDuration.getRange_200_300_ms() ? 0L : invocationDuration.getRange_200_300_ms();
                invocationDuration.setRange300(old + pointData.getCounts().get(i));
            } else if (pointData.getBoundaries().get(i) <= 400D) {
                Long old = null == invocationDuration.getRange_300_400_ms() ? 0L : invocationDuration.getRange_300_400_ms();
                invocationDuration.setRange400(old + pointData.getCounts().get(i));
            } else if (pointData.getBoundaries().get(i) <= 500D) {
                Long old = null == invocationDuration.getRange_400_500_ms() ? 0L : invocationDuration.getRange_400_500_ms();
                invocationDuration.setRange500(old + pointData.getCounts().get(i));
            } else if (pointData.getBoundaries().get(i) <= 800D) {
                Long old = null == invocationDuration.getRange_500_800_ms() ? 0L : invocationDuration.getRange_500_800_ms();
                invocationDuration.setRange800(old + pointData.getCounts().get(i));
            } else if (pointData.getBoundaries().get(i) <= 1200D) {
                Long old = null == invocationDuration.getRange_800_1200_ms() ? 0L : invocationDuration.getRange_800_1200_ms();
                invocationDuration.setRange1200(old + pointData.getCounts().get(i));
            } else if (pointData.getBoundaries().get(i) <= 1600D) {
                Long old = null == invocationDuration.getRange_1200_1600_ms() ? 0L : invocationDuration.getRange_1200_1600_ms();
                invocationDuration.setRange1600(old + pointData.getCounts().get(i));
            } else if (pointData.getBoundaries().get(i) <= 2000D) {
                Long old = null == invocationDuration.getRange_1600_2000_ms() ? 0L : invocationDuration.getRange_1600_2000_ms();
                invocationDuration.setRange2000(old + pointData.getCounts().get(i));
            } else {
                Long old = null == invocationDuration.getRange_2000_ms() ? 0L : invocationDuration.getRange_2000_ms();
                invocationDuration.setRangeOther(old + pointData.getCounts().get(i));
            }
        }
        // Records the overflow bucket above the last boundary with an open label such as "2000_".
        // Its count is not added to the duration ranges above.
        boundaries.put(lastBoundary + "_", pointData.getCounts().get(pointData.getBoundaries().size()));
        invocation.setBoundaries(boundaries);
        invocation.setQuantiles(quantiles);
        // The local interface and path stand in for each other when only one is known, for example
        // when only http.target was present.
        if (StringUtils.isEmpty(localEndpoint.getInterface()) && !StringUtils.isEmpty(localEndpoint.getPath())) {
            localEndpoint.setHttpInterface(localEndpoint.getPath());
        }
        if (StringUtils.isEmpty(localEndpoint.getPath()) && !StringUtils.isEmpty(localEndpoint.getInterface())) {
            localEndpoint.setPath(localEndpoint.getInterface());
        }
        tsfMetricsEntity.setInvocation(invocation);
        // adjustPath applies the same interface/path fallback to the remote endpoint, which may
        // only have received a path from http.url.
        adjustPath(localEndpoint);
        adjustPath(remoteEndpoint);
        // The extension.service.name tag replaces the service name taken from FemasOtelContext.
        if (tags.containsKey("extension.service.name")) {
            localEndpoint.setService(tags.get("extension.service.name"));
        }
        // extension.http.code wins over http.status_code. With neither tag, the status code stays
        // unset and the success and error counts are not assigned.
        if (tags.containsKey("extension.http.code")) {
            setStatusCode(pointData.getCount(), tags.get("extension.http.code"), invocation, invocationStatus, invocationStatusSerial);
        } else if (tags.containsKey("http.status_code")) {
            setStatusCode(pointData.getCount(), tags.get("http.status_code"), invocation, invocationStatus, invocationStatusSerial);
        }
        tsfMetricsEntity.setLocal(localEndpoint);
        tsfMetricsEntity.setRemote(remoteEndpoint);
        // Exemplars are attached only when the containSpanInMetrics setting is on and the point
        // actually carries some.
        if (FemasTraceConfig.containSpanInMetrics && null != pointData.getExemplars() && pointData.getExemplars().size() != 0) {
            List<SpanContext> spanList = new ArrayList<>();
            pointData.getExemplars().forEach(e -> {
                SpanContext spanContext = new SpanContext();
                // Each exemplar is cast to a double exemplar to read its value, so duration
                // histograms are expected to record double values.
                spanContext.setValue(((DoubleExemplarData) e).getValue());
                spanContext.setEpochNanos(e.getEpochNanos());
                spanContext.setTraceId(e.getSpanContext().getTraceId());
                spanContext.setSpanId(e.getSpanContext().getSpanId());
                spanContext.setSample(e.getSpanContext().isSampled());
                spanContext.setRemote(e.getSpanContext().isRemote());
                spanContext.setValid(e.getSpanContext().isValid());
                spanList.add(spanContext);
            });
            tsfMetricsEntity.setSpanList(spanList);
        }

        // The check string is remote host, a colon, then port, built after all attributes have
        // been applied.
        if (FemasOtelContext.getFemasOtelContext().getDisableIpList().contains(remoteEndpoint.getHost() + ":" + remoteEndpoint.getPort())) {
            logger.log(Level.FINE, "femas disable ip list: {0}", FemasOtelContext.getFemasOtelContext().getDisableIpList());
            return null;
        }
        // A disabled local interface is checked only when one is set, so points with a blank
        // interface are never dropped by this list.
        if (StringUtils.isNotBlank(localEndpoint.getInterface()) && FemasOtelContext.getFemasOtelContext().getDisableDubboServiceList().contains(localEndpoint.getInterface())) {
            return null;
        }
        return tsfMetricsEntity;
    }

    /**
     * Makes interface and path stand in for each other when only one is non-empty. When both are
     * empty or both are set, nothing changes.
     */
    private void adjustPath(MetricsEndpoint endpoint) {
        if (StringUtils.isEmpty(endpoint.getInterface()) && !StringUtils.isEmpty(endpoint.getPath())) {
            endpoint.setHttpInterface(endpoint.getPath());
        }
        if (StringUtils.isEmpty(endpoint.getPath()) && !StringUtils.isEmpty(endpoint.getInterface())) {
            endpoint.setPath(endpoint.getInterface());
        }
    }
}
