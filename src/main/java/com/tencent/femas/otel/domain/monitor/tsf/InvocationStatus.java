package com.tencent.femas.otel.domain.monitor.tsf;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The invocations of one series in one period with one status code.
 */
public class InvocationStatus {
    @JsonProperty("code")
    private String code;
    @JsonProperty("amount")
    private long amount;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public long getAmount() {
        return amount;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }
}
