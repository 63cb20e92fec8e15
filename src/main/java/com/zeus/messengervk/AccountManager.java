package com.zeus.messengervk;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.zeus.messengervk.net.ApiAccessToken;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A class with functionality to work with synchronized with sharedPreferences
 * token storage.
 */
public class AccountManager {
    /**
     * Maximal account number
     */
    public static final int MAX_ACCOUNT_NUMBER = 3;

    /**
     * Key for storage in {@link android.content.SharedPreferences}
     * which holds the token key of the active account.
     *
     * @see #TOKEN_KEYS
     */
    public static final String KEY_ACTIVE_ACCOUNT = "active_account";

    /**
     * Key for storage in {@link android.content.SharedPreferences}
     * which holds a set of string names for token keys.
     */
    public static final String TOKEN_KEYS = "token_keys";

    private Context mContext;
    private SharedPreferences mPrefs;

    /** Creates a new manager for the specified context.
     *
     * @param context A context used to identify preferences.
     */
    public AccountManager(Context context) {
        mContext = context;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    //region Working with accounts
    /** Adds a new account to the storage along with its
     * {@link com.zeus.messengervk.net.ApiAccessToken} and sets it
     * as an active account.
     *
     * @param tokenKey A key to identify the token.
     * @param token An access token.
     */
    public void addAccount(String tokenKey, ApiAccessToken token) {
        List<String> keys = new ArrayList<String>();

        // The set from getStringSet must not be modified, so it is copied into a new list before
        // adding.
        final Set<String> keySet = mPrefs.getStringSet(TOKEN_KEYS, null);
        if (keySet != null) {
            keys = new ArrayList<String>(keySet);
        }
        // The token, the active key and the key set are written in three separate commits, so the
        // token is stored before its key is listed.
        saveTokenToSharedPreferences(tokenKey, token);
        keys.add(tokenKey);
        setActiveAccount(tokenKey);
        SharedPreferences.Editor editor = mPrefs.edit();
        // The HashSet drops duplicates, so adding an existing key keeps one entry and only
        // overwrites its token.
        editor.putStringSet(TOKEN_KEYS, new HashSet<String>(keys));
        editor.commit();
    }

    /** Removes the account which is currently set as an active one.
     *
     */
    public void removeAccount() {
        // The stored active key is expected to be one of the keys in TOKEN_KEYS.
        final String activeKey = mPrefs.getString(KEY_ACTIVE_ACCOUNT, null);
        final Set<String> keySet = mPrefs.getStringSet(TOKEN_KEYS, null);
        if (keySet != null) {
            List<String> keys = new ArrayList<String>(keySet);
            final String key = keys.get(keys.indexOf(activeKey));
            removeTokenAtKey(key);
            keys.remove(activeKey);
            SharedPreferences.Editor editor = mPrefs.edit();
            if (!keys.isEmpty()) {
                // The set has no order, so which remaining account becomes active is not fixed by
                // the order of adding.
                setActiveAccount(keys.get(0));
                editor.putStringSet(TOKEN_KEYS, new HashSet<String>(keys));
            } else {
                // Removing both entries makes getActiveAccountToken and getAccounts return null,
                // as on a fresh install.
                editor.remove(KEY_ACTIVE_ACCOUNT);
                editor.remove(TOKEN_KEYS);
            }
            editor.commit();
        }
    }

    /** Returns an {@link com.zeus.messengervk.net.ApiAccessToken} of the
     * active one.
     *
     * @return A token corresponding to the active account, <code>null</code>
     * otherwise.
     */
    public ApiAccessToken getActiveAccountToken() {
        ApiAccessToken token = null;
        final String activeKey = mPrefs.getString(KEY_ACTIVE_ACCOUNT, null);
        final Set<String> keySet = mPrefs.getStringSet(TOKEN_KEYS, null);
        // Without a key set there are no accounts, and the method returns null.
        if (keySet != null) {
            List<String> keys = new ArrayList<String>(keySet);
            final String key = keys.get(keys.indexOf(activeKey));
            token = tokenFromSharedPreferences(key);
        }
        return token;
    }

    /** Gives a list of all account names.
     *
     * @return A list of account names, <code>null</code> if there are none.
     */
    public List<String> getAccounts() {
        List<String> list = new ArrayList<String>();
        final Set<String> keySet = mPrefs.getStringSet(TOKEN_KEYS, null);
        if (keySet != null) {
            list = new ArrayList<String>(keySet);
        }
        // An empty list is turned into null, so callers check for null rather than for emptiness.
        if (list.isEmpty()) {
            list = null;
        }
        return list;
    }
    //endregion

    //region Single account functions
    /** Puts an account with the given key to be an active one.
     *
     * @param key A token key-name which consists of user login or id
     *            with appropriate server indication,
     *            for example <code>vk-123456789</code>.
     */
    public void setActiveAccount(String key) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(KEY_ACTIVE_ACCOUNT, key);
        editor.commit();
    }

