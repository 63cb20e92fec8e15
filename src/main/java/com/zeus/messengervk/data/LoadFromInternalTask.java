/*
 * Background task that reads the active user's cached friends list off the main thread and hands
 * it to an adapter when done; the execute parameters are not used.
 */
package com.zeus.messengervk.data;

import android.content.Context;
import android.os.AsyncTask;

import com.zeus.messengervk.MessengerApp;
import com.zeus.messengervk.adapter.BaseAdapter;
import com.zeus.messengervk.model.base.VKBase;

import java.util.List;

/**
 * Загрузчик данных из кэша
 */
public class LoadFromInternalTask extends AsyncTask<List, Void, String> {

    private Context mContext;
    private BaseAdapter mAdapter;
    private List mData;

    /**
     * The list given here is replaced in doInBackground before anything reads it.
     */
    public LoadFromInternalTask(Context context, BaseAdapter adapter, List<VKBase> data) {
        mContext = context;
        mAdapter = adapter;
        mData = data;
    }

    @Override
    protected String doInBackground(List... params) {
        // всегда загружает список друзей текущего пользователя
        mData = InternalStorage.getFriendsFromCache(mContext, MessengerApp.getInstance().getActiveUserId());
        return "Executed";
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        if (mAdapter != null)
            mAdapter.updateData(mData);
    }

}
