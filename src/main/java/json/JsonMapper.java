/*
 * Reuses one default Gson instance for every call; a null JSON string gives null back.
 */
package json;

import com.google.gson.Gson;

/**
 * Reads JSON into model classes by their field names.
 */
public class JsonMapper {
    private final Gson gson = new Gson();

    public <T> T fromJson(String json, Class<T> type) {
        return this.gson.fromJson(json, type);
    }
}
