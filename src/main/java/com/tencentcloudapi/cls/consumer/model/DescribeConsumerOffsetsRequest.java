package com.tencentcloudapi.cls.consumer.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.tencentcloudapi.cls.consumer.common.AbstractModel;

import java.util.HashMap;

/**
 * Asks for the offsets of a group's partitions, starting from From where none is committed.
 */
public class DescribeConsumerOffsetsRequest extends AbstractModel {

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
     * Start position: "begin", "end" or Unix seconds
     */
    @SerializedName("From")
    @Expose
    private String From;

    public void setConsumerGroup(String ConsumerGroup) {
        this.ConsumerGroup = ConsumerGroup;
    }

    public void setLogsetId(String LogsetId) {
        this.LogsetId = LogsetId;
    }

    public void setFrom(String From) {
        this.From = From;
    }

    @Override
    public void toMap(HashMap<String, String> map, String prefix) {
        this.setParamSimple(map, prefix + "ConsumerGroup", this.ConsumerGroup);
        this.setParamSimple(map, prefix + "LogsetId", this.LogsetId);
        this.setParamSimple(map, prefix + "From", this.From);
    }
}
