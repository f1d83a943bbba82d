package com.pelravik.flink.connector.cls.source.split;

/**
 * A reader's state of a split: the offset that reading resumes from, moved on as records are
 * emitted.
 */
public class ClsSourceSplitState extends ClsSourceSplit {
    private Long currentOffset;

    public ClsSourceSplitState(ClsSourceSplit split) {
        super(split.getTopicPartition(), split.getStartingOffset(), split.getEndTime());
        this.currentOffset = split.getStartingOffset();
    }

    public void setCurrentOffset(long currentOffset) {
        this.currentOffset = currentOffset;
    }

    public ClsSourceSplit toClsSourceSplit() {
        return new ClsSourceSplit(getTopicPartition(), currentOffset, getEndTime());
    }
}
