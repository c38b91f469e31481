/*
 * Converts one OpenTelemetry span into a TsfSpanEntity and serializes it with
 * MapUtil.getStringValue into the string that is returned. generateData copies ids, name and
 * timing, then walks the span attributes to fill a tag map plus a local and a remote endpoint. It
 * then sets a default result status, applies extension.* overrides, and finally drops the span by
 * returning null when its remote ip:port or Dubbo service is on a disabled list in
 * FemasOtelContext. The class keeps no state between calls, so clear has nothing to reset.
 */
package com.tencent.femas.otel.transformer.trace;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.tencent.femas.otel.config.FemasOtelContext;
import com.tencent.femas.otel.domain.trace.tsf.TsfEndpoint;
import com.tencent.femas.otel.domain.trace.tsf.TsfSpanEntity;
import com.tencent.femas.otel.util.DefaultTagReplaceUtil;
import com.tencent.femas.otel.util.MapUtil;

import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.common.AttributeType;
import io.opentelemetry.api.trace.SpanKind;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.sdk.trace.data.SpanData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

/**
 * The type Tsf transformer.
 */
public class TsfTransformer implements FemasTraceTransformer {

    public static final Logger logger = Logger.getLogger(TsfTransformer.class.getName());

    @Nullable
    private TsfSpanEntity.Kind toSpanKind(SpanData spanData) {
        switch (spanData.getKind()) {
            case SERVER:
                return TsfSpanEntity.Kind.SERVER;
            case CLIENT:
                return TsfSpanEntity.Kind.CLIENT;
            case PRODUCER:
                return TsfSpanEntity.Kind.CLIENT;
            case CONSUMER:
                return TsfSpanEntity.Kind.SERVER;
            case INTERNAL:
                return TsfSpanEntity.Kind.INTERNAL;
            default:
                return null;
        }
    }

    private long toEpochMicros(long epochNanos) {
        // Truncates toward zero, e.g. 1,999 ns becomes 1 µs.
        return TimeUnit.NANOSECONDS.toMicros(epochNanos);
    }

    private TsfEndpoint getLocalEndPoint(SpanData spanData) {

        TsfEndpoint endpoint = new TsfEndpoint();
        endpoint.setInetAddress(FemasOtelContext.getFemasOtelContext().getInetAddress());
        endpoint.setServiceName(FemasOtelContext.getFemasOtelContext().getServiceName());
        return endpoint;
    }

    private String commaSeparated(List<?> values) {
        // Joins elements with commas and no spaces, e.g. [80, 443] becomes "80,443"; an empty list
        // gives "".
        StringBuilder builder = new StringBuilder();
        for (Object value : values) {
            if (builder.length() != 0) {
                builder.append(',');
            }
            builder.append(value);
        }
        return builder.toString();
    }

    private String valueToString(AttributeKey<?> key, Object attributeValue) {

        // Scalar types are rendered with String.valueOf, and array types are cast to List and
        // comma-joined.
        AttributeType type = key.getType();
        switch (type) {
            case STRING:
            case BOOLEAN:
            case LONG:
            case DOUBLE:
                return String.valueOf(attributeValue);
            case STRING_ARRAY:
            case BOOLEAN_ARRAY:
            case LONG_ARRAY:
            case DOUBLE_ARRAY:
                return commaSeparated((List<?>) attributeValue);
        }
        throw new IllegalStateException("Unknown attribute type: " + type);
    }

