/*
 * Exercises both femas exporters end to end. Each test finds the provider by name through
 * ServiceLoader and builds it from a map config whose log paths point at a temporary directory,
 * then parses every line of the written logs as JSON. Spans go through a SimpleSpanProcessor, so
 * each line is written when its span ends. Metrics go through a reader with a one-hour interval,
 * so only forceFlush, or a direct export call, produces lines. The tests cover tag mapping,
 * disabled addresses and rpc services, unopenable paths, file rolling, per-period differences of
 * cumulative histograms, and client-side endpoints.
 */
package com.tencent.femas.otel.exporter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tencent.femas.otel.config.FemasTraceConfig;
import com.tencent.femas.otel.exporter.log.TraceLoggingExporter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.metrics.DoubleHistogram;
import io.opentelemetry.api.metrics.Meter;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanKind;
import io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.context.Context;
import io.opentelemetry.sdk.autoconfigure.spi.ConfigProperties;
import io.opentelemetry.sdk.autoconfigure.spi.internal.DefaultConfigProperties;
import io.opentelemetry.sdk.autoconfigure.spi.metrics.ConfigurableMetricExporterProvider;
import io.opentelemetry.sdk.autoconfigure.spi.traces.ConfigurableSpanExporterProvider;
import io.opentelemetry.sdk.common.InstrumentationScopeInfo;
import io.opentelemetry.sdk.metrics.SdkMeterProvider;
import io.opentelemetry.sdk.metrics.data.AggregationTemporality;
import io.opentelemetry.sdk.metrics.data.HistogramPointData;
import io.opentelemetry.sdk.metrics.export.MetricExporter;
import io.opentelemetry.sdk.metrics.export.PeriodicMetricReader;
import io.opentelemetry.sdk.metrics.internal.data.ImmutableHistogramData;
import io.opentelemetry.sdk.metrics.internal.data.ImmutableHistogramPointData;
import io.opentelemetry.sdk.metrics.internal.data.ImmutableMetricData;
import io.opentelemetry.sdk.resources.Resource;
import io.opentelemetry.sdk.trace.SdkTracerProvider;
import io.opentelemetry.sdk.trace.export.SimpleSpanProcessor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the femas exporters as the agent finds them, through ServiceLoader, and reads their logs.
 */
