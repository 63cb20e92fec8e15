/*
 * Callbacks reporting success or failure of push registration and unregistration.
 */
package com.zeus.messengervk.net;

public interface PushNotificationRegisterListener {
    void onRegisterFinished();
    void onUnregisterFinished();
    void onRegisterFailed();
    void onUnregisterFailed();

}
