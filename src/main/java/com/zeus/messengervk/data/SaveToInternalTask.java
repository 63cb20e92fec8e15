/*
 * Background task that writes a list to internal storage as the active user's friends cache, off
 * the main thread; the execute parameters are not used.
 */
package com.zeus.messengervk.data;

import android.content.Context;
import android.os.AsyncTask;

import com.zeus.messengervk.MessengerApp;
import com.zeus.messengervk.model.base.VKBase;

import java.util.List;

/**
 * Кэшировщик данных
 */
public class SaveToInternalTask extends AsyncTask<String, Void, String> {

    enum CACHES {
        USERS,
        DIALOGS,
        FRIENDS
    }

    private Context mContext;
    private List mData;

    /**
     * Keeps a reference to the list, not a copy, so the contents at the time doInBackground runs
     * are what get saved.
     */
    public SaveToInternalTask(Context context, List<VKBase> data) {
        mContext = context;
        mData = data;
    }

    @Override
    protected String doInBackground(String... params) {
        // данные всегда сохраняются как список друзей текущего пользователя
        InternalStorage.cacheFriends(mContext, mData, MessengerApp.getInstance().getActiveUserId());
        // The boolean from cacheFriends is dropped, so a write failure shows only in the log.
        return "Executed";
    }

}
