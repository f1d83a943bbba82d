/*
 * OkHttp interceptor that, when built for the "/pull_log" path, replaces each response body with
 * its Snappy-decompressed bytes labelled as UTF-8 JSON. For any other path it returns responses
 * unchanged. The choice depends on the path given at construction, not on the request URL.
 */
package com.tencentcloudapi.cls.consumer.common;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.xerial.snappy.Snappy;

public class SnappyInterceptor implements Interceptor {

    private final String path;
    
    public SnappyInterceptor(String path) {
        this.path = path;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        Response response = chain.proceed(request);
        
        // 检查响应是否是Snappy压缩的
        if ("/pull_log".equals(path)) {
            // 解压Snappy压缩的响应
            return decompressSnappyResponse(response);
        }

        return response;
    }

    private Response decompressSnappyResponse(Response originalResponse) throws IOException {
        
        try {
            // bytes() reads the whole body into memory and consumes it, so the original body
            // cannot be read again; the body built below takes its place.
            byte[] compressedData = originalResponse.body().bytes();
            byte[] decompressedData = Snappy.uncompress(compressedData);
            
            // 构建新的ResponseBody
            MediaType contentType = MediaType.parse("application/json; charset=utf-8");
            // The content type is fixed here rather than copied from the original, so the returned
            // body is always labelled JSON.
            ResponseBody newResponseBody = ResponseBody.create(contentType, decompressedData);
            
            // 构建新的Response对象
            return originalResponse.newBuilder()
                .body(newResponseBody)
                .build();
        } catch (IOException e) {
            // 处理解压失败情况
            throw new IOException("Snappy decompression failed", e);
        }
    }
}
