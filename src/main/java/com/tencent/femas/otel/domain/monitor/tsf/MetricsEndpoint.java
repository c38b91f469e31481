/*
 * A Jackson bean for the local or remote side of a metric series. In the tests, a server series
 * fills local with the service name, the route as interface, and the HTTP method. A client series
 * fills remote with the peer name as both service and host, plus the peer port and the method.
 */
package com.tencent.femas.otel.domain.monitor.tsf;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The local or remote side of a metric series.
 */
public class MetricsEndpoint {
    @JsonProperty("service")
    private String service;
    @JsonProperty("host")
    private String host;
    /**
     * 0 when unknown.
     */
    @JsonProperty("port")
    private int port;
    @JsonProperty("method")
    private String method;
    /**
     * The field cannot be named interface, because that is a Java keyword. getInterface and the
     * annotation both give the JSON key "interface".
     */
    @JsonProperty("interface")
    private String httpInterface;
    @JsonProperty("path")
    private String path;

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getInterface() {
        return httpInterface;
    }

    public void setHttpInterface(String httpInterface) {
        this.httpInterface = httpInterface;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
