/*
 * Tests the consumer client against the stub: group creation and change, heartbeat partition
 * shares, starting offsets by start time, pulls that skip bad messages and stop at an end time,
 * and offset commits. It also checks the errors for a missing offset, a wrong key and an
 * unreachable endpoint. Each log group or raw message added takes the next offset of its
 * partition, which the expected offsets rely on.
 */
package com.tencentcloudapi.cls.consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.pelravik.clsstub.ClsStubServer;
import com.tencentcloudapi.cls.consumer.client.ApiClient;
import com.tencentcloudapi.cls.consumer.common.Credential;
import com.tencentcloudapi.cls.consumer.common.exception.TencentCloudSDKException;
import com.tencentcloudapi.cls.consumer.common.profile.ClientProfile;
import com.tencentcloudapi.cls.consumer.config.Config;
import com.tencentcloudapi.cls.consumer.model.ConsumerRecord;
import com.tencentcloudapi.cls.consumer.model.ConsumerRecords;
import com.tencentcloudapi.cls.consumer.model.SendConsumerHeartbeatRequest;
import com.tencentcloudapi.cls.consumer.model.TopicPartition;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ConsumerTest {

    /**
     * Created once when the class loads, so all tests share the stub's groups, topics and logs and
     * must use distinct names.
     */
    private static final ClsStubServer STUB = new ClsStubServer("test-id", "test-key");

    @BeforeAll
    static void startStub() throws Exception {
        STUB.start(Integer.getInteger("stub.port"));
    }

    @AfterAll
    static void stopStub() {
        STUB.stop();
    }

    /**
     * Returns the builder instead of a config so a test can add a start time, an end time or a
     * different key before build.
     */
    private static Config.Builder config(String group, String... topics) {
        return new Config.Builder().region("ap-test").logsetId("logset-1").topicIds(Arrays.asList(topics))
                .accessID("test-id").accessKey("test-key").consumerGroupName(group);
    }

    private static void addLog(String topic, int partition, long time, String message) {
        STUB.addLogGroup(topic, partition, time, List.of(Map.of("level", "INFO", "message", message)));
    }

    private static TopicPartition tp(String topic, int partition) {
        return new TopicPartition(topic, partition);
    }

    private static String json(ConsumerRecord record, int log) {
        return new String(record.logs().get(log), StandardCharsets.UTF_8);
    }

    private static void assertLog(long time, String message, String json) {
        // Parsing both sides compares JSON trees, so key order and spacing in the consumer's
        // output do not matter. The expected log carries the group time under __TIMESTAMP__ beside
        // its fields.
        assertEquals(JsonParser.parseString("{\"__TIMESTAMP__\":" + time + ",\"level\":\"INFO\",\"message\":\""
                + message + "\"}"), JsonParser.parseString(json));
    }

    @Test
    void creatingAnExistingGroupModifiesItsTopics() throws Exception {
        // create-1 gets one partition and create-2 gets two, giving the three partitions expected
        // below.
        STUB.addPartition("create-1");
        STUB.addPartition("create-2");
        STUB.addPartition("create-2");
        new Consumer(config("g-create", "create-1").build());
        Consumer again = new Consumer(config("g-create", "create-1", "create-2").build());
        assertEquals(Set.of(tp("create-1", 0), tp("create-2", 0), tp("create-2", 1)),
                again.getSubscribedTopicPartitions());
    }

    @Test
    void heartbeatDropsTopicsNotConfigured() throws Exception {
        STUB.addPartition("hb-1");
        STUB.addPartition("hb-1");
        STUB.addPartition("hb-2");
        new Consumer(config("g-hb", "hb-1", "hb-2").build());
        // The group was created with both topics, yet this consumer, configured for hb-1 only,
        // keeps just the partitions of hb-1.
        Consumer consumer = new Consumer(config("g-hb", "hb-1").build(), false);
        assertEquals(Set.of(tp("hb-1", 0), tp("hb-1", 1)), consumer.getSubscribedTopicPartitions());
    }

    @Test
    void consumersOfOneGroupGetSeparatePartitions() throws Exception {
        STUB.addPartition("share");
        STUB.addPartition("share");
        Consumer first = new Consumer(config("g-share", "share").build());
        Consumer second = new Consumer(config("g-share", "share").build(), false);
        // This first result is discarded. Calling first, then second, then first again lets the
        // group see both consumers before the first one's share is read, so each gets one of the
        // two partitions.
        first.getSubscribedTopicPartitions();
        Set<TopicPartition> secondShare = second.getSubscribedTopicPartitions();
        Set<TopicPartition> firstShare = first.getSubscribedTopicPartitions();
        assertEquals(1, firstShare.size());
        assertEquals(1, secondShare.size());
        assertNotEquals(firstShare, secondShare);
    }

    @Test
    void startingOffsetsFollowTheStartTime() throws Exception {
        addLog("start", 0, 100, "a");
        addLog("start", 0, 200, "b");
        addLog("start", 0, 300, "c");
        addLog("start", 1, 400, "d");
        assertEquals(Map.of(tp("start", 0), 0L, tp("start", 1), 0L),
                new Consumer(config("g-start", "start").offsetStartTime("begin").build()).getTopicPartitionOffsets());
        assertEquals(Map.of(tp("start", 0), 3L, tp("start", 1), 1L),
                new Consumer(config("g-start", "start").offsetStartTime("end").build()).getTopicPartitionOffsets());
        assertEquals(Map.of(tp("start", 0), 1L, tp("start", 1), 0L),
                new Consumer(config("g-start", "start").offsetStartTime("200").build()).getTopicPartitionOffsets());
    }

    @Test
    void pullSkipsBadMessagesContinuesAndStopsAtEndTime() throws Exception {
        addLog("pull", 0, 100, "one");
        STUB.addRawMessage("pull", 0, "garbage".getBytes(StandardCharsets.UTF_8));
        STUB.addLogGroup("pull", 0, 200, List.of(Map.of("level", "INFO", "message", "two"),
                Map.of("level", "INFO", "message", "three")));
        Consumer consumer = new Consumer(config("g-pull", "pull").build());
        // Offset 1 is the raw garbage message, so the pull must skip it and return the two-log
        // group at offset 2 as one record; the next offset is then 3.
        consumer.setOffset(tp("pull", 0), 1);
        ConsumerRecords first = consumer.pullLog(tp("pull", 0));
        List<ConsumerRecord> records = first.records(tp("pull", 0));
        assertEquals(1, records.size());
        assertEquals(200, records.get(0).timestamp());
        assertLog(200, "two", json(records.get(0), 0));
        assertLog(200, "three", json(records.get(0), 1));
        assertEquals(3L, first.nextOffsets(tp("pull", 0)));

        addLog("pull", 0, 300, "four");
        // No setOffset here: the consumer goes on from offset 3 by itself.
        records = consumer.pullLog(tp("pull", 0)).records(tp("pull", 0));
        assertEquals(1, records.size());
        assertEquals(3, records.get(0).offset());
        assertLog(300, "four", json(records.get(0), 0));

        Consumer bounded = new Consumer(config("g-pull-end", "pull").offsetEndTime(200).build());
        bounded.setOffset(tp("pull", 0), 0);
        ConsumerRecords upToEnd = bounded.pullLog(tp("pull", 0));
        // From offset 0 with end time 200, the pull gives two records, at offsets 0 and 2 with the
        // garbage skipped. It stops before the group at time 300, so the next offset is 3.
        // recordCount counts log groups, not the three logs.
        assertEquals(2, upToEnd.recordCount());
        assertEquals(3L, upToEnd.nextOffsets(tp("pull", 0)));
    }

    @Test
    void pullWithoutOffsetIsRefused() throws Exception {
        Consumer consumer = new Consumer(config("g-no-offset", "no-offset").build(), false);
        // No offset was set for this partition, so pulling it throws.
        assertThrows(IllegalArgumentException.class, () -> consumer.pullLog(tp("no-offset", 0)));
    }

    @Test
    void committedOffsetsAreDescribed() throws Exception {
        addLog("commit", 0, 100, "a");
        addLog("commit", 0, 200, "b");
        addLog("commit", 1, 300, "c");
        Consumer consumer = new Consumer(config("g-commit", "commit").offsetStartTime("end").build());
        consumer.commitOffset(Map.of(tp("commit", 0), 1L));
        // "end" starts partition 0 at 2 and partition 1 at 1. The commit moves partition 0 back to
        // 1, and partition 1 keeps its starting offset.
        assertEquals(Map.of(tp("commit", 0), 1L, tp("commit", 1), 1L), consumer.getTopicPartitionOffsets());
    }

    @Test
    void wrongAccessKeyIsRejected() {
        TencentCloudSDKException e = assertThrows(TencentCloudSDKException.class,
                () -> new Consumer(config("g-auth", "auth").accessKey("wrong-key").build()));
        // The stub checks the request signature and reports the mismatch in the error message.
        assertTrue(e.getMessage().contains("signature does not match"), e.getMessage());
    }

    @Test
    void unreachableEndpointThrowsSdkException() {
        ClientProfile profile = new ClientProfile();
        // Nothing is expected to listen on port 1 of the loopback address, so the heartbeat call
        // fails to connect, and the client reports this as a TencentCloudSDKException.
        profile.getHttpProfile().setEndpoint("http://127.0.0.1:1");
        ApiClient client = new ApiClient(new Credential("test-id", "test-key"), "ap-test", profile);
        assertThrows(TencentCloudSDKException.class, () -> client.SendConsumerHeartbeat(new SendConsumerHeartbeatRequest()));
    }
}
