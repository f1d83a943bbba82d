package com.tencentcloudapi.cls.consumer.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.tencentcloudapi.cls.consumer.common.AbstractModel;

import java.util.HashMap;

public class CommitConsumerOffsetsResponse extends AbstractModel {
    /**
     * Request ID
     */
    @SerializedName("RequestId")
    @Expose
    private String RequestId;

    /**
     * Get Request ID
     * @return RequestId Request ID
     */
    public String getRequestId() {
        return this.RequestId;
    }

    /**
     * Set Request ID
     * @param RequestId Request ID
     */
    public void setRequestId(String RequestId) {
        this.RequestId = RequestId;
    }

    public CommitConsumerOffsetsResponse() {
    }


    /**
     * Copy constructor. A null RequestId in the source stays null here rather than being copied.
     */
    public CommitConsumerOffsetsResponse(CommitConsumerOffsetsResponse source) {
        if (source.RequestId != null) {
            this.RequestId = new String(source.RequestId);
        }
    }

    /**
     * Internal implementation, normal users should not use it.
     */
    @Override
    public void toMap(HashMap<String, String> map, String prefix) {
        // Writes the request ID under the key prefix + "RequestId", so a nested model gets the
        // caller's prefix in front of the field name.
        this.setParamSimple(map, prefix + "RequestId", this.RequestId);
    }
}
