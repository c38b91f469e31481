/*
 * Registers under the name femas and builds a SpanExporter that writes each finished span as one
 * line of the trace log. createExporter fills the shared context, then creates one transformer and
 * one log writer that every export call shares. Each export converts the batch span by span and
 * passes the resulting lines to the writer in one call.
 */
package com.tencent.femas.otel.exporter;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.tencent.femas.otel.config.FemasOtelContext;
import com.tencent.femas.otel.exporter.log.TraceLoggingExporter;
import com.tencent.femas.otel.transformer.trace.FemasTraceTransformer;
import com.tencent.femas.otel.transformer.trace.TsfTransformer;

import io.opentelemetry.sdk.autoconfigure.spi.ConfigProperties;
import io.opentelemetry.sdk.autoconfigure.spi.traces.ConfigurableSpanExporterProvider;
import io.opentelemetry.sdk.common.CompletableResultCode;
import io.opentelemetry.sdk.trace.data.SpanData;
import io.opentelemetry.sdk.trace.export.SpanExporter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The span exporter named femas (otel.traces.exporter=femas): each span becomes one line of the
 * trace log.
 */
public class FemasSpanExporterProvider implements ConfigurableSpanExporterProvider {
    /**
     * Used only to report a span that fails to serialize.
     */
    public static final Logger logger = Logger.getLogger(FemasSpanExporterProvider.class.getName());

    @Override
    public SpanExporter createExporter(ConfigProperties config) {
        // The same shared context the metric provider fills. Running it here too means traces work
        // when the metric exporter is not femas.
        FemasOtelContext.getFemasOtelContext().init(config);
        FemasTraceTransformer transformer = new TsfTransformer();
        FemasExporter exporter = new TraceLoggingExporter(config);
        return new SpanExporter() {
            @Override
            public CompletableResultCode export(Collection<SpanData> spans) {
                // Sized for one line per span. A span that fails to serialize adds none.
                List<String> lines = new ArrayList<>(spans.size());
                for (SpanData spanData : spans) {
                    try {
                        lines.add(transformer.generateData(spanData));
                    } catch (JsonProcessingException e) {
                        // Only the failing span is dropped. The rest of the batch is still
                        // written.
                        logger.log(Level.WARNING, "generateData error {0}", e);
                    }
                }
                // The tests show a file rolling to the next index once it passes
                // femas.trace.export.log.size.
                exporter.export(lines);
                // Always success, even if the writer could not open its file.
                return CompletableResultCode.ofSuccess();
            }

            @Override
            public CompletableResultCode flush() {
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
        // Matched by otel.traces.exporter=femas.
        return "femas";
    }
}
