package com.zeus.messengervk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zeus.messengervk.ui.activity.chat.ChatActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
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
            idle();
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

    /** Runs what the main looper has due now. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the clock run on by ms and runs what falls due; true, for use in waitFor conditions. */
    protected static boolean ticked(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        return true;
    }

    /** The server's history of a 1:1 dialog, as its user reads it. */
    protected static JsonObject history(String token, int peer) {
        return api(token, "messages.getHistory", "user_id", "" + peer, "count", "100").getAsJsonObject("response");
    }

    /** The newest message of that dialog on the server. */
    protected static JsonObject newestMessage(String token, int peer) {
        return history(token, peer).getAsJsonArray("items").get(0).getAsJsonObject();
    }

    /** The next activity the app started (from any of its contexts), as an intent. */
    protected static Intent nextStartedActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Checks that the next activity the app started is of that class, and launches it. */
    protected static <T extends Activity> ActivityController<T> launchNext(Class<T> expected) {
        Intent next = nextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup();
    }

    /** Opens ChatActivity with the intent its own start(...) builds. */
    protected static ActivityController<ChatActivity> openChat(long id, boolean isChat, String name) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ChatActivity.start(host, id, isChat, name);
        return launchNext(ChatActivity.class);
    }

    /** A list on the screen: the one with that id, or else R.id.recyclerView, which most screens have. */
    protected static RecyclerView list(Activity a, int id) {
        return (RecyclerView) a.findViewById(id);
    }

    protected static RecyclerView list(Activity a) {
        return list(a, R.id.recyclerView);
    }

    /** How many messages the chat screen's list holds. */
    protected static int chatCount(Activity a) {
        return list(a, R.id.chatHistoryList).getAdapter().getItemCount();
    }

    protected static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    protected static String title(Activity a) {
        return String.valueOf(((Toolbar) a.findViewById(R.id.toolbar)).getTitle());
    }

    /** Lays the screen out 480 wide and that tall, so that every row of a list on it is laid out. */
    protected static View layout(Activity a, int height) {
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, height);
        return root;
    }

    /** The views of that class in the tree, in tree order. */
    protected static <V extends View> List<V> find(View v, Class<V> c) {
        List<V> found = new ArrayList<>();
        if (c.isInstance(v))
            found.add(c.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                found.addAll(find(((ViewGroup) v).getChildAt(i), c));
        return found;
    }

    protected static <F extends Fragment> F fragment(FragmentActivity a, Class<F> c) {
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (c.isInstance(f))
                return c.cast(f);
        throw new AssertionError("no " + c.getSimpleName());
    }

    /** Draws the laid-out view into target/name and returns the file. */
    protected static File screenshot(View root, String name) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("user.dir"), "target/" + name);
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }
}
