/*
 * Exposes the consumer-group control calls of the CLS cloud API: creating and modifying a group,
 * reading and committing offsets, and sending heartbeats. Each method clears the request's
 * skip-sign flag. It then hands the request, a fixed action name and the expected response class
 * to the inherited internalRequest, which returns the typed response or throws
 * TencentCloudSDKException. The host and API version are static values given to the base class at
 * construction.
 */
package com.tencentcloudapi.cls.consumer.client;

import com.tencentcloudapi.cls.consumer.common.AbstractClient;
import com.tencentcloudapi.cls.consumer.common.Credential;
import com.tencentcloudapi.cls.consumer.common.exception.TencentCloudSDKException;
import com.tencentcloudapi.cls.consumer.common.profile.ClientProfile;
import com.tencentcloudapi.cls.consumer.model.CommitConsumerOffsetsRequest;
import com.tencentcloudapi.cls.consumer.model.CommitConsumerOffsetsResponse;
import com.tencentcloudapi.cls.consumer.model.CreateConsumerGroupRequest;
import com.tencentcloudapi.cls.consumer.model.CreateConsumerGroupResponse;
import com.tencentcloudapi.cls.consumer.model.DescribeConsumerOffsetsRequest;
import com.tencentcloudapi.cls.consumer.model.DescribeConsumerOffsetsResponse;
import com.tencentcloudapi.cls.consumer.model.ModifyConsumerGroupRequest;
import com.tencentcloudapi.cls.consumer.model.ModifyConsumerGroupResponse;
import com.tencentcloudapi.cls.consumer.model.SendConsumerHeartbeatRequest;
import com.tencentcloudapi.cls.consumer.model.SendConsumerHeartbeatResponse;

public class ApiClient extends AbstractClient {
    /**
     * Every constructor hands this host to the base class; the region travels separately as its
     * own argument.
     */
    private static String endpoint = "cls.tencentcloudapi.com";
    private static String service = "cls";
    private static String version = "2020-10-16";

    public ApiClient(Credential credential, String region) {
        // Falls back to a default ClientProfile, so callers that need no custom profile supply
        // only the credential and region.
        this(credential, region, new ClientProfile());
    }

    public ApiClient(Credential credential, String region,
                                  ClientProfile profile) {
        super(endpoint, version, credential, region, profile);
    }

    public CreateConsumerGroupResponse CreateConsumerGroup(CreateConsumerGroupRequest req) throws TencentCloudSDKException{
        // Runs before every call so the request goes out with the skip-sign flag cleared; the
        // other four methods repeat the same step before delegating.
        req.setSkipSign(false);
        // The action string selects the remote operation and must match the service's name for it
        // exactly. The class argument tells internalRequest which response type to parse the reply
        // into.
        return internalRequest(req, "CreateConsumerGroup", CreateConsumerGroupResponse.class);
    }

    public ModifyConsumerGroupResponse ModifyConsumerGroup(ModifyConsumerGroupRequest req) throws TencentCloudSDKException{
        req.setSkipSign(false);
        return internalRequest(req, "ModifyConsumerGroup", ModifyConsumerGroupResponse.class);
    }

    public DescribeConsumerOffsetsResponse DescribeConsumerOffsets(DescribeConsumerOffsetsRequest req) throws TencentCloudSDKException{
        req.setSkipSign(false);
        return internalRequest(req, "DescribeConsumerOffsets", DescribeConsumerOffsetsResponse.class);
    }

    public CommitConsumerOffsetsResponse CommitConsumerOffsets(CommitConsumerOffsetsRequest req) throws TencentCloudSDKException{
        req.setSkipSign(false);
        return internalRequest(req, "CommitConsumerOffsets", CommitConsumerOffsetsResponse.class);
    }

    public SendConsumerHeartbeatResponse SendConsumerHeartbeat(SendConsumerHeartbeatRequest req) throws TencentCloudSDKException{
        req.setSkipSign(false);
        return internalRequest(req, "SendConsumerHeartbeat", SendConsumerHeartbeatResponse.class);
    }
}
