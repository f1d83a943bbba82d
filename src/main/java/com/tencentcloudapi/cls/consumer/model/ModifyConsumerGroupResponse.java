package com.tencentcloudapi.cls.consumer.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.tencentcloudapi.cls.consumer.common.AbstractModel;

import java.util.HashMap;

/**
 * Response to modifying a consumer group. It carries only the request ID.
 */
public class ModifyConsumerGroupResponse extends AbstractModel{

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

    public ModifyConsumerGroupResponse() {
    }


    /**
     * Copy constructor. A null RequestId in the source stays null here.
     */
    public ModifyConsumerGroupResponse(ModifyConsumerGroupResponse source) {
        if (source.RequestId != null) {
            this.RequestId = new String(source.RequestId);
        }
    }

    /**
     * Internal implementation, normal users should not use it.
     */
    @Override
    public void toMap(HashMap<String, String> map, String prefix) {
        // Written under the key prefix + "RequestId".
        this.setParamSimple(map, prefix + "RequestId", this.RequestId);
    }
}
