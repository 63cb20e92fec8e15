/*
 * On each received broadcast, checks whether Wi-Fi or mobile data is connected and, if so, moves
 * push setup one step forward through MessengerApp. It obtains a registration id when none is
 * stored, otherwise registers that id on the backend, otherwise retries a backend unregister that
 * failed earlier.
 */
package com.zeus.messengervk.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zeus.messengervk.MessengerApp;

/**
 * Acts when Wi-Fi or mobile reports connected.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // getNetworkInfo yields null for a network type the device lacks, hence the null checks
        // below.
        NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        if ((wifi != null && wifi.isConnected()) || (mobile != null && mobile.isConnected())) {

            boolean isRegistered = MessengerApp.getInstance().getPrefManager().isPushRegistered();
            String regId = MessengerApp.getInstance().getRegID();
            if (regId == null || regId.isEmpty()) {
                MessengerApp.getInstance().registerNotificationInBackground();

            } else {
                // Reached only with a non-empty id, so the backend call is made just when the push
                // flag is not yet set.
                if (!isRegistered && !regId.isEmpty()) {
                    MessengerApp.getInstance().registerPushOnBackend();
                } else {
                    if (MessengerApp.getInstance().getPrefManager().isPushUnregisterFailed())
                        MessengerApp.getInstance().unregisterPushOnBackend();
                }
            }
        }
    }
}
