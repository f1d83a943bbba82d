package com.pelravik.flink.connector.cls.source.split;

import com.tencentcloudapi.cls.consumer.model.TopicPartition;

import javax.annotation.Nullable;

import org.apache.flink.api.connector.source.SourceSplit;

/**
 * One partition of a topic, read from its starting offset. The starting offset is null when the
 * consumer group reported none for the partition.
 */
public class ClsSourceSplit implements SourceSplit {
    private final TopicPartition topicPartition;
    @Nullable
    private final Long startingOffset;
    private final long endTime;

    public ClsSourceSplit(TopicPartition topicPartition, @Nullable Long startingOffset, long endTime) {
        this.topicPartition = topicPartition;
        this.startingOffset = startingOffset;
        this.endTime = endTime;
    }

    @Override
    public String splitId() {
        return topicPartition.toString();
    }

    public TopicPartition getTopicPartition() {
        return topicPartition;
    }

    @Nullable
    public Long getStartingOffset() {
        return startingOffset;
    }

    public long getEndTime() {
        return endTime;
    }

    @Override
    public String toString() {
        return "ClsSourceSplit{" + topicPartition + ", startingOffset=" + startingOffset + ", endTime=" + endTime + '}';
    }
}
