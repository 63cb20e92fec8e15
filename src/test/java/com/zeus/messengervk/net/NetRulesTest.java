/*
 * Checks the request layer. GsonRequest's reply mapping is run on raw bodies, and the Params and
 * ApiManager helpers and token expiry are called directly with no network. The API error and
 * ChatLoader tests talk to the test server after AppTest.signIn. They drive the main looper with
 * waitFor and ticked so that Volley's deliveries and the loader's timed polls run.
 */
package com.zeus.messengervk.net;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.google.gson.Gson;
import com.zeus.messengervk.AppTest;
import com.zeus.messengervk.MessengerApp;
import com.zeus.messengervk.model.VKMessage;
import com.zeus.messengervk.model.VKPhoto;
import com.zeus.messengervk.net.util.ChatLoader;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The request layer's rules: reply mapping, parameters, tokens and the chat loader. */
public class NetRulesTest extends AppTest {

    private static <T> Response<T> parse(Class<T> clazz, String body) {
        // Builds a request with empty listeners only to call parseNetworkResponse on the given
        // body; the URL is never fetched.
        return new GsonRequest<>("http://x/", clazz, null, r -> { }, e -> { })
                .parseNetworkResponse(new NetworkResponse(body.getBytes(UTF_8)));
    }

    @Test
    public void gsonRequestUnwrapsObjectResponsesOnly() {
        ResponseHolder.ResponseChatHistory history = parse(ResponseHolder.ResponseChatHistory.class,
                "{\"response\":{\"count\":1,\"items\":[{\"id\":7,\"body\":\"привет 🙂\",\"read_state\":1,\"out\":0}]}}").result;
        assertEquals(7, history.items.get(0).id);
        assertEquals("привет 🙂", history.items.get(0).body);
        assertTrue(history.items.get(0).read_state);
        assertFalse(history.items.get(0).out);

        ResponseHolder.ResponseUsers users = parse(ResponseHolder.ResponseUsers.class,
                "{\"response\":[{\"id\":100002,\"first_name\":\"Maria\",\"online\":1}]}").result;
        // An array reply fills response and leaves items null, whereas the object reply above
        // filled items.
        assertNull(users.items);
        assertEquals("Maria", users.response.get(0).first_name);

        // A bare number reply maps straight onto response.
        assertEquals(42, parse(ResponseHolder.ResponseMessageId.class, "{\"response\":42}").result.response);
    }

    @Test
    public void apiErrorArrivesAsResponseAndBadJsonAsParseError() {
        signIn(ME);
        // The two-slot array lets the anonymous listener store results: slot 0 holds the reply and
        // slot 1 the error. The wait ends when either slot is filled.
        Object[] got = new Object[2];
        MessengerApp.getInstance().getApiManager().getChat(999, "photo_200", new ApiManager.OnApiResponseListener<ResponseHolder.ResponseChat>() {
            @Override
            public void onApiResponse(ResponseHolder.ResponseChat response) {
                got[0] = response;
            }

            @Override
            public void onApiError(String error) {
                got[1] = error;
            }
        });
        waitFor(() -> got[0] != null || got[1] != null);
        // An API error, here code 100 for chat 999, still arrives through onApiResponse, with
        // error set and response null; onApiError is not called.
        assertNull(got[1]);
        ResponseHolder.ResponseChat chat = (ResponseHolder.ResponseChat) got[0];
        assertEquals(100, chat.error.error_code);
        assertNull(chat.response);

        // An HTML gateway page and truncated JSON both give a failed Response whose error is a
        // ParseError.
        Response<ResponseHolder.ResponseChat> bad = parse(ResponseHolder.ResponseChat.class, "<html>502 Bad Gateway</html>");
        assertFalse(bad.isSuccess());
        assertTrue(bad.error instanceof ParseError);
        assertTrue(parse(ResponseHolder.ResponseChat.class, "{\"response\":[").error instanceof ParseError);
    }

    @Test
    public void paramsDropNullsJoinListsAndEncodeUtf8() {
        Params p = new Params();
        p.put("title", null);
        p.put("user_ids", Arrays.asList(100002, 100003));
        p.put("message", "Привет, мир & 🙂?");
        p.put("offset", -100);
        // The null title is dropped, the list is joined by a comma (%2C), the text is UTF-8
        // percent-encoded with spaces as %20 and '&' as %26, and the negative offset is kept.
        // Insertion order is preserved.
        assertEquals("user_ids=100002%2C100003&message=%D0%9F%D1%80%D0%B8%D0%B2%D0%B5%D1%82%2C%20%D0%BC%D0%B8%D1%80%20%26%20%F0%9F%99%82%3F&offset=-100",
                p.getParamsString());
    }

