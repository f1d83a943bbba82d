package com.tencentcloudapi.cls.consumer.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.tencentcloudapi.cls.consumer.common.AbstractModel;

import java.util.HashMap;

/**
 * Response to a heartbeat: the partitions the group gives this consumer, by topic.
 */
public class SendConsumerHeartbeatResponse extends AbstractModel {

    /**
     * Partitions given, by topic
     */
    @SerializedName("TopicPartitionsInfo")
    @Expose
    private TopicPartitionInfo[] TopicPartitionsInfo;

    /**
     * Request ID
     */
    @SerializedName("RequestId")
    @Expose
    private String RequestId;

    public TopicPartitionInfo[] getTopicPartitionsInfo() {
        return this.TopicPartitionsInfo;
    }

    @Override
    public void toMap(HashMap<String, String> map, String prefix) {
        this.setParamArrayObj(map, prefix + "TopicPartitionsInfo.", this.TopicPartitionsInfo);
        this.setParamSimple(map, prefix + "RequestId", this.RequestId);
    }
}
