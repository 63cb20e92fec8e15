/*
 * Decodes the reply bytes as UTF-8 in Volley's parse step, unwraps the API envelope and maps the
 * result with the shared Gson from BooleanAsIntAdapter, so 0/1 values fill boolean fields. Volley
 * then passes the parsed object to listener through deliverResponse.
 */
package com.zeus.messengervk.net;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.zeus.messengervk.adapter.BooleanAsIntAdapter;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * GET request whose JSON reply is parsed into clazz. When the reply's "response" is an object,
 * that object is parsed; otherwise the whole reply is, so an "error" reply arrives as a success
 * with its error field set.
 */
public class GsonRequest<T> extends Request<T> {

    private final Class<T> clazz;
    private final Map<String, String> headers;
    private final Response.Listener<T> listener;

    public GsonRequest(String url, Class<T> clazz, Map<String, String> headers,
                       Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        this.clazz = clazz;
        this.headers = headers;
        this.listener = listener;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // A null map falls back to Volley's default headers instead of sending none.
        return headers != null ? headers : super.getHeaders();
    }

    @Override
    protected void deliverResponse(T response) {
        listener.onResponse(response);
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            String json = new String(response.data, "UTF-8");
            JsonElement root = JsonParser.parseString(json);
            JsonElement body = root;
            // For {"response":{"count":2}} only {"count":2} is mapped, while {"error":{...}} has
            // no "response" key and is mapped whole.
            if (root.isJsonObject()) {
                JsonElement inner = root.getAsJsonObject().get("response");
                // A "response" that is an array or a primitive, such as {"response":[1,2]}, is not
                // unwrapped, so clazz must then describe the outer object.
                if (inner != null && inner.isJsonObject())
                    body = inner;
            }
            // Cache headers come from the reply so Volley's cache can follow them.
            return Response.success(BooleanAsIntAdapter.getGson().fromJson(body, clazz),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JsonSyntaxException e) {
            // Bad encoding or malformed JSON goes to the error listener, not to listener.
            return Response.error(new ParseError(e));
        }
    }
}
