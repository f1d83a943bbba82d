/*
 * Exercises PullLogResponse.toConsumerRecords, which turns Base64-encoded pulled messages into
 * ConsumerRecords keyed by TopicPartition. Each message is a 96-byte header followed by a protobuf
 * LogGroup. The message helper builds that header by hand so a test can vary the version and the
 * declared length. The tests check which messages survive, how offsets are numbered, and that
 * NextOffset is carried over. They also check that ConsumerRecords.empty() hands out a fresh
 * object each time.
 */
package com.tencentcloudapi.cls.consumer.model;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PullLogResponseTest {

    private static byte[] message(int version, byte[] content, int declaredLength) {
        // The header is 4 + 8 + 8 + 36 + 36 + 4 = 96 bytes, and the content follows it.
        ByteBuffer buffer = ByteBuffer.allocate(96 + content.length);
        // The Unix-seconds time written here is what the test later expects as the record
        // timestamp.
        buffer.putInt(version).putLong(1700000000L).putLong(0L);
        // copyOf pads each name with zero bytes to a fixed 36-byte field.
        buffer.put(Arrays.copyOf("logset".getBytes(StandardCharsets.US_ASCII), 36));
        buffer.put(Arrays.copyOf("topic".getBytes(StandardCharsets.US_ASCII), 36));
        // The declared length is separate from the content so the two can disagree.
        buffer.putInt(declaredLength).put(content);
        return buffer.array();
    }

    private static String encode(byte[] message) {
        return Base64.getEncoder().encodeToString(message);
    }

    @Test
    void goodMessagesBecomeJsonLogsAndBadOnesAreSkipped() {
        byte[] logGroup = Logs.LogGroup.newBuilder()
                .addLogs(Logs.Log.newBuilder().setTime(1700000001L)
                        .addContents(Logs.Log.Content.newBuilder().setKey("level").setValue("INFO")))
                .addLogs(Logs.Log.newBuilder().setTime(1700000002L))
                .build().toByteArray();
        byte[] notProtobuf = {(byte) 0xff, (byte) 0xff};

        PullLogResponse response = new PullLogResponse();
        response.setNextOffset(16L);
        // Only the first and last messages are well formed. An all-zero header, version 0x0081, a
        // declared length one past the content, and content that is not protobuf are each expected
        // to be dropped.
        response.setMessage(new String[] {
                encode(message(0x0082, logGroup, logGroup.length)),
                encode(new byte[96]),
                encode(message(0x0081, logGroup, logGroup.length)),
                encode(message(0x0082, logGroup, logGroup.length + 1)),
                encode(message(0x0082, notProtobuf, notProtobuf.length)),
                encode(message(0x0082, logGroup, logGroup.length))});

        // Converts the response for partition 3, starting at offset 10.
        ConsumerRecords records = response.toConsumerRecords("topic", 3, 10);
        TopicPartition tp = new TopicPartition("topic", 3);

        List<ConsumerRecord> list = records.records(tp);
        assertEquals(2, list.size());
        // Kept records are numbered 10 and 11. Offsets therefore count surviving messages only,
        // not array positions, since the last message sits at index 5.
        assertEquals(10, list.get(0).offset());
        assertEquals(11, list.get(1).offset());
        // The record timestamp comes from the message header, not from the log's own time of
        // 1700000001.
        assertEquals(1700000000L, list.get(0).timestamp());
        // The response's NextOffset of 16 is passed through as is, not computed as 10 + 2.
        assertEquals(16L, records.nextOffsets(tp));
        // Each log becomes one UTF-8 JSON object. Its contents become keys, and its time is stored
        // under TimestampKey.
        JsonObject first = JsonParser.parseString(new String(list.get(0).logs().get(0), StandardCharsets.UTF_8)).getAsJsonObject();
        assertEquals("INFO", first.get("level").getAsString());
        assertEquals(1700000001L, first.get(PullLogResponse.TimestampKey).getAsLong());
        // The second log has no contents but still yields an entry, giving two logs.
        assertEquals(2, list.get(0).logs().size());
    }

    @Test
    void emptyRecordsAreNotSharedBetweenCallers() {
        // Merging into the accumulator would leak offset 5 into later callers if empty() returned
        // a shared instance, and the size check would then be 1.
        ConsumerRecords accumulator = ConsumerRecords.empty();
        accumulator.merge(new ConsumerRecords(Map.of(new TopicPartition("topic", 0), List.of()), Map.of(new TopicPartition("topic", 0), 5L)));
        assertEquals(0, ConsumerRecords.empty().nextOffsets().size());
    }
}
