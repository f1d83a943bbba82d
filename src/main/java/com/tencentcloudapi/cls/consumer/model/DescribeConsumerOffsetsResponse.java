/*
 * Reply model whose fields Gson fills by their serialized names when AbstractClient parses the
 * inner Response object. Only the offsets array has a getter; toMap flattens both fields into
 * prefixed strings.
 */
package com.tencentcloudapi.cls.consumer.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.tencentcloudapi.cls.consumer.common.AbstractModel;

import java.util.HashMap;

/**
 * Response with the offsets of a group's partitions, by topic.
 */
public class DescribeConsumerOffsetsResponse extends AbstractModel {

    /**
     * Partition offsets, by topic
     */
    @SerializedName("TopicPartitionOffsetsInfo")
    @Expose
    private TopicPartitionOffsetsInfo[] TopicPartitionOffsetsInfo;

    /**
     * Request ID
     */
    @SerializedName("RequestId")
    @Expose
    private String RequestId;

    /**
     * Returns the parsed array itself, or null when the reply had no such member.
     */
    public TopicPartitionOffsetsInfo[] getTopicPartitionOffsetsInfo() {
        return this.TopicPartitionOffsetsInfo;
    }

    @Override
    public void toMap(HashMap<String, String> map, String prefix) {
        // Each entry is nested under "TopicPartitionOffsetsInfo.<index>." after the prefix, and
        // RequestId is added only when it is present.
        this.setParamArrayObj(map, prefix + "TopicPartitionOffsetsInfo.", this.TopicPartitionOffsetsInfo);
        this.setParamSimple(map, prefix + "RequestId", this.RequestId);
    }
}
