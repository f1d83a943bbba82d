/*
 * Base for typed service clients. The constructor fixes the target URL from the endpoint and path.
 * internalRequest serializes a model to JSON, posts it with action, version, region and timestamp
 * headers, and signs it unless the model opts out. It returns either the typed inner response or a
 * TencentCloudSDKException. An Error object in the reply is checked before the HTTP status, so the
 * service's message takes precedence over a bare status failure.
 */
package com.tencentcloudapi.cls.consumer.common;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.tencentcloudapi.cls.consumer.common.exception.TencentCloudSDKException;
import com.tencentcloudapi.cls.consumer.common.profile.ClientProfile;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends a request as JSON by POST to the endpoint plus the client's path, signed with the
 * credential, and reads the reply {"Response": {...}} into the asked class.
 *
 * <p>Headers: X-Action, X-Version, X-Region, X-Timestamp (Unix seconds) and Authorization, which
 * is "SIGN_METHOD Credential=ID, Signature=HEX": HEX is the Mac of the sign method, keyed with the
 * access key, over "action\ntimestamp\npath\nbody".
 */
public abstract class AbstractClient {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private static final Gson GSON = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    private final String version;
    private final Credential credential;
    private final String region;
    private final ClientProfile profile;
    /**
     * Defaults to "/" when no path is given; this value is both appended to the URL and included
     * in the signed text.
     */
    private final String path;
    private final String url;
    private final OkHttpClient httpClient;

    public AbstractClient(String endpoint, String version, Credential credential, String region,
                          ClientProfile profile) {
        this(endpoint, version, credential, region, profile, null);
    }

    public AbstractClient(String endpoint, String version, Credential credential, String region,
                          ClientProfile profile, String path) {
        this.version = version;
        this.credential = credential;
        this.region = region;
        this.profile = profile;
        this.path = path == null ? "/" : path;
        String host = profile.getHttpProfile().getEndpoint() != null
                ? profile.getHttpProfile().getEndpoint() : endpoint;
        // An endpoint naming its scheme keeps it, so that a run can point at plain http.
        this.url = (host.contains("://") ? host : "https://" + host) + this.path;
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Tests the argument, not the defaulted field, so only clients given an explicit path get
        // the SnappyInterceptor.
        if (path != null) {
            builder.addInterceptor(new SnappyInterceptor(path));
        }
        this.httpClient = builder.build();
    }

    protected <T> T internalRequest(AbstractModel request, String action, Class<T> typeOfT)
            throws TencentCloudSDKException {
        String body = request.toJson();
        // Seconds since the epoch; the same string goes into the header and into the signed text.
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        Request.Builder builder = new Request.Builder()
                .url(url)
                .header("X-Action", action)
                .header("X-Version", version)
                .header("X-Region", region)
                .header("X-Timestamp", timestamp)
                .post(RequestBody.create(JSON, body));
        // Requests marked skipSign are sent without an Authorization header.
        if (!request.getSkipSign()) {
            // For example, action "A", timestamp "100", path "/" and body "{}" sign the text
            // "A\n100\n/\n{}".
            String signature = sign(action + "\n" + timestamp + "\n" + path + "\n" + body);
            builder.header("Authorization", profile.getSignMethod() + " Credential="
                    + credential.getSecretId() + ", Signature=" + signature);
        }

        String reply;
        int status;
        // try-with-resources closes the response, so the body must be read inside the block; a
        // missing body reads as an empty string.
        try (Response response = httpClient.newCall(builder.build()).execute()) {
            status = response.code();
            reply = response.body() == null ? "" : response.body().string();
        } catch (IOException e) {
            // Network and I/O failures become the checked SDK exception, keeping the cause.
            throw new TencentCloudSDKException(action + " failed: " + e.getMessage(), e);
        }

        JsonObject inner;
        try {
            // A parse failure, a non-object root, or a missing or non-object Response member all
            // leave inner null, so the status check below handles unreadable replies.
            JsonElement root = JsonParser.parseString(reply);
            inner = root.isJsonObject() ? root.getAsJsonObject().getAsJsonObject("Response") : null;
        } catch (RuntimeException e) {
            inner = null;
        }
        // An Error object is reported even with a 2xx status; a missing Code, Message or RequestId
        // is printed as empty.
        if (inner != null && inner.has("Error")) {
            JsonObject error = inner.getAsJsonObject("Error");
            throw new TencentCloudSDKException(String.format("%s: %s (RequestId: %s)",
                    error.has("Code") ? error.get("Code").getAsString() : "",
                    error.has("Message") ? error.get("Message").getAsString() : "",
                    inner.has("RequestId") ? inner.get("RequestId").getAsString() : ""));
        }
        // A 2xx reply without a readable Response object also fails, with the raw reply in the
        // message.
        if (status < 200 || status >= 300 || inner == null) {
            throw new TencentCloudSDKException(String.format("%s failed with HTTP status %d: %s", action, status, reply));
        }
        // The reply is parsed again, this time into JsonResponseModel parameterized with typeOfT,
        // and its response field is returned.
        JsonResponseModel<T> model = GSON.fromJson(reply,
                TypeToken.getParameterized(JsonResponseModel.class, typeOfT).getType());
        return model.response;
    }

    private String sign(String content) throws TencentCloudSDKException {
        try {
            // The sign method names both the Mac algorithm and the key algorithm; it is HmacSHA256
            // unless the profile changes it.
            Mac mac = Mac.getInstance(profile.getSignMethod());
            mac.init(new SecretKeySpec(credential.getSecretKey().getBytes(StandardCharsets.UTF_8), profile.getSignMethod()));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(content.getBytes(StandardCharsets.UTF_8))) {
                // Two lowercase hex digits per byte, so a 32-byte HmacSHA256 result gives 64
                // characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // Any failure, such as an unknown algorithm name, becomes the SDK exception.
            throw new TencentCloudSDKException("Sign failed: " + e.getMessage(), e);
        }
    }
}
