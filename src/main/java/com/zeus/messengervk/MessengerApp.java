/*
 * Application singleton that builds the shared preference, account, API and online-status helpers
 * at process start and runs the GCM push registration flow. onCreate stores the instance in a
 * static field read by getInstance, then, if Play Services is usable, either requests a new
 * registration ID on a background AsyncTask or, when an ID saved for the current versionCode
 * exists, resets the push flag and sends that ID to the backend through ApiManager. The ID is held
 * both in the regID field and in a private SharedPreferences file together with the versionCode it
 * was saved under. Screens subscribe to incoming-message pushes through a listener list and report
 * their visibility through activityResumed and activityPaused.
 */
package com.zeus.messengervk;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.mikepenz.materialdrawer.util.DrawerImageLoader;
import com.squareup.picasso.Picasso;
import com.zeus.messengervk.net.ApiAccessToken;
import com.zeus.messengervk.net.ApiManager;
import com.zeus.messengervk.net.PushNotificationListener;
import com.zeus.messengervk.net.PushNotificationRegisterListener;
import com.zeus.messengervk.net.model.BaseResponse;
import com.zeus.messengervk.net.util.OnlineUpdater;
import com.zeus.messengervk.ui.activity.MessengerActivity;
import com.zeus.messengervk.utils.InternetChecker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MessengerApp extends Application {

    public final static String APP_VK_ID = "YOUR_VK_APP_ID";
    public final static String EXTRA_MESSAGE = "message";
    public final static String PROPERTY_REG_ID = "registration_id";
    /**
     * Used only as the SharedPreferences key under which the versionCode of the saved registration
     * is stored, not as a version value.
     */
    public final static String PROPERTY_APP_VERSION = "0.01";
    /**
     * The pieces are joined with no separator added, so each piece except the last must end with a
     * comma for the scopes to stay apart.
     */
    public final static String APP_VK_PERMISSION =
            "notify,friends,photos,audio,video,docs,status,pages," +
                    "wall,questions,groups,messages,offline,notifications";

    public final static long supportUserID = 155554727;

    public final static String TAG = MessengerApp.class.getSimpleName();

    public static MessengerApp getInstance() {
        return app;
    }



    /**
     * Set once in onCreate; getInstance and checkCameraHardware see null before that.
     */
    private static MessengerApp app;

    private PrefManager prefManager;
    private AccountManager accountManager;

    private OnlineUpdater onlineUpdater;

    /**
     * Created by the first addGCMReceiverListener call, so it stays null until something
     * subscribes; remove and notify both check for that.
     */
    private List<PushNotificationListener> gcmReceiverListeners;

    private ApiManager apiManager;

    /**
     * Holds only the result of the latest activityResumed or activityPaused call.
     */
    private boolean activityVisible;

    @Override
    public void onCreate() {
        super.onCreate();


        // Assigned first because the helpers below are constructed with app, which is null until
        // this line runs.
        MessengerApp.app = this;

        prefManager = new PrefManager(app);
        accountManager = new AccountManager(app);
        apiManager = new ApiManager(app);
        onlineUpdater = new OnlineUpdater(this);

        initDrawerImageLoader();

        // gcm check
        if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(this);
            regID = getRegistrationId(app);

            // Empty means no ID was saved or it was saved under another versionCode, so a fresh
            // GCM registration is needed.
            if (regID.isEmpty()) {
                registerNotificationInBackground();
            }
            else {
                // Clearing the flag makes the !isPushRegistered check in registerPushOnBackend
                // pass, so the saved ID is sent to the backend again on every start.
                prefManager.setPushState(false);
                registerPushOnBackend();
            }

        } else {
            Log.i(TAG, "No valid Google Play Services APK found.");
        }
    }

    public PrefManager getPrefManager() {
        return prefManager;
    }

    public AccountManager getAccountManager() {
        return accountManager;
    }

    public void addGCMReceiverListener(PushNotificationListener listener) {
        if(gcmReceiverListeners == null){
            gcmReceiverListeners = new ArrayList<PushNotificationListener>();
        }
        // Duplicates are not filtered; a listener added twice is called twice per message.
        gcmReceiverListeners.add(listener);
    }

    public void removeGCMReceiverListener(PushNotificationListener listener) {
        if(gcmReceiverListeners != null && gcmReceiverListeners.contains(listener)){
            gcmReceiverListeners.remove(listener);
        }
    }

    /**
     * Calls every listener even after one has returned true, and returns true if any returned
     * true; with no listeners it returns false.
     */
    public boolean notifyGCMReceiverListeners(long msg_id, long uid) {
        boolean show = false;
        if(gcmReceiverListeners != null){
            for (PushNotificationListener l: gcmReceiverListeners) {
                if(l.onNewMessageReceived(msg_id, uid)){
                    show = true;
                }
            }
        }
        return show;
    }

    private void initDrawerImageLoader() {

        // Routes the drawer's image loading and cancelling through Picasso; placeholder returns
        // null, so the drawer is given no default drawable from here.
        DrawerImageLoader.init(new DrawerImageLoader.IDrawerImageLoader() {
            @Override
            public void set(ImageView imageView, Uri uri, Drawable placeholder) {
                Picasso.with(imageView.getContext()).load(uri).placeholder(placeholder).into(imageView);
            }

            @Override
            public void cancel(ImageView imageView) {
                Picasso.with(imageView.getContext()).cancelRequest(imageView);
            }

            @Override
            public Drawable placeholder(Context ctx) {
                return null;
            }
        });
    }

    public boolean isActivityVisible() {
        return activityVisible;
    }

    public void activityResumed() {
        activityVisible = true;
    }

    public void activityPaused() {
        activityVisible = false;
    }

    /**
     * Reads userId straight from the active token, so an account must be active before this is
     * called.
     */
    public long getActiveUserId() {
        return getInstance().getAccountManager().getActiveAccountToken().userId;
    }

    public ApiManager getApiManager() {
        return apiManager;
    }

    public OnlineUpdater getOnlineUpdater() {
        return onlineUpdater;
    }

    public static boolean checkCameraHardware() {  // Нужно для камеры
        if (app.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            // this device has a camera
            return true;
        } else {
            // no camera on this device
            return false;
        }
    }

    //================== GCM ==================

    private GoogleCloudMessaging gcm;
    private String regID;

    public final static String SENDER_ID = "YOUR_GCM_SENDER_ID";
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Single callback slot for backend register and unregister results; setGCMRegisterListener
     * replaces any earlier one, and null means nobody is told.
     */
    private PushNotificationRegisterListener listener = null;

    /**
     * Every non-success code gives false; a user-recoverable error only differs in skipping the
     * log line, and no resolution dialog is shown here.
     */
    private boolean checkPlayServices() {
        int resultCode =
                GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        if (resultCode != ConnectionResult.SUCCESS) {
            if (!GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                Log.i(TAG, "This device is not supported.");
            }
            return false;
        }
        return true;
    }

    /**
     * Gets the current registration ID for application on GCM service.
     *
     * @return registration ID, or empty string if there is no existing
     *         registration ID.
     * @param context
     */
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * @return Application's {@code SharedPreferences}.
     * @param context
     */
    private SharedPreferences getGCMPreferences(Context context) {
        // The file is named after MessengerActivity's simple name and is separate from
        // PrefManager's file; the context argument is not used.
        return getSharedPreferences(MessengerActivity.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }
    /**
     * @return Application's version code from the {@code PackageManager}.
     * @param context
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Registers the application with GCM services asynchronously.
     * <p>
     * Stores the registration ID and app versionCode in the application's
     * shared preferences.
     */
    public void registerNotificationInBackground() {
        // Without network nothing is started and no retry is scheduled here.
        if (InternetChecker.isNetworkAvailable(app)) {
            new GCMRegisterAsyncTask().execute();
        }
    }

    public void unregisterNotificationInBackground() {
        // The toast is shown when either check fails, including when push was never registered
        // with the backend.
        if (InternetChecker.isNetworkAvailable(app) && prefManager.isPushRegistered()) {
            new GCMUnregisterAsyncTask().execute();
        } else {
            Toast.makeText(app, "No internet connection", Toast.LENGTH_SHORT).show();
        }
    }

    public void setGCMRegisterListener(PushNotificationRegisterListener listener) {
        this.listener = listener;
    }

    public void registerPushOnBackend() {
        ApiAccessToken accessToken = MessengerApp.getInstance().getAccountManager().getActiveAccountToken();
        // Skips the call when the backend flag is already set or no account is logged in; regID
        // must already hold an ID from onCreate or the register task.
        if(!prefManager.isPushRegistered() && accessToken != null){
            apiManager.registerDevice(regID, new ApiManager.OnApiResponseListener<BaseResponse>() {
                @Override
                public void onApiResponse(BaseResponse response) {
                    Log.i("GCM register", response.toString());
                    // Success sets the backend flag and failure clears it, and the listener hears
                    // about either outcome.
                    prefManager.setPushState(true);
                    if(listener != null) {
                        listener.onRegisterFinished();
                    }
                }

                @Override
                public void onApiError(String message) {
                    Log.i("GCM register error: ", message);
                    prefManager.setPushState(false);
                    if (listener != null) {
                        listener.onRegisterFailed();
                    }
                }
            });
        }
    }

    public void unregisterPushOnBackend() {
        ApiAccessToken accessToken = MessengerApp.getInstance().getAccountManager().getActiveAccountToken();
        // Runs only while the backend flag is set; its callbacks change KEY_PUSH_UNREGISTER, which
        // stores true on failure, and leave KEY_PUSH as it was.
        if(prefManager.isPushRegistered() && accessToken != null){
            apiManager.unregisterDevice(regID, new ApiManager.OnApiResponseListener() {
                @Override
                public void onApiResponse(Object response) {
                    Log.i("GCM unregister", response.toString());
                    prefManager.setPushUnregisterState(false);
                    if (listener != null) {
                        listener.onUnregisterFinished();
                    }
                }

                @Override
                public void onApiError(String message) {
                    Log.i("GCM unregister error: ", message);
                    prefManager.setPushUnregisterState(true);
                    if (listener != null) {
                        listener.onUnregisterFailed();
                    }
                }
            });
        }
    }

    /**
     * Saves a non-empty registration ID from the intent extra named by PROPERTY_REG_ID; being an
     * inner class, each instance needs an enclosing MessengerApp.
     */
    public class GCMRegisterReceiver extends BroadcastReceiver {
        public static final String TAG = "GCMRegisterReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            String regID = intent.getStringExtra(PROPERTY_REG_ID);
            if (regID != null && !regID.isEmpty()) {
                storeRegistrationId(app, regID);
            }
        }
    }

    /**
     * The Boolean parameters are not read.
     */
    class GCMUnregisterAsyncTask extends AsyncTask<Boolean, Void, String> {
        @Override
        protected void onPreExecute() {
            // gcm is still null when onCreate found no Play Services, so it is fetched here on the
            // UI thread before doInBackground uses it.
            if (gcm == null) {
                gcm = GoogleCloudMessaging.getInstance(app);
            }
        }

        @Override
        protected String doInBackground(Boolean... params) {
            String msg = "";
            try {
                // The backend call and the clearing of saved preferences run only after GCM
                // unregistration succeeds; an IOException skips both. clearRegistrationId removes
                // the saved ID but leaves the regID field, which unregisterPushOnBackend reads.
                gcm.unregister();
                msg = "Device GCM unregistration complete...";

                unregisterPushOnBackend();

                clearRegistrationId(app);

            } catch (IOException ex) {
                msg = "Error :" + ex.getMessage();
            }
            return msg;
        }

        @Override
        protected void onPostExecute(String msg) {
            Log.i(TAG, msg);
        }
    }

    class GCMRegisterAsyncTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            if (gcm == null) {
                gcm = GoogleCloudMessaging.getInstance(app);
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            String msg = "";
            try {
                // regID is written from the worker thread; the backend is not called here, so a
                // first registration reaches the backend on the next onCreate that finds the saved
                // ID.
                regID = gcm.register(SENDER_ID);
                msg = "Device GCM registration complete";

                storeRegistrationId(app, regID);

            } catch (IOException ex) {
                msg = "Error :" + ex.getMessage();
                // If there is an error, don't just keep trying to register.
                // Require the user to click a button again, or perform
                // exponential back-off.
            }
            return msg;
        }

        @Override
        protected void onPostExecute(String msg) {
            Log.i(TAG, msg);
        }
    }

    /**
     * Stores the registration ID and app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId registration ID
     */
    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        // Saved next to the ID so getRegistrationId discards the ID after an app update.
        int appVersion = getAppVersion(context);
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // commit writes synchronously; its boolean result is not checked.
        editor.commit();
    }

    /**
     * Removes the registration ID and app versionCode from the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     */
    private void clearRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        Log.i(TAG, "Clearing regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(PROPERTY_REG_ID);
        editor.remove(PROPERTY_APP_VERSION);
        editor.commit();
    }

    /**
     * Null if onCreate skipped GCM, empty while no valid ID is saved and registration has not
     * finished.
     */
    public String getRegID() {
        return regID;
    }

}
