/*
 * Request model for changing a consumer group: callers fill the group name, logset ID, topic ID
 * list and timeout through setters, and toMap flattens them into a string map whose keys are the
 * prefix plus each serialized name. The Gson annotations give the JSON keys. No setter checks its
 * value, so any field may still be null when the request is sent.
 */
package com.tencentcloudapi.cls.consumer.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.tencentcloudapi.cls.consumer.common.AbstractModel;

import java.util.HashMap;

/**
 * Changes an existing consumer group's topics and timeout.
 */
public class ModifyConsumerGroupRequest extends AbstractModel {

    /**
     * Consumer group name
     */
    @SerializedName("ConsumerGroup")
    @Expose
    private String ConsumerGroup;

    /**
     * Log set ID
     */
    @SerializedName("LogsetId")
    @Expose
    private String LogsetId;

    /**
     * Subscribed log topic ID list
     */
    @SerializedName("Topics")
    @Expose
    private String[] Topics;

    /**
     * Session timeout (seconds)
     */
    @SerializedName("Timeout")
    @Expose
    private Long Timeout;

    public void setConsumerGroup(String ConsumerGroup) {
        this.ConsumerGroup = ConsumerGroup;
    }

    public void setLogsetId(String LogsetId) {
        this.LogsetId = LogsetId;
    }

    public void setTopics(String[] Topics) {
        this.Topics = Topics;
    }

    public void setTimeout(Long Timeout) {
        this.Timeout = Timeout;
    }

    @Override
    public void toMap(HashMap<String, String> map, String prefix) {
        this.setParamSimple(map, prefix + "ConsumerGroup", this.ConsumerGroup);
        this.setParamSimple(map, prefix + "LogsetId", this.LogsetId);
        // Topics goes through the array helper with a stem ending in a dot, unlike the full keys
        // passed for the scalar fields.
        this.setParamArraySimple(map, prefix + "Topics.", this.Topics);
        this.setParamSimple(map, prefix + "Timeout", this.Timeout);
    }
}
