package com.tencentcloudapi.cls.consumer.common.exception;

/**
 * A refused request, an error reply or a reply that could not be read. The message carries the
 * service's own text.
 */
public class TencentCloudSDKException extends Exception {

    private static final long serialVersionUID = 1L;

    public TencentCloudSDKException(String message) {
        super(message);
    }

    public TencentCloudSDKException(String message, Throwable cause) {
        super(message, cause);
    }
}
