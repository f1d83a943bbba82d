package com.tencentcloudapi.cls.consumer.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.tencentcloudapi.cls.consumer.common.AbstractModel;

import java.util.HashMap;

/**
 * Offset for one partition. Both values are boxed and may be null when unset.
 */
public class PartitionOffsets extends AbstractModel{

    /**
     * Partition ID
     */
    @SerializedName("PartitionId")
    @Expose
    private Integer PartitionId;

    /**
     * Partition offset
     */
    @SerializedName("Offset")
    @Expose
    private Long Offset;

    /**
     * Get Partition ID
     * @return PartitionId Partition ID
     */
    public Integer getPartitionId() {
        return this.PartitionId;
    }

    /**
     * Set Partition ID
     * @param PartitionId Partition ID
     */
    public void setPartitionId(Integer PartitionId) {
        this.PartitionId = PartitionId;
    }

    /**
     * Get Partition offset
     * @return Offset Partition offset
     */
    public Long getOffset() {
        return this.Offset;
    }

    /**
     * Set Partition offset
     * @param Offset Partition offset
     */
    public void setOffset(Long Offset) {
        this.Offset = Offset;
    }

    public PartitionOffsets() {
    }


    /**
     * Null fields in the source stay null. Non-null ones are copied into new boxed values.
     */
    public PartitionOffsets(PartitionOffsets source) {
        if (source.PartitionId != null) {
            this.PartitionId = new Integer(source.PartitionId);
        }
        if (source.Offset != null) {
            this.Offset = new Long(source.Offset);
        }
    }

    /**
     * Internal implementation, normal users should not use it.
     */
    @Override
    public void toMap(HashMap<String, String> map, String prefix) {
        // Both keys share the caller's prefix, so an entry inside a list gets its element prefix
        // before "PartitionId" and "Offset".
        this.setParamSimple(map, prefix + "PartitionId", this.PartitionId);
        this.setParamSimple(map, prefix + "Offset", this.Offset);
    }
}
