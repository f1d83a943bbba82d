/*
 * Sends consumer heartbeats for a consumer group and returns the topic partitions the service
 * assigns to this consumer. Between calls it keeps the last assignment for configured topics and
 * reports that in the next heartbeat. The first heartbeat lists each configured topic with no
 * partitions.
 */
package com.tencentcloudapi.cls.consumer;

import com.tencentcloudapi.cls.consumer.client.ApiClient;
import com.tencentcloudapi.cls.consumer.common.exception.TencentCloudSDKException;
import com.tencentcloudapi.cls.consumer.config.Config;
import com.tencentcloudapi.cls.consumer.model.SendConsumerHeartbeatRequest;
import com.tencentcloudapi.cls.consumer.model.SendConsumerHeartbeatResponse;
import com.tencentcloudapi.cls.consumer.model.TopicPartition;
import com.tencentcloudapi.cls.consumer.model.TopicPartitionInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Heartbeat {
    private static final Log LOG = LogFactory.getLog(Heartbeat.class);

    private final ApiClient apiClient;
    private final Config config;
    /**
     * Configured topic IDs, used to drop any topic in a response that this consumer was not set up
     * for.
     */
    private final Set<String> topics;

    /**
     * What the next heartbeat reports as held. It starts as every configured topic with an empty
     * partition list, then becomes the latest filtered assignment.
     */
    private final List<TopicPartitionInfo> topicPartitions;

    public Heartbeat(ApiClient apiClient, Config config) {
        this.apiClient = apiClient;
        this.config = config;
        topics = new HashSet<>();
        topicPartitions = new ArrayList<>();
        for (String topicId : config.getTopicIds()) {
            final TopicPartitionInfo partition = new TopicPartitionInfo();
            partition.setTopicID(topicId);
            partition.setPartitions(new Integer[0]);
            topicPartitions.add(partition);
            topics.add(topicId);
        }
    }

    /**
     * Synchronized because it reads, clears and refills topicPartitions; interleaved calls could
     * send or keep a half-built list.
     */
    public synchronized Set<TopicPartition> heartbeat() throws TencentCloudSDKException {
        final SendConsumerHeartbeatRequest req = new SendConsumerHeartbeatRequest();
        req.setConsumerGroup(config.getConsumerGroupName());
        req.setLogsetId(config.getLogsetId());
        req.setConsumer(config.getConsumerName());
        final TopicPartitionInfo[] tps = new TopicPartitionInfo[topicPartitions.size()];
        for (int i = 0; i < topicPartitions.size(); i++) {
            tps[i] = topicPartitions.get(i);
        }
        req.setTopicPartitionsInfo(tps);

        SendConsumerHeartbeatResponse resp = apiClient.SendConsumerHeartbeat(req);

        // Cleared only after the call returns, so a failed heartbeat leaves the previous
        // assignment in place for the next attempt.
        topicPartitions.clear();
        Set<TopicPartition> res = new HashSet<>();
        // Example: a response with topic A partitions [0, 2] and an unconfigured topic B returns
        // {(A,0), (A,2)}, and only A is kept for the next heartbeat.
        for (TopicPartitionInfo tp : resp.getTopicPartitionsInfo()) {
            if (!topics.contains(tp.getTopicID())) {
                LOG.warn("Skip topic not configured: " + tp.getTopicID());
            } else {
                topicPartitions.add(tp);
                for (int p: tp.getPartitions()) {
                    res.add(new TopicPartition(tp.getTopicID(), p));
                }
            }
        }
        return res;
    }
}
