/*
 * Entry screen that only routes. With a stored token that has not expired, and no add_account
 * extra, it opens MessengerActivity and finishes. Otherwise it starts LoginActivity for a result,
 * passing the extra on. The login result then opens the messenger, recreates this screen without
 * the extra, or closes it.
 */
package com.zeus.messengervk.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.zeus.messengervk.MessengerApp;
import com.zeus.messengervk.R;
import com.zeus.messengervk.net.ApiAccessToken;
import com.zeus.messengervk.ui.activity.base.BaseActivity;

public class MainActivity extends BaseActivity {
    /**
     * Intent extra key; when true, the stored token is skipped so login is shown even if an
     * account is active.
     */
    public static final String EXTRA_ADD_ACCOUNT = "add_account";

    /**
     * Request code that onActivityResult matches against.
     */
    private final int REQUEST_LOGIN = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean addAccount = false;
        Bundle extras = getIntent().getExtras();
        if (extras != null)
            addAccount = extras.getBoolean(EXTRA_ADD_ACCOUNT, false);

        // Adding an account forces a null token, which sends control to the login branch.
        ApiAccessToken at = addAccount ? null : MessengerApp.getInstance().getAccountManager().getActiveAccountToken();
        // An expired token opens login, as a missing one does.
        if (at != null && !at.isExpired()) {
            Log.d(MessengerApp.TAG, "login with - " + at.userId);

            Intent intent = new Intent(MainActivity.this, MessengerActivity.class);
            startActivity(intent);
            finish();

        } else {
            Intent login = new Intent(this, LoginActivity.class);
            login.putExtra(EXTRA_ADD_ACCOUNT, addAccount);
            startActivityForResult(login, REQUEST_LOGIN);
        }

        // Runs in both branches, after the next activity has been started.
        setStatusBarColor(null, Color.BLACK);
    }

    @Override
    public void setViewLayout() {
        setContentView(R.layout.activity_main);
    }

    @Override
    public void setUpMaterialMenu() {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            // The settings item is consumed here and does nothing else.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_LOGIN) {
            if (resultCode == RESULT_OK) {
                Log.d(MessengerApp.TAG, "MainActivity onActivityResult(): [OK]");

                Intent intent = new Intent(MainActivity.this, MessengerActivity.class);
                startActivity(intent);
                finish();
            } else if (resultCode == RESULT_ADD_ACCOUNT || resultCode == RESULT_ACCOUNT_EXISTS) {
                // Without the extra, the recreated activity checks the stored active token again
                // instead of being forced back to login.
                getIntent().removeExtra(EXTRA_ADD_ACCOUNT);
                recreate();
            } else {
                Log.d(MessengerApp.TAG, "MainActivity onActivityResult(): [CANCELLED]");
                finish();
            }
        }
    }
}
