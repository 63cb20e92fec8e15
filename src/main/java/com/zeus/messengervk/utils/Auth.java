/*
 * Builds the OAuth authorize URL for login and turns the redirect URL that carries the access
 * token into an account token.
 */
package com.zeus.messengervk.utils;

import com.zeus.messengervk.MessengerApp;
import com.zeus.messengervk.net.ApiAccessToken;

import java.util.HashMap;

public class Auth {
    public static String redirect_url = "https://oauth.vk.com/blank.html";

    private static final String TAG = "Zeus.Auth";

    public static String getLoginUrl() {
        // The base address can be overridden by the messengervk.auth_url system property;
        // response_type=token makes the server put the token in the redirect URL's fragment.
        return System.getProperty("messengervk.auth_url", "https://oauth.vk.com/authorize") + "?client_id=YOUR_CLIENT_ID&scope=notify,friends,photos,audio,video,docs,status,pages,wall,questions,groups,messages,offline,notifications&display=mobile&redirect_uri="
                + redirect_url + "&response_type=token";
    }

    public static ApiAccessToken explodeQueryString(String query) {
        HashMap<String, String> parameters;
        // Removing the redirect prefix leaves only the fragment, so
        // "…blank.html#access_token=a&user_id=1" becomes "access_token=a&user_id=1".
        String cleanQuery = query.replaceAll(redirect_url + "#", "");
        String[] keyValuePairs = cleanQuery.split("&");
        parameters = new HashMap<String, String>(keyValuePairs.length);
        for (String keyValuePair : keyValuePairs) {
            String[] keyValueArray = keyValuePair.split("=");
            // A pair without "=" has no second element and indexing it throws; a repeated key
            // keeps its last value.
            parameters.put(keyValueArray[0], keyValueArray[1]);
        }
        return MessengerApp.getInstance().getAccountManager().tokenFromParameters(parameters);
    }
}
