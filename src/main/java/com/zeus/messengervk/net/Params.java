package com.zeus.messengervk.net;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Query parameters of an API call, kept in the order they were put.
 */
public class Params {

    private final Map<String, String> params = new LinkedHashMap<>();

    /**
     * A null value is left out; a List goes out comma-joined; anything else as String.valueOf.
     */
    public void put(String key, Object value) {
        if (value == null)
            return;
        if (value instanceof List)
            params.put(key, ApiManager.arrayToString((List<?>) value));
        else
            params.put(key, String.valueOf(value));
    }

    /**
     * "k=v&k=v" with each value URL-encoded as UTF-8 (a space becomes %20).
     */
    public String getParamsString() {
        StringBuilder result = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (result.length() > 0)
                    result.append('&');
                result.append(entry.getKey()).append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8").replace("+", "%20"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return result.toString();
    }
}
