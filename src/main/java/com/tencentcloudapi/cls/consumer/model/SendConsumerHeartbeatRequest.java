/*
 * Request model for one consumer's heartbeat in a group: setters fill the group, logset ID,
 * consumer name and the partitions it holds for each topic, and toMap flattens them under the
 * given prefix. Scalars go through the simple helper. The TopicPartitionInfo array goes through
 * the object-array helper with a stem ending in a dot, since each element is itself an
 * AbstractModel.
 */
package com.tencentcloudapi.cls.consumer.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.tencentcloudapi.cls.consumer.common.AbstractModel;

import java.util.HashMap;

/**
 * Heartbeat of one consumer of a group, with the partitions it holds.
 */
public class SendConsumerHeartbeatRequest extends AbstractModel {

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
     * Partitions held, by topic
     */
    @SerializedName("TopicPartitionsInfo")
    @Expose
    private TopicPartitionInfo[] TopicPartitionsInfo;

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
     * The array is kept by reference, and an empty or null array reaches toMap unchanged.
     */
    public void setTopicPartitionsInfo(TopicPartitionInfo[] TopicPartitionsInfo) {
        this.TopicPartitionsInfo = TopicPartitionsInfo;
    }

    @Override
    public void toMap(HashMap<String, String> map, String prefix) {
        this.setParamSimple(map, prefix + "ConsumerGroup", this.ConsumerGroup);
        this.setParamSimple(map, prefix + "LogsetId", this.LogsetId);
        this.setParamSimple(map, prefix + "Consumer", this.Consumer);
        this.setParamArrayObj(map, prefix + "TopicPartitionsInfo.", this.TopicPartitionsInfo);
    }
}
