/*
 * Holds an API access token with its lifetime, owner id, secret and HTTPS flag, built from a
 * string parameter map by tokenFromParameters. isExpired compares the stored lifetime against the
 * current clock. The private Gson helpers turn the instance fields into JSON and back; Gson skips
 * the static key constants.
 */
package com.zeus.messengervk.net;

import com.google.gson.Gson;

import java.util.Map;

public class ApiAccessToken {
    public static final String TOKEN_KEY = ApiAccessToken.class.getSimpleName();

    public static final String ACCESS_TOKEN = "access_token";
    public static final String EXPIRES_IN = "expires_in";
    public static final String USER_ID = "user_id";
    public static final String SECRET = "secret";
    public static final String HTTPS_REQUIRED = "https_required";
    public static final String CREATED = "created";

    public String accessToken = null;
    public int expiresIn = 0;
    public long userId = 0;
    public String secret = null;
    public boolean httpsRequired = false;
    public long created = 0;

    private String convertToString() {
        return new Gson().toJson(this);
    }

    private static ApiAccessToken convertFromString(String str) {
        return new Gson().fromJson(str, ApiAccessToken.class);
    }

    public boolean isExpired() {
        // expiresIn is in seconds and created in milliseconds, so expiresIn 86400 expires
        // 86,400,000 ms after created; zero or negative expiresIn never expires.
        return expiresIn > 0 && expiresIn * 1000L + created < System.currentTimeMillis();
    }

    public static ApiAccessToken tokenFromParameters(Map<String, String> params) {
        ApiAccessToken token = null;
        // A null or empty map yields null instead of a token.
        if (params != null && params.size() != 0) {
            token = new ApiAccessToken();
            token.accessToken = params.get(ACCESS_TOKEN);
            // expires_in and user_id must be present and numeric, otherwise parsing throws
            // NumberFormatException.
            token.expiresIn = Integer.parseInt(params.get(EXPIRES_IN));
            token.userId = Long.parseLong(params.get(USER_ID));
            token.secret = params.get(SECRET);
            token.httpsRequired = false;
            // An explicit https_required wins and is true only for "1"; without that key, a
            // missing secret forces HTTPS.
            if (params.containsKey(HTTPS_REQUIRED)) {
                token.httpsRequired = params.get(HTTPS_REQUIRED).equals("1");
            } else if (token.secret == null) {
                token.httpsRequired = true;
            }
            if (params.containsKey(CREATED)) {
                token.created = Long.parseLong(params.get(CREATED));
            } else {
                // With no created entry, creation time is taken as now in milliseconds, the unit
                // isExpired expects.
                token.created = System.currentTimeMillis();
            }
        }
        return token;
    }
}
