/*
 * Wraps the CLS consumer-group APIs. Construction sets up an API client for group, offset and
 * heartbeat calls, and a log client for pulling data. It can also create or update the consumer
 * group. Callers learn their assigned partitions through the heartbeat, read the starting offsets,
 * seed each partition's worker with setOffset, then pull batches and commit offsets. Per-partition
 * workers are created lazily and kept in a map, so each partition's read position persists between
 * pulls.
 */
package com.tencentcloudapi.cls.consumer;

import com.tencentcloudapi.cls.consumer.client.ApiClient;
import com.tencentcloudapi.cls.consumer.client.LogClient;
import com.tencentcloudapi.cls.consumer.common.Credential;
import com.tencentcloudapi.cls.consumer.common.exception.TencentCloudSDKException;
import com.tencentcloudapi.cls.consumer.common.profile.ClientProfile;
import com.tencentcloudapi.cls.consumer.common.profile.HttpProfile;
import com.tencentcloudapi.cls.consumer.config.Config;
import com.tencentcloudapi.cls.consumer.model.CommitConsumerOffsetsRequest;
import com.tencentcloudapi.cls.consumer.model.ConsumerRecords;
import com.tencentcloudapi.cls.consumer.model.CreateConsumerGroupRequest;
import com.tencentcloudapi.cls.consumer.model.DescribeConsumerOffsetsRequest;
import com.tencentcloudapi.cls.consumer.model.DescribeConsumerOffsetsResponse;
import com.tencentcloudapi.cls.consumer.model.ModifyConsumerGroupRequest;
import com.tencentcloudapi.cls.consumer.model.PartitionOffsets;
import com.tencentcloudapi.cls.consumer.model.TopicPartition;
import com.tencentcloudapi.cls.consumer.model.TopicPartitionOffsetsInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Consumer {
    private static final Log LOG = LogFactory.getLog(Consumer.class);

    private final ApiClient apiClient;
    private final LogClient logClient;
    private final Heartbeat heartbeat;
    private final Config config;
    /**
     * Used only as a set of configured topic IDs; every value stored is true.
     */
    private final Map<String, Boolean> topics;

    /**
     * One worker per partition, created on first use; each worker holds that partition's next read
     * offset.
     */
    private final Map<TopicPartition, TopicPartitionWorker> consumers;

    public Consumer(Config config) throws TencentCloudSDKException {
        // Defaults to creating, or updating, the consumer group during construction.
        this(config, true);
    }

    public Consumer(Config config, boolean createConsumerGroup) throws TencentCloudSDKException {
        LOG.info("Consumer initializing with config: " + config);
        // config must be assigned before the two client builders run, since both read region,
        // credentials and the internal flag from it.
        this.config = config;
        this.apiClient = initApiClient();
        this.logClient = initLogClient();

        this.topics = new HashMap<>();
        for (String topicId : config.getTopicIds()) {
            this.topics.put(topicId, true);
        }
        this.consumers = new HashMap<>();
        // The heartbeat shares the API client and config, so assignments are requested under the
        // same group and consumer name that commits use.
        heartbeat = new Heartbeat(apiClient, this.config);
        if (createConsumerGroup) {
            createConsumerGroup();
        }
    }

    private ApiClient initApiClient() {
        // Endpoint precedence: the YUNAPI_ENDPOINT environment variable wins, then the fixed
        // internal host when isInternal is set, otherwise the public host built from the region.
        String apiEndpoint = String.format("cls.%s.tencentcloudapi.com", config.getRegion());

        if (config.isInternal()) {
            apiEndpoint = "cls.internal.tencentcloudapi.com";
        }

        // another way to set endpoint
        if (System.getenv("YUNAPI_ENDPOINT") != null) {
            apiEndpoint = System.getenv("YUNAPI_ENDPOINT");
        }

        LOG.info("Api endpoint: " + apiEndpoint);

        HttpProfile apiHttpProfile = new HttpProfile();
        apiHttpProfile.setEndpoint(apiEndpoint);

        ClientProfile apiClientProfile = new ClientProfile();
        apiClientProfile.setHttpProfile(apiHttpProfile);

        return new ApiClient(new Credential(config.getAccessID(), config.getAccessKey()), config.getRegion(), apiClientProfile);
    }

    private LogClient initLogClient() {
        // Same precedence as the API endpoint: LOG_ENDPOINT first, then the region's internal host
        // when isInternal is set, otherwise the region's public host.
        String logEndpoint = String.format("%s.cls.tencentcs.com", config.getRegion());

        if (config.isInternal()) {
            logEndpoint = String.format("%s.cls.tencentyun.com", config.getRegion());
        }

        // another way to set endpoint
        if (System.getenv("LOG_ENDPOINT") != null) {
            logEndpoint = System.getenv("LOG_ENDPOINT");
        }

        LOG.info("Log endpoint: " + logEndpoint);

        HttpProfile logHttpProfile = new HttpProfile();
        logHttpProfile.setEndpoint(logEndpoint);

        ClientProfile logClientProfile = new ClientProfile();
        // The log client signs with HmacSHA1 and sends requests to the /pull_log path, whereas the
        // API client sets no sign method on its profile.
        logClientProfile.setSignMethod("HmacSHA1");
        logClientProfile.setHttpProfile(logHttpProfile);

        return new LogClient(new Credential(config.getAccessID(), config.getAccessKey()), config.getRegion(), logClientProfile, "/pull_log");
    }

    private void createConsumerGroup() throws TencentCloudSDKException {
        try {
            final CreateConsumerGroupRequest req = new CreateConsumerGroupRequest();
            req.setConsumerGroup(config.getConsumerGroupName());
            req.setLogsetId(config.getLogsetId());
            req.setTopics(config.getTopicIds().toArray(new String[0]));
            // The group timeout is configured in milliseconds but sent in seconds, so 30000
            // becomes 30.
            req.setTimeout(config.getConsumerGroupTimeOutMs() / 1000);

            apiClient.CreateConsumerGroup(req);
        } catch (TencentCloudSDKException e) {
            // An existing group is detected from the error text. In that case the group is
            // modified with the same logset, topics and timeout so it matches this config. Any
            // other failure, or a failed modify, is logged and rethrown.
            if (!e.toString().contains("consumer group already exists")) {
                LOG.error("create consumer group failed", e);
                throw e;
            } else {
                try {
                    final ModifyConsumerGroupRequest req = new ModifyConsumerGroupRequest();
                    req.setConsumerGroup(config.getConsumerGroupName());
                    req.setLogsetId(config.getLogsetId());
                    req.setTopics(config.getTopicIds().toArray(new String[0]));
                    req.setTimeout(config.getConsumerGroupTimeOutMs() / 1000);
                    apiClient.ModifyConsumerGroup(req);
                } catch (TencentCloudSDKException e_) {
                    LOG.error("update consumer group failed", e_);
                    throw e_;
                }
            }
        }
    }

    public Set<TopicPartition> getSubscribedTopicPartitions() throws TencentCloudSDKException {
        // Each call sends a heartbeat, so it keeps this consumer active in the group and also
        // returns its current assignment.
        return heartbeat.heartbeat();
    }

    public Map<TopicPartition, Long> getTopicPartitionOffsets() throws TencentCloudSDKException {
        final DescribeConsumerOffsetsRequest req = new DescribeConsumerOffsetsRequest();
        req.setConsumerGroup(config.getConsumerGroupName());
        req.setLogsetId(config.getLogsetId());
        // Offsets are looked up for the configured start time. Only topics in this consumer's
        // config are kept; others are logged and skipped.
        req.setFrom(config.getOffsetStartTime());

        DescribeConsumerOffsetsResponse resp = apiClient.DescribeConsumerOffsets(req);

        TopicPartitionOffsetsInfo[] tpos = resp.getTopicPartitionOffsetsInfo();
        Map<TopicPartition, Long> offsets = new HashMap<>();
        for (TopicPartitionOffsetsInfo tpo : tpos) {
            if (!topics.containsKey(tpo.getTopicID())) {
                LOG.warn("Skip topic not configured: " + tpo.getTopicID());
            } else {
                for (PartitionOffsets po : tpo.getPartitionOffsets()) {
                    // Each partition of a configured topic maps to its offset; if a
                    // topic-partition appears twice, the later entry wins.
                    offsets.put(new TopicPartition(tpo.getTopicID(), po.getPartitionId()),
                            po.getOffset());
                }
            }
        }
        return offsets;
    }

    public void setOffset(TopicPartition topicPartition, long offset) {
        // The worker is created on first use with no offset. setOffset must therefore be called
        // for a partition before its first pullLog, or the worker rejects the pull.
        final TopicPartitionWorker worker = getTopicPartitionWorker(topicPartition);
        worker.setNextOffset(offset);
    }

    public ConsumerRecords pullLog(TopicPartition topicPartition) throws TencentCloudSDKException {
        // Reuses the partition's worker, so each call continues from the offset the previous pull
        // advanced to.
        final TopicPartitionWorker worker = getTopicPartitionWorker(topicPartition);
        return worker.pullLog();
    }

    public void commitOffset(Map<TopicPartition, Long> offsetsToCommit) throws TencentCloudSDKException {
        CommitConsumerOffsetsRequest request = new CommitConsumerOffsetsRequest();
        request.setConsumerGroup(config.getConsumerGroupName());
        request.setLogsetId(config.getLogsetId());
        // The consumer name is the one the heartbeat request reports.
        request.setConsumer(config.getConsumerName());
        // Offsets are grouped by topic before sending, since the request carries one entry per
        // topic listing its partition offsets.
        TopicPartitionOffsetsInfo[] tpos = convertToTopicPartitionOffsetsInfo(offsetsToCommit);
        request.setTopicPartitionOffsetsInfo(tpos);
        apiClient.CommitConsumerOffsets(request);
    }

    private TopicPartitionOffsetsInfo[] convertToTopicPartitionOffsetsInfo(Map<TopicPartition, Long> offsetsToCommit) {
        // A null or empty map yields an empty array, so commitOffset still sends a request, just
        // with no offsets.
        if (offsetsToCommit == null || offsetsToCommit.isEmpty()) {
            return new TopicPartitionOffsetsInfo[0];
        }

        // 按 topic 分组
        Map<String, List<PartitionOffsets>> topicPartitionsMap = new HashMap<>();

        // Example: {(A,0)=10, (A,1)=20, (B,0)=5} yields an entry for A with partition 0 at 10 and
        // partition 1 at 20, and one for B with partition 0 at 5. Topic order follows HashMap
        // iteration and is not fixed.
        for (Map.Entry<TopicPartition, Long> entry : offsetsToCommit.entrySet()) {
            TopicPartition tp = entry.getKey();
            Long offset = entry.getValue();

            // 创建 PartitionOffsets 对象
            PartitionOffsets partitionOffset = new PartitionOffsets();
            partitionOffset.setPartitionId(tp.partition());
            partitionOffset.setOffset(offset);

            // 按 topic 分组
            topicPartitionsMap.computeIfAbsent(tp.topic(), k -> new ArrayList<>()).add(partitionOffset);
        }

        // 转换为 TopicPartitionOffsetsInfo 数组
        List<TopicPartitionOffsetsInfo> result = new ArrayList<>();

        for (Map.Entry<String, List<PartitionOffsets>> entry : topicPartitionsMap.entrySet()) {
            TopicPartitionOffsetsInfo tpoInfo = new TopicPartitionOffsetsInfo();
            tpoInfo.setTopicID(entry.getKey());
            tpoInfo.setPartitionOffsets(entry.getValue().toArray(new PartitionOffsets[0]));
            result.add(tpoInfo);
        }

        return result.toArray(new TopicPartitionOffsetsInfo[0]);
    }

    public void start() {
    }

    public void close() {
    }

    private TopicPartitionWorker getTopicPartitionWorker(TopicPartition topicPartition) {
        // TODO: thread-safe
        if (!consumers.containsKey(topicPartition)) {
            // The new worker starts with no offset set; storing it lets later calls for the same
            // partition find it.
            consumers.put(topicPartition, new TopicPartitionWorker(config, logClient, topicPartition));
        }
        return consumers.get(topicPartition);
    }
}
