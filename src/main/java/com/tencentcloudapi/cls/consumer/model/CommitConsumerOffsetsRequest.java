/*
 * Request model carrying a group, logset, consumer name and per-topic partition offsets. toJson
 * sends the @Expose fields under their serialized names, while toMap flattens the same values into
 * prefixed string pairs, nesting each offsets entry under its index.
 */
package com.tencentcloudapi.cls.consumer.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.tencentcloudapi.cls.consumer.common.AbstractModel;

import java.util.HashMap;

/**
 * Commits offsets of a group's partitions, by topic.
 */
public class CommitConsumerOffsetsRequest extends AbstractModel {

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
     * Consumer name
     */
    @SerializedName("Consumer")
    @Expose
    private String Consumer;

    /**
     * Partition offsets, by topic
     */
    @SerializedName("TopicPartitionOffsetsInfo")
    @Expose
    private TopicPartitionOffsetsInfo[] TopicPartitionOffsetsInfo;

    public void setConsumerGroup(String ConsumerGroup) {
        this.ConsumerGroup = ConsumerGroup;
    }

    public void setLogsetId(String LogsetId) {
        this.LogsetId = LogsetId;
    }

    public void setConsumer(String Consumer) {
        this.Consumer = Consumer;
    }

    /**
     * Stores the given array itself, so later changes to that array show in the request.
     */
    public void setTopicPartitionOffsetsInfo(TopicPartitionOffsetsInfo[] TopicPartitionOffsetsInfo) {
        this.TopicPartitionOffsetsInfo = TopicPartitionOffsetsInfo;
    }

    @Override
    public void toMap(HashMap<String, String> map, String prefix) {
        // setParamSimple skips null values, so an unset field adds no key.
        this.setParamSimple(map, prefix + "ConsumerGroup", this.ConsumerGroup);
        this.setParamSimple(map, prefix + "LogsetId", this.LogsetId);
        this.setParamSimple(map, prefix + "Consumer", this.Consumer);
        // With prefix "" and two entries, the keys start with "TopicPartitionOffsetsInfo.0." and
        // "TopicPartitionOffsetsInfo.1."; a null array adds no keys.
        this.setParamArrayObj(map, prefix + "TopicPartitionOffsetsInfo.", this.TopicPartitionOffsetsInfo);
    }
}