    @Test
    public void attachmentStringsAndLists() {
        List<VKPhoto> photos = Arrays.asList(new Gson().fromJson("{\"id\":7,\"owner_id\":5}", VKPhoto.class),
                new Gson().fromJson("{\"id\":8,\"owner_id\":-20}", VKPhoto.class));
        // Each item becomes type + owner_id + "_" + id, joined by commas, and a negative owner
        // keeps its minus sign.
        assertEquals("photo5_7,photo-20_8", ApiManager.getAttachmentsFromList(photos, "photo"));
        assertEquals("", ApiManager.getAttachmentsFromList(Collections.<VKPhoto>emptyList(), "photo"));
        assertEquals("3", ApiManager.arrayToString(Collections.singletonList(3)));
        // An empty list gives "", while arrayToString(null) gives null.
        assertNull(ApiManager.arrayToString(null));
    }

    @Test
    public void tokenExpiry() {
        Map<String, String> params = new HashMap<>();
        params.put("access_token", "abc");
        params.put("expires_in", "0");
        params.put("user_id", "100001");
        ApiAccessToken token = ApiAccessToken.tokenFromParameters(params);
        // Moving created back by 101000 leaves the token unexpired while expires_in is 0. With 100
        // it is expired and with 102 it is not, which fits created in ms and expiresIn in seconds:
        // 101 s have passed.
        token.created -= 101_000;
        assertFalse(token.isExpired());
        token.expiresIn = 100;
        assertTrue(token.isExpired());
        token.expiresIn = 102;
        assertFalse(token.isExpired());
    }

    /** Listener of a ChatLoader: keeps the latest list it was handed. */
    private static class Held implements ChatLoader.OnChatUpdateListener {
        List<VKMessage> list;
        /**
         * Counts only non-null updates, so poll can wait for the nth poll that actually delivered
         * messages.
         */
        int updates;

        public void onUpdate(List<VKMessage> newMessages) {
            if (newMessages != null) {
                list = newMessages;
                updates++;
            }
        }

        public void onHistoryLoad(List<VKMessage> historyList) {
            // The first page replaces the list without counting as an update, so updates is still
            // 0 after it loads.
            list = historyList;
        }

        public void onLoad(boolean isLoading) {
        }

        public void onError(String error) {
            // Any loader error fails the test at once.
            throw new AssertionError(error);
        }
    }

    private static void poll(Held held, int updates) {
        // Advances the looper clock by one poll interval so the loader's next timed update fires,
        // then waits for its reply to reach the listener.
        ticked(ChatLoader.UPDATE_TIME);
        waitFor(() -> held.updates == updates);
    }

    @Test
    public void chatLoaderMergesFirstPageReadStateAndPolls() {
        String me = signIn(ME);
        String maria = server.signIn(MARIA);
        // ME sends "ping" before the loader starts, so the first page has it as the newest
        // message, still unread.
        api(me, "messages.send", "user_id", String.valueOf(MARIA), "message", "ping");
        Held held = new Held();
        ChatLoader loader = new ChatLoader(held, ME, MARIA, false, RuntimeEnvironment.getApplication());
        loader.startUpdating();
        waitFor(() -> held.list != null);
        // The seeded dialog holds six messages, so with ping the first page has seven.
        assertEquals(7, held.list.size());
        assertEquals("ping", held.list.get(0).body);
        assertFalse(held.list.get(0).read_state);

        // When MARIA reads the dialog on the server, only read state changes. The next poll merges
        // that into the held messages without adding any, so the count stays at seven.
        api(maria, "messages.markAsRead", "peer_id", String.valueOf(ME));
        poll(held, 1);
        assertEquals(7, held.list.size());
        for (VKMessage m : held.list)
            assertTrue(m.read_state);

        api(maria, "messages.send", "user_id", String.valueOf(ME), "message", "pong");
        api(maria, "messages.send", "user_id", String.valueOf(ME), "message", "pong 2");
        // Both new messages arrive in one poll and go to the front, newest first.
        poll(held, 2);
        assertEquals(9, held.list.size());
        assertEquals("pong 2", held.list.get(0).body);
        assertEquals("pong", held.list.get(1).body);
        assertEquals("ping", held.list.get(2).body);
        // Ids strictly decrease down the list, so the merge created no duplicates and kept the
        // order.
        for (int i = 1; i < held.list.size(); i++)
            assertTrue(held.list.get(i - 1).id > held.list.get(i).id);
        // Stops the timed polling so that it does not run on into other tests.
        loader.stopUpdating();
    }
}
