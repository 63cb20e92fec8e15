/*
 * Tests the app's start-up path under Robolectric against the local server. With no account,
 * MainActivity must ask LoginActivity for a result; the login's WebView is driven through the
 * sign-in page, and a RESULT_OK handed back must send MainActivity on to MessengerActivity. With a
 * stored token MainActivity must go straight to MessengerActivity, and with an expired one back to
 * LoginActivity. signInThroughPage plays the browser's part: it fetches the page the WebView last
 * loaded, then passes the redirect on to the WebView's client.
 */
package com.zeus.messengervk.ui;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.zeus.messengervk.AccountManager;
import com.zeus.messengervk.AppTest;
import com.zeus.messengervk.MessengerApp;
import com.zeus.messengervk.R;
import com.zeus.messengervk.ui.activity.LoginActivity;
import com.zeus.messengervk.ui.activity.MainActivity;
import com.zeus.messengervk.ui.activity.MessengerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTest {

    /** The host's part of sign-in: the page signs in the user, and the WebView hands on the redirect. */
    public static void signInThroughPage(LoginActivity login, int userId) throws Exception {
        WebView webView = (WebView) login.findViewById(R.id.webView);
        String page = shadowOf(webView).getLastLoadedUrl();
        // The id is appended with "&", so the loaded page URL must already have a query string;
        // with a known user_id and a redirect_uri, the server's sign-in page answers with a
        // redirect at once instead of showing its form.
        HttpURLConnection c = (HttpURLConnection) new URL(page + "&user_id=" + userId).openConnection();
        // Redirects are not followed so that the 302 and its Location header can be read here;
        // followed, the connection would try to load the app's redirect target instead.
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        // Handing the Location (token, expiry and user id in its fragment) to the WebView's client
        // imitates the page navigating there, which is what LoginActivity reacts to.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, c.getHeaderField("Location"));
    }

    @Test
    public void withoutAccountSignInOpensMessenger() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The captured intent is reused twice below: to build LoginActivity and to deliver its
        // result back to MainActivity.
        ShadowActivity.IntentForResult forLogin = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), forLogin.intent.getComponent().getClassName());

        // Robolectric records started activities but does not create them, so the test builds
        // LoginActivity itself from that intent.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, forLogin.intent).setup().get();
        signInThroughPage(login, ME);
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // Sign-in must already have made ME the active account before the result reaches
        // MainActivity.
        assertEquals(ME, MessengerApp.getInstance().getAccountManager().getActiveAccountToken().userId);

        // Results are not routed between activities here, so the login's RESULT_OK is fed to
        // MainActivity by hand.
        shadowOf(main.get()).receiveResult(forLogin.intent, Activity.RESULT_OK, null);
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(MessengerActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void storedTokenGoesStraightToMessengerAndExpiredOneToLogin() {
        String token = signIn(ME);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(MessengerActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        // Every line logged so far in the test is checked, so the token must not appear in any log
        // message.
        for (ShadowLog.LogItem line : ShadowLog.getLogs())
            assertFalse(line.msg, line.msg.contains(token));

        Map<String, String> params = new HashMap<>();
        // A token the server accepts, so only its stored expiry, not the server, can send the app
        // back to login.
        params.put("access_token", server.signIn(MARIA));
        params.put("expires_in", "86400");
        params.put("user_id", String.valueOf(MARIA));
        params.put("created", "1500");
        AccountManager accounts = MessengerApp.getInstance().getAccountManager();
        // Built from the same keys the sign-in redirect carries, plus created; with created=1500
        // and expires_in=86400 the next MainActivity is expected to treat it as expired and start
        // LoginActivity for a result.
        accounts.addAccount(String.valueOf(MARIA), accounts.tokenFromParameters(params));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
