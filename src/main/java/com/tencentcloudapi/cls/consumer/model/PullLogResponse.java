/*
 * Models the reply to a log pull and turns it into consumer records. The reply carries a request
 * ID, the offset to read from next and an array of Base64 strings. toConsumerRecords decodes each
 * string, parses it with Message and reads its payload as a protobuf LogGroup. It then renders
 * every log in the group as UTF-8 JSON through toJsonBytes and the shared Gson. The results are
 * grouped under a single TopicPartition together with NextOffset, and messages that fail to parse
 * are logged and skipped.
 */
package com.tencentcloudapi.cls.consumer.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.protobuf.InvalidProtocolBufferException;
import com.tencentcloudapi.cls.consumer.common.AbstractModel;
import com.tencentcloudapi.cls.consumer.common.exception.TencentCloudSDKException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PullLogResponse extends AbstractModel {

    private static final Log LOG = LogFactory.getLog(PullLogResponse.class);

    /**
     * Reserved field names. Of these, toConsumerRecords uses only TimestampKey, which holds each
     * log's time in its JSON.
     */
    public static final String TagKey = "__TAG__";

    public static final String SourceKey = "__SOURCE__";

    public static final String FilenameKey = "__FILENAME__";

    public static final String TimestampKey = "__TIMESTAMP__";

    public static final String HostnameKey = "__HOSTNAME__";

    public static final String PkgIDKey = "__PKG_ID__";

    public static final String PkgLogIDKey = "__PKG_LOGID__";

    /**
     * 唯一请求 ID
     */
    @SerializedName("RequestId")
    @Expose
    private String RequestId;

    /**
     * 下次消费时开始位置
     */
    @SerializedName("NextOffset")
    @Expose
    private Long NextOffset;

    /**
     * 查询到的日志
     */
    @SerializedName("Message")
    @Expose
    private String[] Message;

    /**
     * A single Gson with default settings, shared by all instances. Gson instances are
     * thread-safe, so concurrent calls to toJsonBytes can share it.
     */
    private static final Gson gson = new GsonBuilder().create();

    /**
     * Get 唯一请求 ID
     */
    public String getRequestId() {
        return this.RequestId;
    }

    /**
     * Set 唯一请求 ID
     */
    public void setRequestId(String RequestId) {
        this.RequestId = RequestId;
    }

    /**
     * Get 下次消费时开始位置
     */
    public Long getNextOffset() {
        return this.NextOffset;
    }

    /**
     * Set 下次消费时开始位置
     */
    public void setNextOffset(Long NextOffset) {
        this.NextOffset = NextOffset;
    }

    /**
     * Get 查询到的日志
     */
    public String[] getMessage() {
        return this.Message;
    }

    /**
     * Set 查询到的日志
     */
    public void setMessage(String[] Message) {
        this.Message = Message;
    }

    public PullLogResponse() {
    }

    /**
     * Copies the given instance.
     * @param source the instance to copy from.
     */
    public PullLogResponse(PullLogResponse source) {
        if (source.RequestId != null) {
            this.RequestId = new String(source.RequestId);
        }
        if (source.NextOffset != null) {
            this.NextOffset = new Long(source.NextOffset);
        }
        // Builds a new array of the same length and copies it element by element. A null element
        // makes new String throw NullPointerException.
        if (source.Message != null) {
            this.Message = new String[source.Message.length];
            for (int i = 0; i < source.Message.length; i++) {
                this.Message[i] = new String(source.Message[i]);
            }
        }
    }

    @Override
    public void toMap(HashMap<String, String> map, String prefix) {
        this.setParamSimple(map, prefix + "RequestId", this.RequestId);
        this.setParamSimple(map, prefix + "NextOffset", this.NextOffset);
        this.setParamArraySimple(map, prefix + "Message.", this.Message);
    }

    public static byte[] toJsonBytes(Map<String, Object> map) {
        // A null or empty map gives a zero-length array, not the bytes of "{}". toConsumerRecords
        // always puts TimestampKey into its maps, so the maps it passes are never empty.
        if (map == null || map.isEmpty()) {
            return new byte[0];
        }
        String json = gson.toJson(map);
        return json.getBytes(StandardCharsets.UTF_8);
    }

    public ConsumerRecords toConsumerRecords(String topic, int partition, long offset) {
        Map<TopicPartition, List<ConsumerRecord>> records = new HashMap<>();
        Map<TopicPartition, Long> nextOffsets = new HashMap<>();
        TopicPartition tp = new TopicPartition(topic, partition);
        // NextOffset is recorded exactly as returned, even when null, whatever number of messages
        // parse below.
        nextOffsets.put(tp, getNextOffset());
        // With no message array the partition still maps to an empty list, so callers always find
        // the key present.
        if (getMessage() == null) {
            records.put(tp, new ArrayList<>());
            return new ConsumerRecords(records, nextOffsets);
        }
        
        // initOffset keeps the caller's offset for every record, while offset goes up by one for
        // each message that parses. A skipped message takes no number: with offset 100 and three
        // messages where the second fails, the records get offsets 100 and 101, and both get
        // initOffset 100.
        long initOffset = offset;
        for (String msg : getMessage()) {
            // base64 decode
            byte[] decodeMsg = Base64.getDecoder().decode(msg);

            //Parse message
            Message dm = new Message(decodeMsg);
            // A message whose header or LogGroup payload fails to parse is logged and skipped.
            // Invalid Base64 above is not caught here; the decoder's IllegalArgumentException ends
            // the whole call.
            try {
                dm.parseMessage();
            } catch (TencentCloudSDKException e) {
                LOG.error("Parse message failed.", e);
                continue;
            }

            //Parse log group
            Logs.LogGroup lg;
            try {
                lg = Logs.LogGroup.parseFrom(dm.getData());
            } catch (InvalidProtocolBufferException e) {
                LOG.error("Parse log group failed.", e);
                continue;
            }

            //Parse logs
            List<byte[]> logs = new ArrayList<>();
            for (Logs.Log log : lg.getLogsList()) {
                Map<String, Object> contents = new HashMap<>();
                contents.put(TimestampKey, log.getTime());
                // Content entries are put after the timestamp, so a content key equal to
                // TimestampKey, or a repeated key, replaces the earlier value.
                for (Logs.Log.Content content : log.getContentsList()) {
                    contents.put(content.getKey(), content.getValue());
                }
                logs.add(PullLogResponse.toJsonBytes(contents));
            }

            // Builds one record per parsed message, holding the JSON of all its logs in LogGroup
            // order and the timestamp from the Message header.
            ConsumerRecord cr = new ConsumerRecord(
                    topic,
                    partition,
                    initOffset,
                    offset,
                    dm.getTimestamp(),
                    logs);

            records.computeIfAbsent(tp, k -> new ArrayList<>()).add(cr);
            offset += 1;
        }

        // Reached when the message array is empty or every message failed to parse. The partition
        // key stays present with an empty list.
        if (records.isEmpty()) {
            records.put(tp, new ArrayList<>());
        }
        return new ConsumerRecords(records, nextOffsets);
    }
}
