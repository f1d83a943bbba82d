package com.tencentcloudapi.cls.consumer.common.profile;

/**
 * HTTP settings of a client. A set endpoint wins over the client's default one.
 */
public class HttpProfile {

    private String endpoint;

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }
}
