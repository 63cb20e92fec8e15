/*
 * Wraps one private SharedPreferences file holding user toggles, push registration state and a
 * recent-emoji list. Each setter writes its single key with commit, so the value is stored before
 * it returns, and each getter supplies its own default for a missing key. The emoji list is kept
 * as a Gson JSON array string that addEmoji reads, edits and rewrites whole.
 */
package com.zeus.messengervk;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class PrefManager {

    public static final String APP_PREFERENCES = "fifteen_puzzle_settings";

    public static final String KEY_INVISIBILITY = "invisibility";
    public static final String KEY_NOTIFICATION = "notification";
    public static final String KEY_READ_MSG = "read_msg";
    public static final String KEY_PUSH = "push";
    public static final String KEY_PUSH_UNREGISTER = "push_unregister";
    public static final String KEY_EMOJI_RECENT = "emoji_recent";

    private SharedPreferences sharedPreferences;
    private Context context;

    public PrefManager(Context context) {
        this.context = context;
        this.sharedPreferences = this.context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
    }

    public boolean isInvisible(){
        return sharedPreferences.getBoolean(KEY_INVISIBILITY, false);
    }

    public void setInvisibility(boolean invisibility){
        sharedPreferences.edit().putBoolean(KEY_INVISIBILITY, invisibility).commit();
    }

    public boolean isNotificationEnabled() {
        // Notifications and read-marking default to on; invisibility and both push flags default
        // to off.
        return sharedPreferences.getBoolean(KEY_NOTIFICATION, true);
    }

    public void setNotificationEnabled(boolean isNotification) {
        sharedPreferences.edit().putBoolean(KEY_NOTIFICATION, isNotification).commit();
    }

    public boolean isPushRegistered() {
        return sharedPreferences.getBoolean(KEY_PUSH, false);
    }

    public void setPushState(boolean registerSucced) {
        sharedPreferences.edit().putBoolean(KEY_PUSH, registerSucced).commit();
    }

    public boolean isPushUnregisterFailed() {
        return sharedPreferences.getBoolean(KEY_PUSH_UNREGISTER, false);
    }

    /**
     * true records that backend unregistration failed, so the flag tracks failure rather than
     * success.
     */
    public void setPushUnregisterState(boolean unregisterFailed) {
        sharedPreferences.edit().putBoolean(KEY_PUSH_UNREGISTER, unregisterFailed).commit();
    }

    public boolean isReadMsg() {
        return sharedPreferences.getBoolean(KEY_READ_MSG, true);
    }

    public void setReadMsg(boolean isReadMsg) {
        sharedPreferences.edit().putBoolean(KEY_READ_MSG, isReadMsg).commit();
    }

    public List<String> getRecentEmoji() {
        String stringList = sharedPreferences.getString(KEY_EMOJI_RECENT, "");

        Type type = new TypeToken<List<String>>(){}.getType();

        // Gson returns null for the empty default string, so callers get null, not an empty list,
        // until the first emoji is saved.
        return new Gson().fromJson(stringList, type);
    }

    public void addEmoji(String emoji) {
        List<String> list = getRecentEmoji();

        if (list == null) {
            list = new ArrayList<String>();
            list.add(emoji);
        } else {
            // Moving an existing emoji to the front keeps entries unique, e.g. [a, b, c] plus b
            // becomes [b, a, c].
            if (list.contains(emoji)) {
                int inx = list.indexOf(emoji);
                list.remove(inx);
            }
            list.add(0, emoji);
            // Keeps the 60 most recent; adding a 61st distinct emoji drops the oldest one at the
            // end.
            if (list.size() > 60) {
                list = list.subList(0, 60);
            }
        }

        sharedPreferences.edit().putString(KEY_EMOJI_RECENT, new Gson().toJson(list)).commit();
    }
}
