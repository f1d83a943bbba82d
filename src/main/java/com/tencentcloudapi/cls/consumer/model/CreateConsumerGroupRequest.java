package com.tencentcloudapi.cls.consumer.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.tencentcloudapi.cls.consumer.common.AbstractModel;

import java.util.HashMap;

public class CreateConsumerGroupRequest extends AbstractModel{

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
    private Long Timeout = 9L;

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
     * Get Log set ID
     * @return LogsetId Log set ID
     */
    public String getLogsetId() {
        return this.LogsetId;
    }

    /**
     * Set Log set ID
     * @param LogsetId Log set ID
     */
    public void setLogsetId(String LogsetId) {
        this.LogsetId = LogsetId;
    }

    /**
     * Get Subscribed log topic ID list
     * @return Topics Subscribed log topic ID list
     */
    public String[] getTopics() {
        return this.Topics;
    }

    /**
     * Set Subscribed log topic ID list
     * @param Topics Subscribed log topic ID list
     */
    public void setTopics(String[] Topics) {
        this.Topics = Topics;
    }

    /**
     * Get Session timeout (seconds)
     * @return Timeout Session timeout (seconds)
     */
    public Long getTimeout() {
        return this.Timeout;
    }

    /**
     * Set Session timeout (seconds)
     * @param Timeout Session timeout (seconds)
     */
    public void setTimeout(Long Timeout) {
        // Passing null removes the 9-second default. A copy made from this request then gets 9
        // again, because the copy constructor skips null fields.
        this.Timeout = Timeout;
    }

    public CreateConsumerGroupRequest() {
    }


    public CreateConsumerGroupRequest(CreateConsumerGroupRequest source) {
        if (source.ConsumerGroup != null) {
            this.ConsumerGroup = new String(source.ConsumerGroup);
        }
        if (source.LogsetId != null) {
            this.LogsetId = new String(source.LogsetId);
        }
        // The array is copied element by element, so the copy owns its own array and later element
        // writes on the source do not reach it.
        if (source.Topics != null) {
            this.Topics = new String[source.Topics.length];
            for (int i = 0; i < source.Topics.length; i++) {
                this.Topics[i] = source.Topics[i];
            }
        }
        // When source.Timeout is null, this field keeps its 9L initializer, so the copy's Timeout
        // can differ from the source's.
        if (source.Timeout != null) {
            this.Timeout = new Long(source.Timeout);
        }
    }

    /**
     * Internal implementation, normal users should not use it.
     */
    @Override
    public void toMap(HashMap<String, String> map, String prefix) {
        this.setParamSimple(map, prefix + "ConsumerGroup", this.ConsumerGroup);
        this.setParamSimple(map, prefix + "LogsetId", this.LogsetId);
        // Unlike the scalar keys, this prefix ends in a dot. setParamArraySimple builds each
        // element's key from it.
        this.setParamArraySimple(map, prefix + "Topics.", this.Topics);
        this.setParamSimple(map, prefix + "Timeout", this.Timeout);

    }
}
