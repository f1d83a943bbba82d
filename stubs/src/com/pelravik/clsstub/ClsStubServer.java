/*
 * A small stand-in of the CLS service for the tests and the README run; not part of the product.
 * It keeps topics, consumer groups and offsets in memory. The pull's Query is passed on but not
 * evaluated.
 */
package com.pelravik.clsstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.tencentcloudapi.cls.consumer.model.Logs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.xerial.snappy.Snappy;

public class ClsStubServer {

    private static final Pattern AUTH = Pattern.compile("(\\S+) Credential=([^,]*), Signature=(\\S+)");

    private final String accessId;
    private final String accessKey;
    private final Map<String, List<List<Entry>>> topics = new LinkedHashMap<>();
    private final Map<String, Group> groups = new HashMap<>();
    private HttpServer server;

    private static final class Entry {
        final long time;
        final byte[] message;

        Entry(long time, byte[] message) {
            this.time = time;
            this.message = message;
        }
    }

    private static final class Group {
        List<String> topics;
        long timeout;
        final Map<String, Map<Integer, Long>> offsets = new HashMap<>();
        /** Last heartbeat time in ms by consumer name, sorted by name. */
        final Map<String, Long> consumers = new TreeMap<>();
    }

    private static final class StubError extends Exception {
        final String code;

