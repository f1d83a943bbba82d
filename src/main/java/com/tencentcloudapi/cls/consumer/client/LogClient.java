/*
 * Pulls log data through a separate host, passing an extra path argument to the base class. Its
 * single call sends a pull request under a generic action name after copying the topic into a
 * named request parameter.
 */
package com.tencentcloudapi.cls.consumer.client;

import com.tencentcloudapi.cls.consumer.common.AbstractClient;
import com.tencentcloudapi.cls.consumer.common.Credential;
import com.tencentcloudapi.cls.consumer.common.exception.TencentCloudSDKException;
import com.tencentcloudapi.cls.consumer.common.profile.ClientProfile;
import com.tencentcloudapi.cls.consumer.model.PullLogRequest;
import com.tencentcloudapi.cls.consumer.model.PullLogResponse;

public class LogClient extends AbstractClient{
    private static String endpoint = "cls.tencentcs.com";
    private static String service = "cls";
    private static String version = "2020-10-16";
    
    public LogClient(Credential credential, String region,
                                  ClientProfile profile, String path) {
        super(endpoint, version, credential, region, profile, path);
    }
    
    public PullLogResponse PullLog(PullLogRequest req) throws TencentCloudSDKException {
        req.setSkipSign(false);
        // Copies the topic ID into the "topic_id" parameter through set, so the request carries it
        // under that key.
        req.set("topic_id", req.getTopicId());
        return internalRequest(req, "ClsAction", PullLogResponse.class);
    }
}
