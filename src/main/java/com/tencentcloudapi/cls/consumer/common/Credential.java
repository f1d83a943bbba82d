package com.tencentcloudapi.cls.consumer.common;

/**
 * The access id and key that every request is signed with.
 */
public class Credential {

    private final String secretId;
    private final String secretKey;

    public Credential(String secretId, String secretKey) {
        this.secretId = secretId;
        this.secretKey = secretKey;
    }

    public String getSecretId() {
        return secretId;
    }

    public String getSecretKey() {
        return secretKey;
    }
}
