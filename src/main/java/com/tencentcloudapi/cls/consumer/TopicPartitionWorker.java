/*
 * Pulls log batches for one topic partition and keeps the offset to read from next. A pull sends
 * that offset together with the configured end time, batch size and query. It then moves the
 * offset to the next position reported in the response, so repeated pulls walk forward through the
 * partition.
 */
package com.tencentcloudapi.cls.consumer;

import com.tencentcloudapi.cls.consumer.client.LogClient;
import com.tencentcloudapi.cls.consumer.common.exception.TencentCloudSDKException;
import com.tencentcloudapi.cls.consumer.config.Config;
import com.tencentcloudapi.cls.consumer.model.ConsumerRecords;
import com.tencentcloudapi.cls.consumer.model.PullLogRequest;
import com.tencentcloudapi.cls.consumer.model.PullLogResponse;
import com.tencentcloudapi.cls.consumer.model.TopicPartition;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TopicPartitionWorker {

    private static final Log LOG = LogFactory.getLog(TopicPartitionWorker.class);

    private final Config config;
    private final LogClient client;
    private final TopicPartition topicPartition;
    /**
     * Negative means not yet set; pulls are refused until it holds a valid offset.
     */
    private long nextOffset;

    public TopicPartitionWorker(Config config, LogClient client, TopicPartition topicPartition) {
        // Starts at -1, so a caller must use setNextOffset before the first pull.
        this(config, client, topicPartition, -1);
    }

    public TopicPartitionWorker(Config config, LogClient client, TopicPartition topicPartition, long initialOffset) {
        this.config = config;
        this.client = client;
        this.topicPartition = topicPartition;
        this.nextOffset = initialOffset;
    }

    public ConsumerRecords pullLog() throws TencentCloudSDKException {
        if (nextOffset < 0) {
            throw new IllegalArgumentException("Next offset must not be a negative number");
        }
        // The offset is copied so the request, the record conversion and the log line all use the
        // starting position even after nextOffset moves.
        final long currentOffset = nextOffset;
        final long start = System.currentTimeMillis();
        LOG.info(String.format("Pull log from topic %s, partition %d, offset %d begin.",
                this.topicPartition.topic(), this.topicPartition.partition(), currentOffset));

        final PullLogRequest request = new PullLogRequest();
        request.setTopicId(this.topicPartition.topic());
        request.setPartitionId(this.topicPartition.partition());
        request.setStartOffset(currentOffset);
        request.setEndTime(config.getOffsetEndTime());
        request.setSize(config.getMaxFetchLogGroupSize());
        request.setQuery(config.getQuery());

        // If this call throws, nextOffset is left unchanged, so a retry pulls from the same
        // offset.
        final PullLogResponse resp = client.PullLog(request);

        final ConsumerRecords crs = resp.toConsumerRecords(this.topicPartition.topic(), this.topicPartition.partition(), currentOffset);
        // The records report where this partition continues, and that position becomes the start
        // of the next pull.
        nextOffset = crs.nextOffsets().get(this.topicPartition);
        LOG.info(String.format("Pull log from topic %s, partition %d success, record count %d, " +
                        "log count %d, offset %d, next offset %d, cost %dms.",
                this.topicPartition.topic(), this.topicPartition.partition(),
                crs.recordCount(), crs.logCount(), currentOffset,
                nextOffset, (System.currentTimeMillis() - start)));
        return crs;
    }

    public void setNextOffset(long nextOffset) {
        // Negative offsets are rejected here too, which keeps the initial -1 as the only unset
        // value a pull can see.
        if (nextOffset < 0) {
            throw new IllegalArgumentException("Next offset must not be a negative number");
        }
        LOG.info(String.format("Set topic %s, partition %d next offset to %d",
                this.topicPartition.topic(), this.topicPartition.partition(), nextOffset));
        this.nextOffset = nextOffset;
    }
}