        StubError(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    public ClsStubServer(String accessId, String accessKey) {
        this.accessId = accessId;
        this.accessKey = accessKey;
    }

    public void start(int port) throws IOException {
        // This stub serves plain HTTP on the loopback address only, while Tencent Cloud's public
        // API endpoints are reached over HTTPS.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public synchronized void addLogGroup(String topic, int partition, long time, List<Map<String, String>> logs) {
        partition(topic, partition).add(new Entry(time, encode(topic, time, logs)));
    }

    public synchronized void addRawMessage(String topic, int partition, byte[] message) {
        partition(topic, partition).add(new Entry(Long.MIN_VALUE, message.clone()));
    }

    public synchronized int addPartition(String topic) {
        List<List<Entry>> parts = topics.computeIfAbsent(topic, t -> new ArrayList<>());
        parts.add(new ArrayList<>());
        return parts.size() - 1;
    }

    public void load(Path jsonFile) throws IOException {
        String text = new String(Files.readAllBytes(jsonFile), StandardCharsets.UTF_8);
        JsonObject data = JsonParser.parseString(text).getAsJsonObject().getAsJsonObject("topics");
        for (Map.Entry<String, JsonElement> topic : data.entrySet()) {
            JsonArray parts = topic.getValue().getAsJsonArray();
            for (int p = 0; p < parts.size(); p++) {
                partition(topic.getKey(), p);
                for (JsonElement g : parts.get(p).getAsJsonArray()) {
                    List<Map<String, String>> logs = new ArrayList<>();
                    for (JsonElement log : g.getAsJsonObject().getAsJsonArray("logs")) {
                        Map<String, String> fields = new LinkedHashMap<>();
                        for (Map.Entry<String, JsonElement> f : log.getAsJsonObject().entrySet()) {
                            JsonElement v = f.getValue();
                            fields.put(f.getKey(), v.isJsonPrimitive() ? v.getAsString() : v.toString());
                        }
                        logs.add(fields);
                    }
                    addLogGroup(topic.getKey(), p, g.getAsJsonObject().get("time").getAsLong(), logs);
                }
            }
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 4) {
            System.err.println("usage: ClsStubServer PORT DATA_FILE ACCESS_ID ACCESS_KEY");
            System.exit(2);
        }
        ClsStubServer stub = new ClsStubServer(args[2], args[3]);
        stub.load(Paths.get(args[1]));
        stub.start(Integer.parseInt(args[0]));
        System.out.println("CLS stub listening on http://127.0.0.1:" + args[0] + " with data from " + args[1]);
    }

    private synchronized List<Entry> partition(String topic, int partition) {
        List<List<Entry>> parts = topics.computeIfAbsent(topic, t -> new ArrayList<>());
        while (parts.size() <= partition) {
            parts.add(new ArrayList<>());
        }
        return parts.get(partition);
    }

    private static byte[] encode(String topic, long time, List<Map<String, String>> logs) {
        Logs.LogGroup.Builder group = Logs.LogGroup.newBuilder();
        for (Map<String, String> fields : logs) {
            Logs.Log.Builder log = Logs.Log.newBuilder().setTime(time);
            fields.forEach((k, v) -> log.addContents(Logs.Log.Content.newBuilder().setKey(k).setValue(v)));
            group.addLogs(log);
        }
        byte[] content = group.build().toByteArray();
        ByteBuffer buf = ByteBuffer.allocate(96 + content.length);
        byte[] topicId = Arrays.copyOf(topic.getBytes(StandardCharsets.US_ASCII), 36);
        buf.putInt(0x0082).putLong(time).putLong(0).put(new byte[36]).put(topicId)
                .putInt(content.length).put(content);
        return buf.array();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        boolean pull = "/pull_log".equals(path);
        boolean snappy = false;
        JsonObject resp;
        try {
            JsonObject req = JsonParser.parseString(body).getAsJsonObject();
            snappy = pull && "snappy".equals(str(req, "CompressType"));
            String action = ex.getRequestHeaders().getFirst("X-Action");
            if (!pull && !"/".equals(path)) {
                throw new StubError("ResourceNotFound", "no such path: " + path);
            }
            checkAuth(ex.getRequestHeaders().getFirst("Authorization"), pull ? "HmacSHA1" : "HmacSHA256",
                    action + "\n" + ex.getRequestHeaders().getFirst("X-Timestamp") + "\n" + path + "\n" + body);
            synchronized (this) {
                resp = pull ? pull(req) : api(action, req);
            }
        } catch (StubError e) {
            resp = error(e.code, e.getMessage());
        } catch (RuntimeException e) {
            resp = error("InvalidParameter", "bad request: " + e);
        }
        resp.addProperty("RequestId", UUID.randomUUID().toString());
        JsonObject root = new JsonObject();
        root.add("Response", resp);
        byte[] out = root.toString().getBytes(StandardCharsets.UTF_8);
        if (snappy) {
            out = Snappy.compress(out);
        }
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /**
     * This stub checks only the HMAC over action, timestamp, path and body and never looks at how
     * old X-Timestamp is, whereas Tencent Cloud API 3.0 also rejects requests whose timestamp is
     * too far from the server's clock.
     */
    private void checkAuth(String header, String method, String content) throws StubError {
        Matcher m = AUTH.matcher(header == null ? "" : header);
        if (!m.matches() || !method.equals(m.group(1))) {
            throw new StubError("AuthFailure.InvalidAuthorization", "missing or malformed Authorization, expected " + method);
        }
        if (!accessId.equals(m.group(2))) {
            throw new StubError("AuthFailure.SecretIdNotFound", "unknown access id: " + m.group(2));
        }
        try {
            Mac mac = Mac.getInstance(method);
            mac.init(new SecretKeySpec(accessKey.getBytes(StandardCharsets.UTF_8), method));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(content.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            if (!hex.toString().equals(m.group(3))) {
                throw new StubError("AuthFailure.SignatureFailure", "signature does not match");
            }
        } catch (java.security.GeneralSecurityException e) {
            throw new StubError("InternalError", e.toString());
        }
    }

    private JsonObject api(String action, JsonObject req) throws StubError {
        String name = str(req, "ConsumerGroup");
        if ("CreateConsumerGroup".equals(action)) {
            if (name == null) {
                throw new StubError("MissingParameter", "ConsumerGroup is required");
            }
            if (groups.containsKey(name)) {
                throw new StubError("InvalidParameter.ConsumerGroupConflict", "consumer group already exists: " + name);
            }
            Group g = new Group();
            g.topics = strings(req.get("Topics"));
            g.timeout = num(req, "Timeout", 0);
            groups.put(name, g);
            return new JsonObject();
        }
        if (!action.matches("ModifyConsumerGroup|SendConsumerHeartbeat|DescribeConsumerOffsets|CommitConsumerOffsets")) {
            throw new StubError("InvalidAction", "unknown action: " + action);
        }
        Group g = groups.get(name);
        if (g == null) {
            throw new StubError("ResourceNotFound.ConsumerGroupNotExist", "consumer group does not exist: " + name);
        }
        JsonObject resp = new JsonObject();
        switch (action) {
            case "ModifyConsumerGroup":
                if (req.has("Topics") && !req.get("Topics").isJsonNull()) {
                    g.topics = strings(req.get("Topics"));
                }
                g.timeout = num(req, "Timeout", g.timeout);
                break;
            case "SendConsumerHeartbeat":
                // A topic's partitions are dealt out in turn to the consumers heard within the timeout.
                long now = System.currentTimeMillis();
                String consumer = String.valueOf(str(req, "Consumer"));
                g.consumers.put(consumer, now);
                g.consumers.values().removeIf(last -> now - last > g.timeout * 1000);
                List<String> alive = new ArrayList<>(g.consumers.keySet());
                JsonArray infos = new JsonArray();
                for (String t : g.topics) {
                    JsonArray ids = new JsonArray();
                    for (int p = alive.indexOf(consumer); p < topics.getOrDefault(t, List.of()).size(); p += alive.size()) {
                        ids.add(p);
                    }
                    JsonObject info = new JsonObject();
                    info.addProperty("TopicID", t);
                    info.add("Partitions", ids);
                    infos.add(info);
                }
                resp.add("TopicPartitionsInfo", infos);
                break;
            case "DescribeConsumerOffsets":
                String from = str(req, "From");
                JsonArray out = new JsonArray();
                for (String t : g.topics) {
                    JsonArray offsets = new JsonArray();
                    List<List<Entry>> parts = topics.getOrDefault(t, List.of());
                    for (int p = 0; p < parts.size(); p++) {
                        Long committed = g.offsets.getOrDefault(t, Map.of()).get(p);
                        JsonObject po = new JsonObject();
                        po.addProperty("PartitionId", p);
                        po.addProperty("Offset", committed != null ? committed : startOffset(parts.get(p), from));
                        offsets.add(po);
                    }
                    JsonObject info = new JsonObject();
                    info.addProperty("TopicID", t);
                    info.add("PartitionOffsets", offsets);
                    out.add(info);
                }
                resp.add("TopicPartitionOffsetsInfo", out);
                break;
            default:
                JsonElement infosIn = req.get("TopicPartitionOffsetsInfo");
                if (infosIn != null && !infosIn.isJsonNull()) {
                    for (JsonElement e : infosIn.getAsJsonArray()) {
                        JsonObject info = e.getAsJsonObject();
                        Map<Integer, Long> stored = g.offsets.computeIfAbsent(str(info, "TopicID"), k -> new HashMap<>());
                        for (JsonElement po : info.getAsJsonArray("PartitionOffsets")) {
                            JsonObject o = po.getAsJsonObject();
                            stored.put(o.get("PartitionId").getAsInt(), o.get("Offset").getAsLong());
                        }
                    }
                }
        }
        return resp;
    }

    private static long startOffset(List<Entry> entries, String from) throws StubError {
        if (from == null || "begin".equals(from)) {
            return 0;
        }
        if ("end".equals(from)) {
            return entries.size();
        }
        long time;
        try {
            time = Long.parseLong(from);
        } catch (NumberFormatException e) {
            throw new StubError("InvalidParameter", "From must be begin, end or Unix seconds: " + from);
        }
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).time >= time) {
                return i;
            }
        }
        return entries.size();
    }

