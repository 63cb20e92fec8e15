package com.zeus.messengervk;

import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: the stand-in API server on the port the build reserved (the app reads it
 * through the messengervk.* settings), reset to its seed before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    public static final int ME = 100001;
    public static final int MARIA = 100002;
    public static final int DMITRY = 100003;
    public static final int ELENA = 100004;
    public static final int SUPPORT = 155554727;

    protected static StubServer server;

    @Before
    public void resetServer() {
        if (server == null)
            server = StubServer.start(Integer.parseInt(System.getProperty("stubserver.port")));
        else
            server.reset();
    }

    /** Stores an account for the user as LoginActivity does after the sign-in redirect; returns its token. */
    protected String signIn(int userId) {
        String token = server.signIn(userId);
        Map<String, String> params = new HashMap<>();
        params.put("access_token", token);
        params.put("expires_in", "0");
        params.put("user_id", String.valueOf(userId));
        AccountManager accounts = MessengerApp.getInstance().getAccountManager();
        accounts.addAccount(String.valueOf(userId), accounts.tokenFromParameters(params));
        return token;
    }

    /** Runs the main looper (where Volley delivers) until the condition holds, for at most 10 s. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("condition not met in 10 s");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Calls the stand-in API as another client would, e.g. another user sending a message. */
    protected static JsonObject api(String token, String method, String... keysAndValues) {
        try {
            StringBuilder url = new StringBuilder(server.url() + "/method/" + method + "?v=5.29&access_token=" + token);
            for (int i = 0; i < keysAndValues.length; i += 2)
                url.append('&').append(keysAndValues[i]).append('=').append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
            HttpURLConnection c = (HttpURLConnection) new URL(url.toString()).openConnection();
            try (InputStreamReader r = new InputStreamReader(c.getInputStream(), UTF_8)) {
                return JsonParser.parseReader(r).getAsJsonObject();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
