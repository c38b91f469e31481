/*
 * A Jackson bean for one side of a span: the service name, an address text and a port. The field
 * names are the JSON keys.
 */
package com.tencent.femas.otel.domain.trace.tsf;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.InetAddress;

/**
 * The local or remote side of a span.
 */
public class TsfEndpoint {
    @JsonProperty
    private String serviceName;
    /**
     * Despite the name, setIp stores any text. In the tests, a client span's remote ipv4 holds the
     * peer name "stock".
     */
    @JsonProperty
    private String ipv4;
    /**
     * 0 when unknown.
     */
    @JsonProperty
    private int port;

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getIpv4() {
        return ipv4;
    }

    public void setIp(String ip) {
        this.ipv4 = ip;
    }

    /**
     * getHostAddress gives the address literal, which is IPv6 text for an IPv6 address.
     */
    public void setInetAddress(InetAddress inetAddress) {
        this.ipv4 = inetAddress.getHostAddress();
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }
}