    private JsonObject pull(JsonObject req) throws StubError {
        String topic = str(req, "topic_id");
        List<List<Entry>> parts = topics.get(topic);
        int partition = (int) num(req, "PartitionId", -1);
        if (parts == null) {
            throw new StubError("ResourceNotFound.TopicNotExist", "topic does not exist: " + topic);
        }
        if (partition < 0 || partition >= parts.size()) {
            throw new StubError("ResourceNotFound.PartitionNotExist", "partition does not exist: " + partition);
        }
        long start = num(req, "StartOffset", 0);
        if (start < 0) {
            throw new StubError("InvalidParameter", "StartOffset must not be negative");
        }
        long endTime = num(req, "EndTime", 0);
        long size = num(req, "Size", Long.MAX_VALUE);
        List<Entry> entries = parts.get(partition);
        JsonArray messages = new JsonArray();
        long sum = 0;
        for (long i = start; i < entries.size(); i++) {
            Entry e = entries.get((int) i);
            if ((endTime > 0 && e.time > endTime) || (messages.size() > 0 && sum + e.message.length > size)) {
                break;
            }
            sum += e.message.length;
            messages.add(Base64.getEncoder().encodeToString(e.message));
        }
        JsonObject resp = new JsonObject();
        resp.addProperty("NextOffset", start + messages.size());
        resp.add("Message", messages);
        return resp;
    }

    private static JsonObject error(String code, String message) {
        JsonObject err = new JsonObject();
        err.addProperty("Code", code);
        err.addProperty("Message", message);
        JsonObject resp = new JsonObject();
        resp.add("Error", err);
        return resp;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static long num(JsonObject o, String key, long dflt) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? dflt : e.getAsLong();
    }

    private static List<String> strings(JsonElement e) {
        List<String> out = new ArrayList<>();
        if (e != null && !e.isJsonNull()) {
            for (JsonElement s : e.getAsJsonArray()) {
                out.add(s.getAsString());
            }
        }
        return out;
    }
}
