package com.tencentcloudapi.cls.consumer.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.tencentcloudapi.cls.consumer.common.AbstractModel;

import java.util.HashMap;

/**
 * Response to creating a consumer group. It carries the group name back together with the request
 * ID.
 */
public class CreateConsumerGroupResponse extends AbstractModel {
    /**
     * Consumer group name
     */
    @SerializedName("ConsumerGroup")
    @Expose
    private String ConsumerGroup;

    /**
     * Request ID
     */
    @SerializedName("RequestId")
    @Expose
    private String RequestId;

    /**
     * Get Consumer group name
     * @return ConsumerGroup Consumer group name
     */
    public String getConsumerGroup() {
        return this.ConsumerGroup;
    }

    /**
     * Set Consumer group name
     * @param ConsumerGroup Consumer group name
     */
    public void setConsumerGroup(String ConsumerGroup) {
        this.ConsumerGroup = ConsumerGroup;
    }

    /**
     * Get Request ID
     * @return RequestId Request ID
     */
    public String getRequestId() {
        return this.RequestId;
    }

    /**
     * Set Request ID
     * @param RequestId Request ID
     */
    public void setRequestId(String RequestId) {
        this.RequestId = RequestId;
    }

    public CreateConsumerGroupResponse() {
    }


    /**
     * Copy constructor. Each null field in the source stays null in the copy.
     */
    public CreateConsumerGroupResponse(CreateConsumerGroupResponse source) {
        if (source.ConsumerGroup != null) {
            this.ConsumerGroup = new String(source.ConsumerGroup);
        }
        if (source.RequestId != null) {
            this.RequestId = new String(source.RequestId);
        }
    }

    /**
     * Internal implementation, normal users should not use it.
     */
    @Override
    public void toMap(HashMap<String, String> map, String prefix) {
        // The keys are the caller's prefix plus the same names used in @SerializedName.
        this.setParamSimple(map, prefix + "ConsumerGroup", this.ConsumerGroup);
        this.setParamSimple(map, prefix + "RequestId", this.RequestId);
    }
}
