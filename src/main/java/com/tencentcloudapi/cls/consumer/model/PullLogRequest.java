/*
 * Holds the parameters of one log pull: topic, partition, start offset, an optional time window
 * and query, a size limit and a compression type. Callers fill it through the setters and can
 * duplicate it with the copy constructor. toMap flattens it into a string map keyed by field name
 * under a caller-given prefix. Size and CompressType start with defaults, so a request built
 * without setting them still carries values for both.
 */
package com.tencentcloudapi.cls.consumer.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.tencentcloudapi.cls.consumer.common.AbstractModel;

import java.util.HashMap;

public class PullLogRequest extends AbstractModel {

    /**
     * 日志主题 ID
     */
    @SerializedName("TopicId")
    private String TopicId;

    /**
     * 分区 ID
     */
    @SerializedName("PartitionId")
    @Expose
    private Integer PartitionId;

    /**
     * 消费起始位置
     */
    @SerializedName("StartOffset")
    @Expose
    private Long StartOffset;

    /**
     * 起始时间戳
     */
    @SerializedName("StartTime")
    @Expose
    private Long StartTime;

    /**
     * 结束时间戳
     */
    @SerializedName("EndTime")
    @Expose
    private Long EndTime;

    /**
     * 最大拉取数据大小
     */
    @SerializedName("Size")
    @Expose
    private Integer Size = 1024 * 1024 * 10;

    /**
     * 压缩类型
     */
    @SerializedName("CompressType")
    @Expose
    private String CompressType = "snappy";

    /**
     * 检索语句
     */
    @SerializedName("Query")
    @Expose
    private String Query;

    /**
     * Get 日志主题 ID
     */
    public String getTopicId() {
        return this.TopicId;
    }

    /**
     * Set 日志主题 ID
     */
    public void setTopicId(String TopicId) {
        this.TopicId = TopicId;
    }

    /**
     * Get 分区 ID
     */
    public Integer getPartitionId() {
        return this.PartitionId;
    }

    /**
     * Set 分区 ID
     */
    public void setPartitionId(Integer PartitionId) {
        this.PartitionId = PartitionId;
    }

    /**
     * Get 消费起始位置
     */
    public Long getStartOffset() {
        return this.StartOffset;
    }

    /**
     * Set 消费起始位置
     */
    public void setStartOffset(Long StartOffset) {
        this.StartOffset = StartOffset;
    }

    /**
     * Get 起始时间戳
     */
    public Long getStartTime() {
        return this.StartTime;
    }

    /**
     * Set 起始时间戳
     */
    public void setStartTime(Long StartTime) {
        this.StartTime = StartTime;
    }

    /**
     * Get 结束时间戳
     */
    public Long getEndTime() {
        return this.EndTime;
    }

    /**
     * Set 结束时间戳
     */
    public void setEndTime(Long EndTime) {
        this.EndTime = EndTime;
    }

    /**
     * Get 最大拉取数据大小
     */
    public Integer getSize() {
        return this.Size;
    }

    /**
     * Set 最大拉取数据大小
     */
    public void setSize(Integer Size) {
        // Passing null removes the 10485760 default. No range check is made here, so zero or
        // negative values pass through unchanged.
        this.Size = Size;
    }

    /**
     * Get 压缩类型
     */
    public String getCompressType() {
        return this.CompressType;
    }

    /**
     * Set 压缩类型
     */
    public void setCompressType(String CompressType) {
        this.CompressType = CompressType;
    }

    /**
     * Get 检索语句
     */
    public String getQuery() {
        return this.Query;
    }

    /**
     * Set 检索语句
     */
    public void setQuery(String Query) {
        this.Query = Query;
    }

    /**
     * Leaves every field at its initializer: Size is 10485760, CompressType is "snappy" and the
     * other six are null.
     */
    public PullLogRequest() {
    }

    /**
     * Copies the given instance.
     *
     * @param source the instance to copy from.
     */
    public PullLogRequest(PullLogRequest source) {
        // Each field is copied only when the source's value is non-null. A null Size or
        // CompressType in the source therefore leaves the copy with 10485760 and "snappy" rather
        // than null. A null source throws NullPointerException here at the first field access.
        if (source.TopicId != null) {
            this.TopicId = new String(source.TopicId);
        }
        if (source.PartitionId != null) {
            this.PartitionId = new Integer(source.PartitionId);
        }
        if (source.StartOffset != null) {
            this.StartOffset = new Long(source.StartOffset);
        }
        if (source.StartTime != null) {
            this.StartTime = new Long(source.StartTime);
        }
        if (source.EndTime != null) {
            this.EndTime = new Long(source.EndTime);
        }
        if (source.Size != null) {
            this.Size = new Integer(source.Size);
        }
        if (source.CompressType != null) {
            this.CompressType = new String(source.CompressType);
        }
        if (source.Query != null) {
            this.Query = new String(source.Query);
        }
    }

    @Override
    public void toMap(HashMap<String, String> map, String prefix) {
        // Writes the eight fields in declaration order, each under the prefix plus its field name;
        // with prefix "Req." the topic is written under "Req.TopicId".
        this.setParamSimple(map, prefix + "TopicId", this.TopicId);
        this.setParamSimple(map, prefix + "PartitionId", this.PartitionId);
        this.setParamSimple(map, prefix + "StartOffset", this.StartOffset);
        this.setParamSimple(map, prefix + "StartTime", this.StartTime);
        this.setParamSimple(map, prefix + "EndTime", this.EndTime);
        this.setParamSimple(map, prefix + "Size", this.Size);
        this.setParamSimple(map, prefix + "CompressType", this.CompressType);
        this.setParamSimple(map, prefix + "Query", this.Query);
    }
}