    /** Checks whether the maximal number of accounts is reached.
     *
     * @return <code>true</code> if the maximal account number is reached.
     */
    public boolean isAccountNumberMaxed() {
        List<String> keys = new ArrayList<String>();
        final Set<String> keySet = mPrefs.getStringSet(TOKEN_KEYS, null);
        if (keySet != null) {
            keys = new ArrayList<String>(keySet);
        }
        // addAccount does not check this limit itself, so callers must check it before adding.
        return (keys.size() == MAX_ACCOUNT_NUMBER);
    }

    /** Checks whether an account specified by the key name is logged in storage.
     *
     * @return <code>true</code> if an account is logged in.
     */
    public boolean isAccountLogged(String key) {
        List<String> keys = new ArrayList<String>();
        final Set<String> keySet = mPrefs.getStringSet(TOKEN_KEYS, null);
        if (keySet != null) {
            keys = new ArrayList<String>(keySet);
        }
        return keys.contains(key);
    }
    //endregion

    //region Token saving and loading
    /** Helpful method to save a {@link com.zeus.messengervk.net.ApiAccessToken}
     * to SharedPreferences for a specified account (with provided key).
     *
     * @param key A token key-name which consists of user login or id
     *            with appropriate server indication,
     *            for example <code>vk-123456789</code>.
     * @param token A deserialized <code>ApiAccessToken</code> object.
     */
    public void saveTokenToSharedPreferences(String key, ApiAccessToken token) {
        SharedPreferences.Editor editor = mPrefs.edit();
        // The token is stored under its own key in the same preferences as KEY_ACTIVE_ACCOUNT and
        // TOKEN_KEYS, so a token key equal to either name would overwrite that entry.
        editor.putString(key, convertToString(token));
        editor.commit();
    }

    /** Removes a token stored at the specified key from SharedPreferences.
     *
     * @param key The key-name of the token.
     */
    public void removeTokenAtKey(String key) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.remove(key);
        editor.commit();
    }

    /**
     * Helpful method to read a {@link com.zeus.messengervk.net.ApiAccessToken}
     * from SharedPreferences with the specified key name.
     *
     * @return An <code>ApiAccessToken</code> object or <code>null</code>
     * if method fails to read such or there is no one associated with
     * the specified key.
     */
    public ApiAccessToken tokenFromSharedPreferences(String key) {
        String tokenString = mPrefs.getString(key, null);
        // Gson returns null for a null string, so a missing key gives a null token.
        return convertFromString(tokenString);
    }

    /** Converts an {@link com.zeus.messengervk.net.ApiAccessToken} to string.
     *
     * @param token A token to be converted.
     * @return A string literal of that token.
     */
    private String convertToString(ApiAccessToken token) {
        return new Gson().toJson(token);
    }

    /** Converts a string to an {@link com.zeus.messengervk.net.ApiAccessToken}.
     *
     * @param string A string of a token.
     * @return An instantiated {@link com.zeus.messengervk.net.ApiAccessToken}.
     */
    private ApiAccessToken convertFromString(String string) {
        return new Gson().fromJson(string, ApiAccessToken.class);
    }

    //endregion
    /**
     * Extracts token from the parameters. Typical parameters look like:
     * access_token=00112233aaabbbcccddd&expires_in=1000&user_id=1234567
     * and if <code>https</code> requiring is enabled:
     * access_token=445566&secret=qwerty&expires_in=100000&user_id=2222&https_required=1
     *
     * @param params A map representing parameters string.
     * @return A token or <code>null</code> if there are none.
     */
    public ApiAccessToken tokenFromParameters(Map<String, String> params) {
        ApiAccessToken token = null;
        if ((params != null) && (params.size() != 0)) {
            token = new ApiAccessToken();
            token.accessToken = params.get("access_token");
            // Integer.parseInt and Long.parseLong throw NumberFormatException if expires_in or
            // user_id is missing or not numeric.
            token.expiresIn = Integer.parseInt(params.get("expires_in"));
            token.userId = Long.parseLong(params.get("user_id"));
            token.secret = params.get("secret");
            token.httpsRequired = false; // by default
            // An explicit https_required flag wins, and only the value "1" enables it. Without the
            // flag, a token with no secret requires https.
            if (params.containsKey("https_required")) {
                final String value = params.get("https_required");
                token.httpsRequired = value.equals("1");
            } else if (token.secret == null) {
                token.httpsRequired = true;
            }
            if (params.containsKey("created")) {
                token.created = Long.parseLong(params.get("created"));
            } else {
                // Without a created parameter, the creation time is the moment of parsing, in
                // milliseconds since the epoch.
                token.created = System.currentTimeMillis();
            }
        }
        return token;
    }
}
