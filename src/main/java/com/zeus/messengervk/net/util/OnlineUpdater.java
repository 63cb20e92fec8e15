/*
 * Periodically reports the user as online while the app is visible, unless invisible mode is set
 * in preferences. The constructor reads that preference into isUpdating and schedules the first
 * tick one second later; each tick then reschedules itself every five minutes on the constructing
 * thread's Looper. isUpdating(boolean) turns reporting on or off without stopping the ticks, while
 * stopUpdating removes them.
 */
package com.zeus.messengervk.net.util;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.zeus.messengervk.MessengerApp;
import com.zeus.messengervk.net.ApiAccessToken;
import com.zeus.messengervk.net.ApiManager;
import com.zeus.messengervk.net.model.BaseResponse;

public class OnlineUpdater {

    public static final String TAG = OnlineUpdater.class.getSimpleName();

    public static final long UPDATE_TIME = 300000; // 5 minutes

    private Context context;
    private Runnable runnable;
    private Handler handler;
    private boolean isUpdating;

    public OnlineUpdater(Context context) {
        this.context = context;
        // Invisible mode turns reporting off from the start; the ticks still run.
        this.isUpdating = !MessengerApp.getInstance().getPrefManager().isInvisible();
        initializeUpdater();
    }

    public void setUserOnline() {
        MessengerApp.getInstance().getApiManager().setOnline(new ApiManager.OnApiResponseListener<BaseResponse>() {
            // Replies and errors are ignored; a missed report is retried only on the next tick.
            @Override
            public void onApiResponse(BaseResponse response) {
            }

            @Override
            public void onApiError(String message) {
            }
        });
    }

    public void setUserOffline() {
        MessengerApp.getInstance().getApiManager().setOffline(new ApiManager.OnApiResponseListener<BaseResponse>() {
            @Override
            public void onApiResponse(BaseResponse response) {
            }

            @Override
            public void onApiError(String message) {
            }
        });
    }

    public void isUpdating(boolean isUpdating) {
        this.isUpdating = isUpdating;
    }


    private void initializeUpdater() {
        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "OnlineUpdater: updating chats...");
                if (isUpdating) {
                    ApiAccessToken at = MessengerApp.getInstance().getAccountManager().getActiveAccountToken();
                    // Skipped when no account is active or no activity is visible, so a
                    // backgrounded app stops reporting online.
                    if (at != null && MessengerApp.getInstance().isActivityVisible()) {
                        setUserOnline();
                    }
                }
                handler.postDelayed(this, UPDATE_TIME);
            }
        };

        startUpdating();
    }

    public void startUpdating() {
        handler.postDelayed(runnable, 1000); // first update after one second
    }

    public void stopUpdating() {
        handler.removeCallbacks(runnable);
    }
}
