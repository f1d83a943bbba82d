/*
 * Pairs a topic ID with an array of per-partition offset entries. The annotated fields serve Gson
 * mapping, and toMap flattens the object into a string map.
 */
package com.tencentcloudapi.cls.consumer.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.tencentcloudapi.cls.consumer.common.AbstractModel;

import java.util.HashMap;

public class TopicPartitionOffsetsInfo extends AbstractModel {

    /**
     * 日志主题 ID
     */
    @SerializedName("TopicID")
    @Expose
    private String TopicID;

    /**
     * 分区位点信息
     */
    @SerializedName("PartitionOffsets")
    @Expose
    private PartitionOffsets[] PartitionOffsets;

    /**
     * Get 日志主题 ID
     */
    public String getTopicID() {
        return this.TopicID;
    }

    /**
     * Set 日志主题 ID
     */
    public void setTopicID(String TopicID) {
        this.TopicID = TopicID;
    }

    /**
     * Get 分区位点信息
     */
    public PartitionOffsets[] getPartitionOffsets() {
        return this.PartitionOffsets;
    }

    /**
     * Set 分区位点信息
     */
    public void setPartitionOffsets(PartitionOffsets[] PartitionOffsets) {
        this.PartitionOffsets = PartitionOffsets;
    }

    public TopicPartitionOffsetsInfo() {
    }

    /**
     * Copies the given instance; the partition offsets array is copied shallowly.
     *
     * @param source the instance to copy from.
     */
    public TopicPartitionOffsetsInfo(TopicPartitionOffsetsInfo source) {
        // A null field in the source stays null in the copy, and a null source throws
        // NullPointerException.
        if (source.TopicID != null) {
            this.TopicID = new String(source.TopicID);
        }
        if (source.PartitionOffsets != null) {
            // clone makes a new array that holds the same PartitionOffsets objects, so a change to
            // an element through either instance shows in both.
            this.PartitionOffsets = source.PartitionOffsets.clone();
        }
    }

    @Override
    public void toMap(HashMap<String, String> map, String prefix) {
        this.setParamSimple(map, prefix + "TopicID", this.TopicID);
        // The array is passed on under the prefix plus "PartitionOffsets."; with prefix "Q." its
        // base key becomes "Q.PartitionOffsets.". A null array is handed over as is.
        this.setParamArrayObj(map, prefix + "PartitionOffsets.", this.PartitionOffsets);

    }
}
