package com.tencentcloudapi.cls.consumer.common;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of every request and response. A request is sent as the JSON of its @Expose fields under
 * their @SerializedName, plus the values given to set().
 */
public abstract class AbstractModel {

    private static final Gson GSON = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    private final Map<String, Object> customFields = new LinkedHashMap<>();

    private boolean skipSign = false;

    /**
     * Writes the fields as flat key/value pairs, each key starting with the prefix.
     */
    public abstract void toMap(HashMap<String, String> map, String prefix);

    protected <V> void setParamSimple(HashMap<String, String> map, String key, V value) {
        if (value != null) {
            map.put(key, String.valueOf(value));
        }
    }

    protected <V> void setParamArraySimple(HashMap<String, String> map, String prefix, V[] array) {
        if (array != null) {
            for (int i = 0; i < array.length; i++) {
                this.setParamSimple(map, prefix + i, array[i]);
            }
        }
    }

    protected <V extends AbstractModel> void setParamObj(HashMap<String, String> map, String prefix, V obj) {
        if (obj != null) {
            obj.toMap(map, prefix);
        }
    }

    protected <V extends AbstractModel> void setParamArrayObj(HashMap<String, String> map, String prefix, V[] array) {
        if (array != null) {
            for (int i = 0; i < array.length; i++) {
                this.setParamObj(map, prefix + i + ".", array[i]);
            }
        }
    }

    /**
     * Adds a value that the request sends beside its fields.
     */
    public void set(String key, Object value) {
        customFields.put(key, value);
    }

    public boolean getSkipSign() {
        return skipSign;
    }

    public void setSkipSign(boolean skipSign) {
        this.skipSign = skipSign;
    }

    /**
     * The request body: the @Expose fields, then the set() values.
     */
    public String toJson() {
        JsonObject json = GSON.toJsonTree(this).getAsJsonObject();
        for (Map.Entry<String, Object> entry : customFields.entrySet()) {
            json.add(entry.getKey(), GSON.toJsonTree(entry.getValue()));
        }
        return json.toString();
    }
}