class FemasExporterTest {
    /**
     * Parses each log line into a tree, so the assertions can use paths such as
     * /invocation/duration/sum_ms.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @TempDir
    Path dir;

    /**
     * Arguments are alternating key and value pairs that add to or override the base map. An odd
     * count throws ArrayIndexOutOfBoundsException.
     */
    private ConfigProperties config(String... keyValues) {
        Map<String, String> map = new HashMap<>();
        map.put("otel.service.name", "order-service");
        // The trace and metric logs share the directory. Suffix filters in lines() tell them
        // apart, but only when a test writes just one kind.
        map.put("femas.trace.export.log.path", dir.toString());
        map.put("femas.metrics.export.log.path", dir.toString());
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put(keyValues[i], keyValues[i + 1]);
        }
        return DefaultConfigProperties.createFromMap(map);
    }

    private Tracer tracer(String... keyValues) {
        ConfigurableSpanExporterProvider provider = null;
        // Keeps the last provider named femas. If none is on the class path, provider stays null
        // and createExporter throws NullPointerException.
        for (ConfigurableSpanExporterProvider p : ServiceLoader.load(ConfigurableSpanExporterProvider.class)) {
            provider = "femas".equals(p.getName()) ? p : provider;
        }
        return SdkTracerProvider.builder()
                .addSpanProcessor(SimpleSpanProcessor.create(provider.createExporter(config(keyValues))))
                .build().get("test");
    }

    private MetricExporter metricExporter(String... keyValues) {
        ConfigurableMetricExporterProvider provider = null;
        for (ConfigurableMetricExporterProvider p : ServiceLoader.load(ConfigurableMetricExporterProvider.class)) {
            provider = "femas".equals(p.getName()) ? p : provider;
        }
        return provider.createExporter(config(keyValues));
    }

    private PeriodicMetricReader metricReader(String... keyValues) {
        // The one-hour interval means the periodic timer never fires during a test, so each
        // forceFlush marks exactly one period.
        return PeriodicMetricReader.builder(metricExporter(keyValues)).setInterval(Duration.ofHours(1)).build();
    }

    /**
     * Collects lines from every file whose name ends in suffix. The order inside a file is
     * preserved, but listFiles gives no order across files.
     */
    private List<JsonNode> lines(String suffix) throws IOException {
        List<JsonNode> lines = new ArrayList<>();
        for (File file : dir.toFile().listFiles((d, name) -> name.endsWith(suffix))) {
            for (String line : Files.readAllLines(file.toPath())) {
                lines.add(MAPPER.readTree(line));
            }
        }
        return lines;
    }

    @Test
    void serverAndClientSpansBecomeOneLineEach() throws IOException {
        Tracer tracer = tracer();
        Span server = tracer.spanBuilder("GET /orders").setSpanKind(SpanKind.SERVER)
                .setAttribute("http.target", "/orders?id=1").setAttribute("http.status_code", 200L).startSpan();
        server.end();
        // Parenting the client span to the ended server span lets the test check that parentId
        // equals the server's span id.
        tracer.spanBuilder("GET").setSpanKind(SpanKind.CLIENT).setParent(Context.root().with(server))
                .setAttribute("http.url", "http://stock:8081/stock/1").setAttribute("net.peer.name", "stock")
                .setAttribute("net.peer.port", 8081L).setAttribute("http.status_code", 503L).startSpan().end();
        // An https URL with no peer attributes, checking that the path "/stock/2" is still taken
        // from the URL.
        tracer.spanBuilder("GET").setSpanKind(SpanKind.CLIENT).setAttribute("http.url", "https://stock/stock/2").startSpan().end();

        // Every span in this test fits in the first file, index 0.
        List<JsonNode> lines = lines(".0.log");
        assertEquals(3, lines.size());
        JsonNode serverLine = lines.get(0);
        assertEquals("SERVER", serverLine.get("kind").asText());
        assertEquals(server.getSpanContext().getTraceId(), serverLine.get("traceId").asText());
        assertEquals("order-service", serverLine.get("localEndpoint").get("serviceName").asText());
        assertEquals("/orders?id=1", serverLine.get("tags").get("localInterface").asText());
        assertEquals("/orders?id=1", serverLine.get("tags").get("http.path").asText());
        assertEquals("200", serverLine.get("tags").get("resultStatus").asText());
        JsonNode clientLine = lines.get(1);
        assertEquals("CLIENT", clientLine.get("kind").asText());
        assertEquals(server.getSpanContext().getSpanId(), clientLine.get("parentId").asText());
        assertEquals("/stock/1", clientLine.get("tags").get("remoteInterface").asText());
        assertEquals("503", clientLine.get("tags").get("resultStatus").asText());
        assertEquals("stock", clientLine.get("remoteEndpoint").get("ipv4").asText());
        assertEquals(8081, clientLine.get("remoteEndpoint").get("port").asInt());
        assertEquals("/stock/2", lines.get(2).get("tags").get("remoteInterface").asText());
    }

    @Test
    void spansOfDisabledAddressOrRpcServiceWriteNoLine() throws IOException {
        // The disabled lists are comma-separated: two host:port entries and one rpc service.
        Tracer tracer = tracer("femas.disable.ip.list", "stock:8081,stock:8082",
                "femas.disable.dubbo.service.list", "com.shop.HealthService");
        // stock:8082 matches the second entry, so this client span writes no line.
        tracer.spanBuilder("GET").setSpanKind(SpanKind.CLIENT)
                .setAttribute("net.peer.name", "stock").setAttribute("net.peer.port", 8082L).startSpan().end();
        tracer.spanBuilder("check").setSpanKind(SpanKind.SERVER)
                .setAttribute("rpc.service", "com.shop.HealthService").startSpan().end();
        // The only span left. Its rpc.service value becomes localInterface.
        tracer.spanBuilder("order").setSpanKind(SpanKind.SERVER)
                .setAttribute("rpc.service", "com.shop.OrderService").startSpan().end();

        List<JsonNode> lines = lines(".0.log");
        assertEquals(1, lines.size());
        assertEquals("com.shop.OrderService", lines.get(0).get("tags").get("localInterface").asText());
    }

    @Test
    void logPathThatCannotBeOpenedDropsLinesWithoutFailingTheExport() throws IOException {
        File file = Files.createFile(dir.resolve("file")).toFile();
        // The path goes below a regular file, so no directory can be made there. The test passes
        // as long as export throws nothing.
        new TraceLoggingExporter(config("femas.trace.export.log.path", file + "/logs")).export(Collections.singletonList("{}"));
        // The path is the regular file itself, which cannot serve as a log directory.
        new TraceLoggingExporter(config("femas.trace.export.log.path", file.toString())).export(Collections.singletonList("{}"));
    }

    @Test
    void fullFileRollsToNextIndexAndWrapsAfterCount() throws IOException {
        // Size 10 is smaller than any span line, so each span fills its file. Count 1 leaves
        // indices 0 and 1 in use.
        Tracer tracer = tracer("femas.trace.export.log.size", "10", "femas.trace.export.log.count", "1");
        tracer.spanBuilder("first").startSpan().end();
        assertEquals("first", lines(".0.log").get(0).get("name").asText());
        tracer.spanBuilder("second").startSpan().end();
        assertEquals("second", lines(".1.log").get(0).get("name").asText());
        // Both files are full, so the third span wraps to index 0. The checks below show that file
        // now holds only "third", while index 1 still holds its one line.
        tracer.spanBuilder("third").startSpan().end();

        List<JsonNode> wrapped = lines(".0.log");
        assertEquals(1, wrapped.size());
        assertEquals("third", wrapped.get(0).get("name").asText());
        assertEquals(1, lines(".1.log").size());
    }

    @Test
    void serverDurationsBecomeOneLinePerSeriesWithThePeriodsOwnCalls() throws IOException {
        PeriodicMetricReader reader = metricReader();
        Meter meter = SdkMeterProvider.builder().registerMetricReader(reader).build().get("test");
        DoubleHistogram duration = meter.histogramBuilder("http.server.duration").setUnit("ms").build();
        // These attributes form one series. Adding status 500 makes a second one, so the first
        // flush writes two lines.
        Attributes ok = Attributes.builder().put("http.method", "GET").put("http.route", "/orders")
                .put("http.status_code", 200L).build();
        duration.record(30, ok);
        duration.record(150, ok);
        duration.record(2500, ok);
        duration.record(40, ok.toBuilder().put("http.status_code", 500L).build());
        reader.forceFlush();

        List<JsonNode> first = lines(".log");
        assertEquals(2, first.size());
        // The two lines come in no fixed order, so the test picks the 200 series by its first
        // status code.
        int okIndex = "200".equals(first.get(0).at("/invocation/status_code/0/code").asText()) ? 0 : 1;
        JsonNode line = first.get(okIndex);
        JsonNode failed = first.get(1 - okIndex);
        assertEquals("SERVER", line.get("kind").asText());
        assertEquals("order-service", line.at("/local/service").asText());
        assertEquals("/orders", line.at("/local/interface").asText());
        assertEquals("GET", line.at("/local/method").asText());
        JsonNode invocation = line.get("invocation");
        // Buckets for calls of 30, 150 and 2500 ms: 30 is at most 50, 150 falls in 100 to 200, and
        // 2500 is above 2000. The sum is 30 + 150 + 2500 = 2680.
        assertEquals(1, invocation.at("/duration/range_50_ms").asLong());
        assertEquals(0, invocation.at("/duration/range_50_100_ms").asLong());
        assertEquals(1, invocation.at("/duration/range_100_200_ms").asLong());
        assertEquals(1, invocation.at("/duration/range_2000_ms").asLong());
        assertEquals(2680, invocation.at("/duration/sum_ms").asDouble());
        assertEquals(3, invocation.at("/status_serial/successful").asLong());
        assertEquals(3, invocation.get("sum_amount").asLong());
        // One quantile per entry of QUANTILES, which has 5.
        assertEquals(5, invocation.get("quantiles").size());
        assertEquals(1, failed.at("/invocation/status_serial/server_error").asLong());
        assertEquals(0, failed.at("/invocation/status_serial/successful").asLong());

        // The cumulative point now holds 4 calls with a sum of 2740. The next line must report
        // only this period's difference: 1 call, 60 ms, in the 50 to 100 range.
        duration.record(60, ok);
        reader.forceFlush();
        List<JsonNode> second = lines(".log");
        // The 500 series had no new calls, so it writes no second line. That gives the earlier 2
        // plus 1. The new line is appended, so it is at index 2.
        assertEquals(3, second.size());
        invocation = second.get(2).get("invocation");
        assertEquals(1, invocation.get("sum_amount").asLong());
        assertEquals(0, invocation.at("/duration/range_50_ms").asLong());
        assertEquals(1, invocation.at("/duration/range_50_100_ms").asLong());
        assertEquals(0, invocation.at("/duration/range_2000_ms").asLong());
        assertEquals(60, invocation.at("/duration/sum_ms").asDouble());
        assertEquals(1, invocation.at("/status_serial/successful").asLong());
        assertEquals(1, invocation.at("/status_code/0/amount").asLong());

        // A period with no new calls in any series adds no lines, so the count stays 3.
        reader.forceFlush();
        assertEquals(3, lines(".log").size());
    }

    @Test
    void pointWithoutCallsWritesNoLineAndKeepsTheOthers() throws IOException {
        // One count per bucket: 11 boundaries give 12 counts, all zero here.
        List<Long> none = Collections.nCopies(FemasTraceConfig.BOUNDARIES.size() + 1, 0L);
        List<Long> one = new ArrayList<>(none);
        one.set(0, 1L);
        AttributeKey<String> route = AttributeKey.stringKey("http.route");
        // The arguments are start, end, attributes, sum, hasMin, min, hasMax, max, boundaries and
        // counts. /idle has zero calls. /orders has one 30 ms call in the first bucket.
        List<HistogramPointData> points = Arrays.asList(
                ImmutableHistogramPointData.create(0, 1, Attributes.of(route, "/idle"), 0, false, 0, false, 0, FemasTraceConfig.BOUNDARIES, none),
                ImmutableHistogramPointData.create(0, 1, Attributes.of(route, "/orders"), 30, true, 30, true, 30, FemasTraceConfig.BOUNDARIES, one));
        // Called directly on the exporter, with no SDK reader, to feed a handmade cumulative point
        // with zero calls.
        metricExporter().export(Collections.singletonList(ImmutableMetricData.createDoubleHistogram(Resource.empty(),
                InstrumentationScopeInfo.empty(), "http.server.duration", "", "ms",
                ImmutableHistogramData.create(AggregationTemporality.CUMULATIVE, points))));

        List<JsonNode> lines = lines(".log");
        assertEquals(1, lines.size());
        assertEquals("/orders", lines.get(0).at("/local/interface").asText());
    }

    @Test
    void clientDurationsFillTheRemoteEndpointAndOtherMetricsWriteNothing() throws IOException {
        // Disables the second peer, so only the stock:8081 series is expected to write a line.
        PeriodicMetricReader reader = metricReader("femas.disable.ip.list", "stock:8082");
        Meter meter = SdkMeterProvider.builder().registerMetricReader(reader).build().get("test");
        Attributes stock = Attributes.builder().put("http.method", "POST").put("net.peer.name", "stock")
                .put("net.peer.port", 8081L).put("http.status_code", 404L).build();
        DoubleHistogram duration = meter.histogramBuilder("http.client.duration").setUnit("ms").build();
        duration.record(120, stock);
        duration.record(120, stock.toBuilder().put("net.peer.port", 8082L).build());
        // This metric name is in neither name list, so it writes no line even though it shares the
        // attributes.
        meter.histogramBuilder("http.server.request.size").build().record(512, stock);
        reader.forceFlush();

        List<JsonNode> lines = lines(".log");
        assertEquals(1, lines.size());
        JsonNode line = lines.get(0);
        assertEquals("CLIENT", line.get("kind").asText());
        assertEquals("stock", line.at("/remote/service").asText());
        assertEquals("stock", line.at("/remote/host").asText());
        assertEquals(8081, line.at("/remote/port").asInt());
        assertEquals("POST", line.at("/remote/method").asText());
        // A 404 falls in client_error and also counts in error_count.
        assertEquals(1, line.at("/invocation/status_serial/client_error").asLong());
        assertEquals(1, line.at("/invocation/error_count").asLong());
    }
}
