/*
 * A Jackson bean with one count per status class for a series in a period. Every field is a
 * primitive long, so each class is written, as 0 when empty. In the tests, a 200 response counts
 * in successful, 500 in server_error and 404 in client_error. The underscore getters share the
 * JSON keys of their fields.
 */
package com.tencent.femas.otel.domain.monitor.tsf;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The invocations of one series in one period, counted by status class.
 */
public class InvocationStatusSerial {
    /**
     * Counts 1xx responses. This follows from the field order of informational, successful,
     * redirection, client and server error.
     */
    @JsonProperty("informational")
    private long informational;
    @JsonProperty("successful")
    private long successful;
    @JsonProperty("redirection")
    private long redirection;
    @JsonProperty("client_error")
    private long clientError;
    @JsonProperty("server_error")
    private long serverError;
    /**
     * The last four fields are error kinds that are not taken from a status class. How they are
     * filled is decided by the transformer.
     */
    @JsonProperty("timeout_error")
    private long timeoutError;
    @JsonProperty("unavailable_error")
    private long unavailableError;
    @JsonProperty("connect_error")
    private long connectError;
    @JsonProperty("other_error")
    private long otherError;

    public long getInformational() {
        return informational;
    }

    public void setInformational(long informational) {
        this.informational = informational;
    }

    public long getSuccessful() {
        return successful;
    }

    public void setSuccessful(long successful) {
        this.successful = successful;
    }

    public long getRedirection() {
        return redirection;
    }

    public void setRedirection(long redirection) {
        this.redirection = redirection;
    }

    /**
     * The name matches the JSON key "client_error", so Jackson treats getter and field as one
     * property.
     */
    public long getClient_error() {
        return clientError;
    }

    public void setClientError(long clientError) {
        this.clientError = clientError;
    }

    public long getServer_error() {
        return serverError;
    }

    public void setServerError(long serverError) {
        this.serverError = serverError;
    }

    public long getTimeout_error() {
        return timeoutError;
    }

    public void setTimeoutError(long timeoutError) {
        this.timeoutError = timeoutError;
    }

    public long getUnavailable_error() {
        return unavailableError;
    }

    public void setUnavailableError(long unavailableError) {
        this.unavailableError = unavailableError;
    }

    public long getConnect_error() {
        return connectError;
    }

    public void setConnectError(long connectError) {
        this.connectError = connectError;
    }

    public long getOther_error() {
        return otherError;
    }

    public void setOtherError(long otherError) {
        this.otherError = otherError;
    }
}
