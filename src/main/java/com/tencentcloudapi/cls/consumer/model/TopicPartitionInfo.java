/*
 * Model pairing a topic ID with its partition ID array, sent in heartbeat requests and read back
 * from heartbeat responses. toMap writes the ID as a simple key and the partitions through the
 * array helper with a stem ending in a dot.
 */
package com.tencentcloudapi.cls.consumer.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.tencentcloudapi.cls.consumer.common.AbstractModel;

import java.util.HashMap;

/**
 * The partitions of one topic, identified by TopicID.
 */
public class TopicPartitionInfo extends AbstractModel {

    /**
     * Log topic ID
     */
    @SerializedName("TopicID")
    @Expose
    private String TopicID;

    /**
     * Partition IDs
     */
    @SerializedName("Partitions")
    @Expose
    private Integer[] Partitions;

    public String getTopicID() {
        return this.TopicID;
    }

    public void setTopicID(String TopicID) {
        this.TopicID = TopicID;
    }

    /**
     * Returns the stored array itself, which is null when no partitions were set.
     */
    public Integer[] getPartitions() {
        return this.Partitions;
    }

    public void setPartitions(Integer[] Partitions) {
        this.Partitions = Partitions;
    }

    @Override
    public void toMap(HashMap<String, String> map, String prefix) {
        this.setParamSimple(map, prefix + "TopicID", this.TopicID);
        this.setParamArraySimple(map, prefix + "Partitions.", this.Partitions);
    }
}
