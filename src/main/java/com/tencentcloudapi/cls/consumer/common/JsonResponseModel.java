/*
 * Generic wrapper that Gson fills from the JSON object under the "Response" key.
 */
package com.tencentcloudapi.cls.consumer.common;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class JsonResponseModel<T> {

    @SerializedName("Response")
    @Expose
    public T response;

}
