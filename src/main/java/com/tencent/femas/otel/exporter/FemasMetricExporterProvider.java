/*
 * Registers under the name femas and builds a MetricExporter that turns OpenTelemetry metrics into
 * lines of the metrics log. createExporter first fills the shared context and the static span
 * flag, then creates one transformer and one log writer that every export call shares. Each export
 * passes every MetricData through the transformer, gathers the returned lines in order, and hands
 * them to the writer in one call. The exporter asks for cumulative data and for histograms
 * bucketed on BOUNDARIES, which is the shape the transformer reads.
 */
package com.tencent.femas.otel.exporter;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.tencent.femas.otel.config.FemasOtelContext;
import com.tencent.femas.otel.config.FemasTraceConfig;
import com.tencent.femas.otel.exporter.log.MetricsLoggingExporter;
import com.tencent.femas.otel.transformer.metrics.FemasMetricsTransformer;
import com.tencent.femas.otel.transformer.metrics.TsfMetricsTransformer;

import io.opentelemetry.sdk.autoconfigure.spi.ConfigProperties;
import io.opentelemetry.sdk.autoconfigure.spi.metrics.ConfigurableMetricExporterProvider;
import io.opentelemetry.sdk.common.CompletableResultCode;
import io.opentelemetry.sdk.metrics.Aggregation;
import io.opentelemetry.sdk.metrics.InstrumentType;
import io.opentelemetry.sdk.metrics.data.AggregationTemporality;
import io.opentelemetry.sdk.metrics.data.MetricData;
import io.opentelemetry.sdk.metrics.export.MetricExporter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The metric exporter named femas (otel.metrics.exporter=femas): each duration series becomes one
 * invocation line of the metrics log per period.
 */
public class FemasMetricExporterProvider implements ConfigurableMetricExporterProvider {
    /**
     * Used only to report a metric that fails to serialize.
     */
    public static final Logger logger = Logger.getLogger(FemasMetricExporterProvider.class.getName());

    @Override
    public MetricExporter createExporter(ConfigProperties config) {
        // Runs before the exporter exists, so the service name and disabled lists are set when the
        // first export reaches the transformer.
        FemasOtelContext.getFemasOtelContext().init(config);
        // A static field, so every provider and transformer in the process sees the value from the
        // most recent createExporter call.
        FemasTraceConfig.containSpanInMetrics = config.getBoolean("femas.metrics.contain.span", false);
        // One transformer for every period: it keeps each series' last cumulative point.
        FemasMetricsTransformer transformer = new TsfMetricsTransformer();
        // Writes under femas.metrics.export.log.path, the key the tests point at their temporary
        // directory.
        FemasExporter exporter = new MetricsLoggingExporter(config);
        return new MetricExporter() {
            @Override
            public CompletableResultCode export(Collection<MetricData> metrics) {
                List<String> lines = new ArrayList<>();
                for (MetricData metricData : metrics) {
                    try {
                        // A metric can yield no lines. In the tests, http.server.request.size and
                        // a point with zero calls write nothing.
                        List<String> metricLines = transformer.generateData(metricData);
                        if (null != metricLines) {
                            lines.addAll(metricLines);
                        }
                    } catch (JsonProcessingException e) {
                        logger.log(Level.WARNING, "generateData error {0}", e);
                    }
                }
                // Runs even when lines is empty.
                exporter.export(lines);
                // Success is reported whatever happens in the writer. The tests show an unopenable
                // log path drops the lines without failing the export.
                return CompletableResultCode.ofSuccess();
            }

            @Override
            public AggregationTemporality getAggregationTemporality(InstrumentType instrumentType) {
                // The SDK hands over running totals. For example, after 3 calls and then 1 more,
                // the second point holds 4, while the tests expect the second line to report
                // sum_amount 1.
                return AggregationTemporality.CUMULATIVE;
            }

            @Override
            public Aggregation getDefaultAggregation(InstrumentType instrumentType) {
                // The transformer reads its ranges and quantile edges from BOUNDARIES.
                if (InstrumentType.HISTOGRAM == instrumentType) {
                    // The 11 edges give 12 buckets. The transformer's ranges and quantiles assume
                    // exactly these edges.
                    return Aggregation.explicitBucketHistogram(FemasTraceConfig.BOUNDARIES);
                }
                return Aggregation.defaultAggregation();
            }

            @Override
            public CompletableResultCode flush() {
                // There is no work here, because each export already hands its lines to the
                // writer.
                return CompletableResultCode.ofSuccess();
            }

            @Override
            public CompletableResultCode shutdown() {
                return CompletableResultCode.ofSuccess();
            }
        };
    }

    @Override
    public String getName() {
        // Matched by otel.metrics.exporter=femas, and by the tests when they search ServiceLoader.
        return "femas";
    }
}
