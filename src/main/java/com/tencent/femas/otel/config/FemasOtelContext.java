/*
 * Holds one shared, process-wide set of settings: the service name, the local address, the key
 * that names an rpc service, and the lists of disabled host:port addresses and rpc services. Each
 * exporter provider calls init with the agent's configuration before it builds its exporter. The
 * transformers then read the values through the getters. Until init runs, every field keeps its
 * declared default.
 */
package com.tencent.femas.otel.config;

import io.opentelemetry.sdk.autoconfigure.spi.ConfigProperties;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;

/**
 * The process-wide settings that the transformers read, filled by the exporter providers.
 */
public class FemasOtelContext {
    /**
     * The only instance. The span and metric providers both call init on it, so the later call
     * overwrites the values with ones read from the same configuration.
     */
    private static final FemasOtelContext FEMAS_OTEL_CONTEXT = new FemasOtelContext();

    private String serviceName;
    /**
     * Loopback is the value before init and also the fallback when init cannot resolve the local
     * host.
     */
    private InetAddress inetAddress = InetAddress.getLoopbackAddress();
    private List<String> disableIpList = Collections.emptyList();
    /**
     * The default key. femas.dubbo.service.key replaces it in init.
     */
    private String dubboServiceKey = "rpc.service";
    private List<String> disableDubboServiceList = Collections.emptyList();

    public static FemasOtelContext getFemasOtelContext() {
        return FEMAS_OTEL_CONTEXT;
    }

    /**
     * Fills the context from the agent's configuration.
     *
     * @param config the config
     */
    public void init(ConfigProperties config) {
        serviceName = config.getString("otel.service.name");
        try {
            // Resolving the local host name can throw. The catch keeps init from failing and
            // leaves the loopback address in place.
            inetAddress = InetAddress.getLocalHost();
        } catch (UnknownHostException e) {
            inetAddress = InetAddress.getLoopbackAddress();
        }
        // Entries are host:port pairs, such as "stock:8082" in the exporter tests.
        disableIpList = config.getList("femas.disable.ip.list");
        dubboServiceKey = config.getString("femas.dubbo.service.key", "rpc.service");
        disableDubboServiceList = config.getList("femas.disable.dubbo.service.list");
    }

    public String getServiceName() {
        return serviceName;
    }

    public InetAddress getInetAddress() {
        return inetAddress;
    }

    public List<String> getDisableIpList() {
        return disableIpList;
    }

    public String getDubboServiceKey() {
        return dubboServiceKey;
    }

    public List<String> getDisableDubboServiceList() {
        return disableDubboServiceList;
    }
}