    @Override
    public String generateData(SpanData spanData) throws JsonProcessingException {
        final TsfSpanEntity entity = new TsfSpanEntity();

        if (null == spanData) {
            return null;
        }

        if (null != spanData.getKind()) {
            entity.setKind(toSpanKind(spanData));
        }

        if (null == entity.getKind()) {
            logger.log(Level.INFO, "generate span failed: kind is null");
        }

        if (StringUtils.isNotBlank(spanData.getSpanId())) {
            entity.setId(spanData.getSpanId());
        }

        if (StringUtils.isNotBlank(spanData.getTraceId())) {
            // strip the zero padding from 64-bit trace ids
            if (spanData.getTraceId().startsWith("0000000000000000")) {
                entity.setTraceId(spanData.getTraceId().replace("0000000000000000", ""));
            } else {
                entity.setTraceId(spanData.getTraceId());
            }
        }

        // An all-zero parent id means the span has no parent, so parentId stays unset.
        if (StringUtils.isNotBlank(spanData.getParentSpanId()) && !"0000000000000000".equals(spanData.getParentSpanId())) {
            entity.setParentId(spanData.getParentSpanId());
        }
        if (StringUtils.isNotBlank(spanData.getName())) {
            entity.setName(spanData.getName());
        }
        if ("io.opentelemetry.jdbc".equals(spanData.getInstrumentationScopeInfo().getName())) {
            // jdbc spans are all named "jdbc"
            entity.setName("jdbc");
        }
        entity.setTimestamp(toEpochMicros(spanData.getStartEpochNanos()));
        // duration is at least one microsecond
        long startTimestamp = toEpochMicros(spanData.getStartEpochNanos());
        long endTimestamp = toEpochMicros(spanData.getEndEpochNanos());
        // For example, a start and end both at 1,000 µs give 0, so 1 is stored.
        entity.setDuration(Math.max(1, endTimestamp - startTimestamp));
        TsfEndpoint localEndPoint = this.getLocalEndPoint(spanData);
        TsfEndpoint remoteEndPoint = new TsfEndpoint();
        Map<String, String> tags = new HashMap<String, String>();

        // Only internal spans get an explicit span.kind tag.
        if (spanData.getKind().equals(SpanKind.INTERNAL)) {
            tags.put("span.kind", "internal");
        }

        // A mutable holder is used because the attribute lambda below cannot assign a local
        // boolean; it records whether an HTTP status code was seen.
        StatusFlag resultFlag = new StatusFlag();
        resultFlag.setFlag(false);
        if (spanData.getAttributes().size() > 0) {
            // Known keys also set derived tags or endpoint fields. Several branches only fill a
            // value when an earlier attribute left it blank or 0, so the result depends on which
            // attributes were visited before.
            spanData.getAttributes().forEach((key, value) -> {
                if ("http.target".equals(key.getKey())) {
                    // The target goes to http.path and, by span kind, to the local interface for
                    // server spans or the remote interface for any other kind.
                    String url = valueToString(key, value);
                    tags.put("http.path", url);
                    if (spanData.getKind().name().equals(SpanKind.SERVER.name())) {
                        tags.put("localInterface", url);

                    } else {
                        tags.put("remoteInterface", url);
                    }

                } else if ("http.route".equals(key.getKey())) {
                    tags.put("pathTemplate", value.toString());
                } else if ("http.url".equals(key.getKey())) {
                    String url = valueToString(key, value);
                    if (url.startsWith("http://") || url.startsWith("https://")) {
                        url = url.replaceFirst("https?://", "");
                        int urlIndex = url.indexOf("/");
                        if (urlIndex >= 0) {
                            url = url.substring(urlIndex);
                        }
                    }
                    if (spanData.getKind().name().equals(SpanKind.SERVER.name())) {
                        tags.put("localInterface", url);

                    } else {
                        tags.put("remoteInterface", url);
                    }
                    tags.put("http.path", url);
                } else if ("http.status_code".equals(key.getKey())) {
                    tags.put("resultStatus", valueToString(key, value));
                    // Setting the flag stops the default resultStatus further down from replacing
                    // this code.
                    resultFlag.setFlag(true);
                } else if ("http.host".equals(key.getKey())) {
                    String host = valueToString(key, value);
                    try {
                        // For example, "example.com:8080" yields port 8080; text after the colon
                        // that is not a number is only logged at FINE.
                        if (host.contains(":")) {
                            localEndPoint.setPort(Integer.parseInt(host.substring(host.indexOf(":") + 1)));
                        }
                    } catch (Exception e) {
                        logger.log(Level.FINE, "local port parse error, key: [http.host], value: {0}", value);
                    }
                } else if ("http.port".equals(key.getKey())) {
                    try {
                        localEndPoint.setPort(Integer.parseInt(valueToString(key, value)));
                    } catch (Exception e) {
                        logger.log(Level.FINE, "local port parse error, key: [http.port], value: {0}", value);
                    }
                } else if ("net.peer.ip".equals(key.getKey())) {
                    remoteEndPoint.setIp(String.valueOf(value));
                } else if ("net.peer.name".equals(key.getKey())) {
                    String remoteIp = String.valueOf(value);
                    // The host name fills the remote ip and service name only if they are still
                    // blank, so net.peer.ip or a system name seen earlier wins.
                    if (StringUtils.isBlank(remoteEndPoint.getIpv4())) {
                        remoteEndPoint.setIp(remoteIp);
                    }
                    if (StringUtils.isBlank(remoteEndPoint.getServiceName())) {
                        remoteEndPoint.setServiceName(remoteIp);
                    }
                } else if ("net.peer.port".equals(key.getKey())) {
                    try {
                        remoteEndPoint.setPort(Integer.parseInt(String.valueOf(value)));
                    } catch (Exception e) {
                        logger.log(Level.FINE, "local port parse error, key: [net.peer.port], value: {0}", value);
                    }
                } else if ("db.system".equals(key.getKey())) {
                    // A database or messaging system name overwrites the remote service name
                    // unconditionally and also becomes remoteComponent.
                    tags.put("remoteComponent", valueToString(key, value));
                    remoteEndPoint.setServiceName(valueToString(key, value));
                } else if ("messaging.system".equals(key.getKey())) {
                    tags.put("remoteComponent", valueToString(key, value));
                    remoteEndPoint.setServiceName(valueToString(key, value));
                } else if ("net.peer.service".equals(key.getKey())) {
                    remoteEndPoint.setServiceName(valueToString(key, value));
                } else if ("rpc.service".equals(key.getKey())) {
                    // The RPC service becomes an interface only when no HTTP target or URL has
                    // already set it for this span kind.
                    if (spanData.getKind().name().equals(SpanKind.SERVER.name()) && !tags.containsKey("localInterface")) {
                        tags.put("localInterface", valueToString(key, value));
                    }
                    if (spanData.getKind().name().equals(SpanKind.CLIENT.name()) && !tags.containsKey("remoteInterface")) {
                        tags.put("remoteInterface", valueToString(key, value));
                    }
                } else if ("rpc.method".equals(key.getKey())) {
                    // use the rpc method when no http.method is set
                    if (!tags.containsKey("http.method")) {
                        // Server spans store the method as http.method and other kinds as
                        // remote.http.method, but only if no http.method tag already exists.
                        if (spanData.getKind().name().equals(SpanKind.SERVER.name())) {
                            tags.put("http.method", valueToString(key, value));
                        } else {
                            tags.put("remote.http.method", valueToString(key, value));
                        }
                    }

                } else if ("db.name".equals(key.getKey())) {
                    tags.put("remoteInterface", String.valueOf(value));
                } else if ("db.statement".equals(key.getKey())) {
                    tags.put("sql", String.valueOf(value));
                } else if ("messaging.url".equals(key.getKey())) {
                    String url = valueToString(key, value);
                    String ip = null;
                    String port = null;
                    try {
                        int index = url.indexOf("://");
                        String ipPort = url.substring(index + 3);
                        index = ipPort.indexOf(":");
                        if (index > 0) {
                            ip = ipPort.substring(0, index);
                            if (StringUtils.isBlank(remoteEndPoint.getIpv4())) {
                                remoteEndPoint.setIp(ip);
                            }
                            if (0 == remoteEndPoint.getPort()) {
                                port = ipPort.substring(index + 1);
                                remoteEndPoint.setPort(Integer.parseInt(port));
                            }
                        }
                    } catch (Exception e) {
                        logger.log(Level.WARNING, "parse url error: {0}, {1}, {2}, {3}", new Object[]{url, ip, port, e.getMessage()});
                    }
                }
                // Every attribute, special or not, is also copied into the tags under a name that
                // DefaultTagReplaceUtil may rewrite.
                String newKey = DefaultTagReplaceUtil.replaceDefaultTags(key.getKey());
                tags.put(newKey, valueToString(key, value));
            });
        }
        // Without an HTTP status, UNSET counts as "success", and any other status is stored as its
        // enum name, such as ERROR.
        if (!resultFlag.isFlag()) {
            if (spanData.getStatus().getStatusCode().equals(StatusCode.UNSET)) {
                tags.put("resultStatus", "success");
            } else {
                tags.put("resultStatus", spanData.getStatus().getStatusCode().name());
            }
        }

        // Defaults to "ms" unless an attribute already supplied a localComponent tag.
        if (!tags.containsKey("localComponent")) {
            tags.put("localComponent", "ms");
        }

        tags.put("instrumentation.name", spanData.getInstrumentationScopeInfo().getName());
        tags.put("instrumentation.version", spanData.getInstrumentationScopeInfo().getVersion());
        // Both flags are written as the strings "true" or "false".
        tags.put("parent.remote", spanData.getParentSpanContext().isRemote() ? Boolean.TRUE.toString() : Boolean.FALSE.toString());
        tags.put("span.remote", spanData.getSpanContext().isRemote() ? Boolean.TRUE.toString() : Boolean.FALSE.toString());


        entity.setTags(tags);

        // Extension tags take precedence: the service name replaces the one from the context, and
        // the code replaces both http.status_code and resultStatus, including values from the
        // attribute loop.
        if (tags.containsKey("extension.service.name")) {
            localEndPoint.setServiceName(tags.get("extension.service.name"));
        }
        if (tags.containsKey("extension.http.code")) {
            tags.put("http.status_code", tags.get("extension.http.code"));
            tags.put("resultStatus", tags.get("extension.http.code"));
        }

        entity.setLocalEndpoint(localEndPoint);
        entity.setRemoteEndpoint(remoteEndPoint);
        /*
         设置是否需要过滤掉ip 端口
         */
        if (FemasOtelContext.getFemasOtelContext().getDisableIpList().contains(remoteEndPoint.getIpv4() + ":" + remoteEndPoint.getPort())) {
            logger.log(Level.FINE, "femas disable ip list: {0}", FemasOtelContext.getFemasOtelContext().getDisableIpList());
            return null;
        }
        // The tag key to look up comes from the context; a non-blank value found in the disabled
        // service list drops the span.
        if (tags.containsKey(FemasOtelContext.getFemasOtelContext().getDubboServiceKey())) {
            String rpcService = tags.get(FemasOtelContext.getFemasOtelContext().getDubboServiceKey());
            //dubbo 调用某个接口不需要存储。
            if (StringUtils.isNotBlank(rpcService) && FemasOtelContext.getFemasOtelContext().getDisableDubboServiceList().contains(rpcService)) {
                return null;
            }
        }

        // Only spans that passed both filters reach serialization.
        return MapUtil.getStringValue(entity);
    }

    @Override
    public String getName() {
        // Identifies this transformer as "tsf-trace".
        return "tsf-trace";
    }

    /**
     * No per-call state is kept, so there is nothing to clear.
     */
    @Override
    public void clear() {
    }

    /**
     * Whether an http status code attribute was found.
     */
    class StatusFlag {
        private boolean flag;

        public boolean isFlag() {
            return flag;
        }

        public void setFlag(boolean flag) {
            this.flag = flag;
        }
    }

}
