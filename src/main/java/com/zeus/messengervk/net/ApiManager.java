/*
 * Builds URLs for VK API methods and sends them through one Volley request queue, reporting each
 * result or error to a caller-supplied OnApiResponseListener. Each public call fills a fresh
 * Params object with its arguments. getSignedUrl then adds the active account's access token and
 * the API version, and joins BASE_URL, the method name and the parameter string. sendRequest wraps
 * that URL and an expected response class in a GsonRequest and enqueues it. Photo upload chains
 * three requests through nested listeners. Static helpers turn lists into comma-separated strings
 * for list-valued parameters.
 */
package com.zeus.messengervk.net;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.zeus.messengervk.MessengerApp;
import com.zeus.messengervk.model.base.VKFileBase;
import com.zeus.messengervk.net.model.BaseResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ApiManager {
    public final static String TAG = ApiManager.class.getSimpleName();
    /**
     * Timeout of 30,000 ms (30 s), applied here only to file uploads in uploadFile.
     */
    public static final int MY_SOCKET_TIMEOUT_MS = 30000;
    /**
     * Read once at class load from the system property messengervk.api_url, falling back to the
     * public VK endpoint; it must end with a slash because getSignedUrl appends the method name
     * directly.
     */
    public static final String BASE_URL = System.getProperty("messengervk.api_url", "https://api.vk.com/method/");
    public static final String API_VERSION = "5.29";
    public static final String API_VERSION_H = "5.29";

    /**
     * VK method names appended to BASE_URL by getSignedUrl; each public request method below sends
     * exactly one of them per request.
     */
    public static final String METHOD_GROUP_GET = "groups.getById";
    public static final String METHOD_FIENDS_GET = "friends.get";
    public static final String METHOD_MESSAGES_GET_HISTORY = "messages.getHistory";
    public static final String METHOD_MESSAGES_GET_DIALOGS = "messages.getDialogs";
    public static final String METHOD_MESSAGES_SEND = "messages.send";
    public static final String METHOD_ACCOUNT_ONLINE = "account.setOnline";
    public static final String METHOD_ACCOUNT_OFFLINE = "account.setUserOffline";
    public static final String METHOD_ACCOUNT_DEVICE_REGISTER = "account.registerDevice";
    public static final String METHOD_ACCOUNT_DEVICE_UNREGISTER = "account.unregisterDevice";
    public static final String METHOD_ACCOUNT_GET_APP_PERMISSIONS = "account.getAppPermissions";
    public static final String METHOD_PHOTO_GET_MESSAGE_SERVER = "photos.getMessagesUploadServer";
    public static final String METHOD_PHOTO_SAVE_MESSAGE = "photos.saveMessagesPhoto";
    public static final String METHOD_USERS_GET = "users.get";
    public static final String METHOD_MESSAGES_MARK_AS_READ = "messages.markAsRead";
    public static final String METHOD_MESSAGES_DIALOG_DELETE = "messages.deleteDialog";
    public static final String METHOD_MESSAGES_DELETE = "messages.delete";
    public static final String METHOD_MESSAGES_GET_CHAT = "messages.getChat";
    public static final String METHOD_WALLPOST_GETBYID = "wall.getById";
    public static final String METHOD_PHOTOS_GETALL = "photos.getAll";
    public static final String METHOD_MESSAGES_CREATE_CHAT = "messages.createChat";
    public static final String METHOD_MESSAGES_EDIT_CHAT = "messages.editChat";
    public static final String METHOD_MESSAGES_GET_CHAT_USERS = "messages.getChatUsers";
    public static final String METHOD_DOCUMENTS_GET = "docs.get";
    public static final String METHOD_MESSAGES_ADD_CHAT_USER = "messages.addChatUser";
    public static final String METHOD_MESSAGES_REMOVE_CHAT_USER = "messages.removeChatUser";
    public static final String METHOD_AUDIO_GET = "audio.get";
    public static final String METHOD_AUDIO_SEARCH = "audio.search";
    public static final String METHOD_VIDEO_GET = "video.get";
    public static final String METHOD_VIDEO_SEARCH = "video.search";


    /**
     * Created once in the constructor and shared by every request this manager sends, including
     * each step of the photo upload chain.
     */
    private RequestQueue queue;
    private Context context;

    public ApiManager(Context context) {
        // Volley.newRequestQueue builds and starts the queue, so requests can be added as soon as
        // the constructor returns.
        queue = Volley.newRequestQueue(context);
        this.context = context;
    }

    /**
     * Asks wall.getById for the given post id string with extended output and copy_history_depth
     * 0, parsed as ResponseWallpost.
     */
    public void getWallpostById(String postId, final OnApiResponseListener listener) {
        Params params = new Params();
        params.put("copy_history_depth", 0);
        params.put("posts", postId);
        params.put("extended", 1);
        String url = getSignedUrl(params, METHOD_WALLPOST_GETBYID);
        sendRequest(url, ResponseHolder.ResponseWallpost.class, listener);
    }

    /**
     * Pages through an owner's videos: offset skips that many items and count caps the page, so
     * offset 20 with count 10 asks for items 21 to 30.
     */
    public void getVideo(long ownerId, int count, int offset, final OnApiResponseListener listener) {
        Params params = new Params();
        params.put("owner_id", ownerId);
        params.put("count", count);
        params.put("offset", offset);
        String url = getSignedUrl(params, METHOD_VIDEO_GET);
        sendRequest(url, ResponseHolder.ResponseVideo.class, listener);
    }

    /**
     * Fetches one video by its identifier string through the same video.get method, with count
     * fixed at 1.
     */
    public void getVideo(String  video, final OnApiResponseListener listener) {
        Params params = new Params();
        params.put("videos", video);
        params.put("count", 1);
        String url = getSignedUrl(params, METHOD_VIDEO_GET);
        sendRequest(url, ResponseHolder.ResponseVideo.class, listener);
    }

    /**
     * query, sort and count are passed through unchanged; the sort code is interpreted by the
     * server, and no offset is sent, so only the first page is requested.
     */
    public void searchVideo(String query, int sort, int count, final OnApiResponseListener listener) {
        Params params = new Params();
        params.put("q", query);
        params.put("sort", sort);
        params.put("count", count);
        String url = getSignedUrl(params, METHOD_VIDEO_SEARCH);
        sendRequest(url, ResponseHolder.ResponseVideo.class, listener);
    }


    /**
     * Same owner, count and offset paging as getVideo, but against docs.get and parsed as
     * ResponseDocument.
     */
    public void getDoc(long ownerId, int count, int offset, final OnApiResponseListener listener) {
        Params params = new Params();
        params.put("owner_id", ownerId);
        params.put("count", count);
        params.put("offset", offset);
        String url = getSignedUrl(params, METHOD_DOCUMENTS_GET);
        sendRequest(url, ResponseHolder.ResponseDocument.class, listener);
    }

    public void getPhotos(long ownerId, int count, int offset, final OnApiResponseListener listener) {
        Params params = new Params();
        params.put("owner_id", ownerId);
        params.put("count", count);
        params.put("offset", offset);
        String url = getSignedUrl(params, METHOD_PHOTOS_GETALL);
        sendRequest(url, ResponseHolder.ResponsePhoto.class, listener);
    }

    /**
     * Three chained requests: photos.getMessagesUploadServer returns an upload_url, the file is
     * posted there as multipart, and the photo, server and hash from that reply go to
     * photos.saveMessagesPhoto, whose ResponseCameraPhoto reaches the caller's listener. Each step
     * starts only from the previous step's success callback, and an error at any step goes
     * straight to the caller's onApiError, so later steps never run.
     */
    public void uploadMessagePhoto(final File file, final OnApiResponseListener listener) {
        OnApiResponseListener<ResponseHolder.ResponsePhotoServer> photoServerListener = new OnApiResponseListener<ResponseHolder.ResponsePhotoServer>() {
            @Override
            public void onApiResponse(ResponseHolder.ResponsePhotoServer response) {
                OnApiResponseListener<String> fileUploadListener = new OnApiResponseListener<String>() {
                    @Override
                    public void onApiResponse(String response1) {
                        // The upload server's reply arrives as a raw string from MultipartRequest,
                        // so it is parsed here with Gson rather than by GsonRequest.
                        ResponseHolder.ResponsePhotoServerUpload uploadData = new Gson().fromJson(response1, ResponseHolder.ResponsePhotoServerUpload.class);
                        Params params = new Params();
                        params.put("photo", uploadData.photo);
                        params.put("server", uploadData.server);
                        params.put("hash", uploadData.hash);
                        String url = getSignedUrl(params, METHOD_PHOTO_SAVE_MESSAGE);
                        sendRequest(url, ResponseHolder.ResponseCameraPhoto.class, listener);
                    }

                    @Override
                    public void onApiError(String error) {
                        listener.onApiError(error);
                    }
                };
                // Runs only once the upload address is known; the file captured from the outer
                // call is posted to that address.
                uploadFile(response.upload_url, file, fileUploadListener);
            }

            @Override
            public void onApiError(String error) {
                listener.onApiError(error);
            }
        };
        // The first step sends no method arguments beyond the token and version that getSignedUrl
        // adds.
        Params params = new Params();
        String url = getSignedUrl(params, METHOD_PHOTO_GET_MESSAGE_SERVER);
        sendRequest(url, ResponseHolder.ResponsePhotoServer.class, photoServerListener);

    }

    /**
     * Same owner, count and offset paging as getVideo, against audio.get and parsed as
     * ResponseAudio.
     */
    public void getAudio(long userId, int count, int offset, OnApiResponseListener listener) {
        Params params = new Params();
        params.put("owner_id", userId);
        params.put("count", count);
        params.put("offset", offset);
        String url = getSignedUrl(params, METHOD_AUDIO_GET);
        sendRequest(url, ResponseHolder.ResponseAudio.class, listener);
    }

    public void searchAudio(String query, int sort, int count, OnApiResponseListener listener) {
        Params params = new Params();
        params.put("q", query);
        params.put("sort", sort);
        params.put("count", count);
        String url = getSignedUrl(params, METHOD_AUDIO_SEARCH);
        sendRequest(url, ResponseHolder.ResponseAudio.class, listener);
    }


    /**
     * This and the account calls below read the reply only as the generic BaseResponse.
     */
    public void getAppPermissions(long id, final OnApiResponseListener listener) {
        Params params = new Params();
        params.put("user_id", id);
        String url = getSignedUrl(params, METHOD_ACCOUNT_GET_APP_PERMISSIONS);
        sendRequest(url, BaseResponse.class, listener);
    }

    /**
     * Registers a push token with subscribe=msg, limiting the subscription to messages.
     */
    public void registerDevice(String token, final OnApiResponseListener listener) {
        Params params = new Params();
        params.put("token", token);
        params.put("subscribe", "msg");
        String url = getSignedUrl(params, METHOD_ACCOUNT_DEVICE_REGISTER);
        sendRequest(url, BaseResponse.class, listener);
    }

    public void unregisterDevice(String token, final OnApiResponseListener listener) {
        Params params = new Params();
        params.put("token", token);
        String url = getSignedUrl(params, METHOD_ACCOUNT_DEVICE_UNREGISTER);
        sendRequest(url, BaseResponse.class, listener);
    }

    /**
     * Sends only the token and version; online and offline status take no method arguments.
     */
    public void setOffline(final OnApiResponseListener listener) {
        Params params = new Params();
        String url = getSignedUrl(params, METHOD_ACCOUNT_OFFLINE);
        sendRequest(url, BaseResponse.class, listener);
    }

    public void setOnline(final OnApiResponseListener listener) {
        Params params = new Params();
        String url = getSignedUrl(params, METHOD_ACCOUNT_ONLINE);
        sendRequest(url, BaseResponse.class, listener);
    }


    /**
     * user_ids is sent as one comma-joined string built by arrayToString, so [1, 2, 3] becomes
     * 1,2,3; a null list yields null.
     */
    public void getUsers(List userIds, String fields, final OnApiResponseListener listener) {
        Params params = new Params();
        params.put("fields", fields);
        params.put("user_ids", arrayToString(userIds));
        String url = getSignedUrl(params, METHOD_USERS_GET);
        sendRequest(url, ResponseHolder.ResponseUsers.class, listener);
    }

    /**
     * Single-user variant: the numeric id goes straight into user_ids without arrayToString, and
     * the result still arrives as ResponseUsers.
     */
    public void getUser(long userIds, String fields, final OnApiResponseListener listener) {
        Params params = new Params();
        params.put("fields", fields);
        params.put("user_ids", userIds);
        String url = getSignedUrl(params, METHOD_USERS_GET);
        sendRequest(url, ResponseHolder.ResponseUsers.class, listener);
    }

    public void getFriends(long userId, String fields, Integer lid, final OnApiResponseListener listener) {
        Params params = new Params();
        params.put("fields", fields);
        params.put("user_id", userId);
        params.put("list_id", lid);
        params.put("order", "hints");
        if(lid == null)
            params.put("order", "hints");
        String url = getSignedUrl(params, METHOD_FIENDS_GET);
        sendRequest(url, ResponseHolder.ResponseUsers.class, listener);
    }


    /**
     * A single id is placed in chat_ids, the same parameter getChats fills with a whole list.
     */
    public void getChat(long chatId, String fields, final OnApiResponseListener listener) {
        Params params = new Params();
        params.put("fields", fields);
        params.put("chat_ids", chatId);

        String url = getSignedUrl(params, METHOD_MESSAGES_GET_CHAT);
        sendRequest(url, ResponseHolder.ResponseChat.class, listener);
    }

    /**
     * Unlike getUsers, the list is handed to Params as is, so how it is written into the URL
     * depends on Params.
     */
    public void getChats(List<Integer> chatIds, String fields, final OnApiResponseListener listener) {
        Params params = new Params();
        params.put("fields", fields);
        params.put("chat_ids", chatIds);

        String url = getSignedUrl(params, METHOD_MESSAGES_GET_CHAT);
        sendRequest(url, ResponseHolder.ResponseChat.class, listener);
    }

    /**
     * isChat picks chat_id or user_id for dialogId. start_message_id is always sent, while count 0
     * leaves count out entirely; offset is sent even when zero. This is the only request that
     * passes the version explicitly.
     */
    public void getMessagesHistory(long dialogId, boolean isChat, long offset, int count, long maxMsgId, final OnApiResponseListener listener) {
        Params params = new Params();

        if (isChat)
            params.put("chat_id", dialogId);
        else
            params.put("user_id", dialogId);
        params.put("offset", offset);
        params.put("start_message_id", maxMsgId);
        if (count != 0)
            params.put("count", count);

        String url = getSignedUrl(params, METHOD_MESSAGES_GET_HISTORY, API_VERSION);
        sendRequest(url, ResponseHolder.ResponseChatHistory.class, listener);
    }

    /**
     * peerId identifies the conversation whose messages are marked read; the reply is read only as
     * BaseResponse.
     */
    public void markAsRead(long peerId, final OnApiResponseListener listener) {
        Params params = new Params();
        params.put("peer_id", peerId);
        String url = getSignedUrl(params, METHOD_MESSAGES_MARK_AS_READ);
        sendRequest(url, BaseResponse.class, listener);
    }


    /**
     * A zero offset or count is omitted rather than sent, so (0, 20) sends only count=20;
     * preview_length is always "0".
     */
    public void getMessagesDialogs(long offset, int count, final OnApiResponseListener listener) {
        Params params = new Params();
        if (offset != 0)
            params.put("offset", offset);
        if (count != 0)
            params.put("count", count);
        params.put("preview_length", "0");

        String url = getSignedUrl(params, METHOD_MESSAGES_GET_DIALOGS);
        sendRequest(url, ResponseHolder.ResponseDialogs.class, listener);
    }

    /**
     * Plain send that delegates to sendMessageCaptcha with null for both captcha fields.
     */
    public void sendMessage(long dialogId, boolean isChat, String text, String title, String type, String attachments, ArrayList<Long> forward_messages, final OnApiResponseListener listener) {
        sendMessageCaptcha(dialogId, isChat, text, title, type, attachments, forward_messages, null, null, listener);
    }

    /**
     * Takes captcha_sid and captcha_key on top of sendMessage's arguments. The attachment string
     * can come from getAttachmentsFromList, and the forward_messages list goes to Params unjoined.
     * The reply is parsed as ResponseMessageId.
     */
    public void sendMessageCaptcha(long dialogId, boolean isChat, String text, String title, String type, String attachments, ArrayList<Long> forward_messages, String captcha_sid, String captcha_key, final OnApiResponseListener listener) {
        Params params = new Params();
        if (isChat)
            params.put("chat_id", dialogId);
        else
            params.put("user_id", dialogId);
        params.put("message", text);
        params.put("title", title);
        params.put("type", type);
        params.put("attachment", attachments);
        params.put("forward_messages", forward_messages);
        params.put("captcha_sid", captcha_sid);
        params.put("captcha_key", captcha_key);
        String url = getSignedUrl(params, METHOD_MESSAGES_SEND);
        sendRequest(url, ResponseHolder.ResponseMessageId.class, listener);
    }

    /**
     * Sticker send without captcha, delegating with null captcha fields.
     */
    public void sendSticker(long dialogId, boolean isChat, long sticker_id, final OnApiResponseListener listener) {
        sendSticker(dialogId, isChat, sticker_id, null, null, listener);
    }

    /**
     * Sends a sticker through messages.send with sticker_id instead of text, using the same
     * chat/user switch and captcha fields as sendMessageCaptcha.
     */
    public void sendSticker(long dialogId, boolean isChat, long sticker_id, String captcha_sid, String captcha_key, final OnApiResponseListener listener) {
        Params params = new Params();
        if (isChat)
            params.put("chat_id", dialogId);
        else
            params.put("user_id", dialogId);
        params.put("sticker_id", sticker_id);
        params.put("captcha_sid", captcha_sid);
        params.put("captcha_key", captcha_key);
        String url = getSignedUrl(params, METHOD_MESSAGES_SEND);
        sendRequest(url, ResponseHolder.ResponseMessageId.class, listener);
    }

    /**
     * The id list goes to Params unjoined, and the reply is read only as BaseResponse.
     */
    public void deleteMessage(ArrayList<Long> message_ids, final OnApiResponseListener listener) {
        Params params = new Params();
        params.put("message_ids", message_ids);
        String url = getSignedUrl(params, METHOD_MESSAGES_DELETE);
        sendRequest(url, BaseResponse.class, listener);
    }

    public void chatCreate(String uids, String title, final OnApiResponseListener listener) {
        // An empty uids string returns before any request is built, so neither listener callback
        // runs.
        if (uids.isEmpty()) return;
        Params params = new Params();
        params.put("user_ids", uids);
        params.put("title", title);
        String url = getSignedUrl(params, METHOD_MESSAGES_CREATE_CHAT);
        sendRequest(url, ResponseHolder.ResponseChatNew.class, listener);
    }

    public void chatEdit(long chatId, String title, final OnApiResponseListener listener) {
        Params params = new Params();
        params.put("chat_id", chatId);
        params.put("title", title);
        String url = getSignedUrl(params, METHOD_MESSAGES_EDIT_CHAT);
        sendRequest(url, BaseResponse.class, listener);
    }

    public void getChatUsers(long chatId, String fields, final OnApiResponseListener listener) {
        Params params = new Params();
        params.put("chat_id", chatId);
        params.put("fields", fields);
        String url = getSignedUrl(params, METHOD_MESSAGES_GET_CHAT_USERS);
        sendRequest(url, ResponseHolder.ResponseUsers.class, listener);
    }

    public void addUserToChat(long chatId, long uid, final OnApiResponseListener listener) {
        Params params = new Params();
        params.put("chat_id", chatId);
        params.put("user_id", uid);
        String url = getSignedUrl(params, METHOD_MESSAGES_ADD_CHAT_USER);
        sendRequest(url, BaseResponse.class, listener);
    }

    public void removeUserFromChat(long chatId, long uid, final OnApiResponseListener listener) {
        Params params = new Params();
        params.put("chat_id", chatId);
        params.put("user_id", uid);
        String url = getSignedUrl(params, METHOD_MESSAGES_REMOVE_CHAT_USER);
        sendRequest(url, BaseResponse.class, listener);
    }

    public void deleteDialog(long userId, final OnApiResponseListener listener) {
        Params params = new Params();
        params.put("user_id", userId);
        // offset 0 with count 10000 asks the server to delete up to 10,000 messages of the
        // conversation in a single call.
        params.put("offset", 0);
        params.put("count", 10000);
        String url = getSignedUrl(params, METHOD_MESSAGES_DIALOG_DELETE);
        sendRequest(url, BaseResponse.class, listener);
    }

    /**
     * The group id list goes to Params unjoined; results are parsed as ResponseGroups.
     */
    public void getGroups(List<Integer> ids, final OnApiResponseListener listener) {
        Params params = new Params();
        params.put("group_ids", ids);
        String url = getSignedUrl(params, METHOD_GROUP_GET);
        sendRequest(url, ResponseHolder.ResponseGroups.class, listener);
    }


    /**
     * Bridges Volley to OnApiResponseListener: the parsed T goes to onApiResponse, and any
     * VolleyError goes to onApiError as its toString(). The listener is a raw type, so nothing
     * checks that it expects clazz; callers must pass a listener matching the response class.
     */
    private <T> void sendRequest(String url, Class<T> clazz, final OnApiResponseListener listener) {

        GsonRequest<T> request = new GsonRequest<>(url, clazz, null, new Response.Listener<T>() {
            @Override
            public void onResponse(T response) {
                listener.onApiResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onApiError(error.toString());
            }

        });
        // Only enqueues: the method returns at once and the listener runs later, when the queue
        // delivers the result.
        queue.add(request);
    }

    /**
     * Posts the file to an upload address with MultipartRequest and hands the raw response body to
     * the listener as a String.
     */
    private void uploadFile(String url, File file, final OnApiResponseListener listener) {
        MultipartRequest request = new MultipartRequest(url, file,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String jsonString) {
                        listener.onApiResponse(jsonString);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Passes getMessage(), which is null for a VolleyError created without a message,
                // whereas sendRequest passes toString().
                listener.onApiError(error.getMessage());
            }
        });
        // Uploads are not retried
        request.setRetryPolicy(new DefaultRetryPolicy(
                MY_SOCKET_TIMEOUT_MS,
                0,
                1.0f));
        queue.add(request);
    }

    /**
     * Mutates the caller's params. access_token is read from the active account at call time, so
     * switching accounts affects every later request, and v is the given version. For users.get
     * the result is BASE_URL, then users.get?, then Params.getParamsString().
     */
    private String getSignedUrl(Params params, String method, String version) {
        ApiAccessToken token = MessengerApp.getInstance().getAccountManager().getActiveAccountToken();
        params.put("access_token", token.accessToken);
        params.put("v", version);
        return BASE_URL + method + "?" + params.getParamsString();
    }

    /**
     * Default-version overload used by every request except getMessagesHistory.
     */
    private String getSignedUrl(Params params, String method) {
        return getSignedUrl(params, method, API_VERSION);
    }

    /**
     * Each item becomes type, then owner_id, an underscore and id, so type photo with owner 5 and
     * ids 7 and 8 gives photo5_7,photo5_8. type must already be the attachment prefix. An empty
     * list gives an empty string.
     */
    public static String getAttachmentsFromList(List<? extends VKFileBase> listAttachmens, String type) {
        List<String> linkList = new ArrayList<>();
        for (int i = 0; i < listAttachmens.size(); i++) {
            VKFileBase attch = listAttachmens.get(i);
            String attachment = type + attch.owner_id + "_" + attch.id;
            linkList.add(attachment);
        }
        return arrayToString(linkList);
    }

    /**
     * Joins items with commas using string concatenation of each item, with no spaces; null gives
     * null and an empty list gives an empty string.
     */
    public static <T> String arrayToString(List<T> list) {
        if (list == null) return null;
        String result = "";
        for (T integ : list) {
            if (!result.isEmpty())
                result += ",";
            result += integ;
        }
        return result;
    }

    /**
     * Callback pair shared by every request: onApiResponse gets the parsed response object, or the
     * raw body string for file uploads, and onApiError gets a text description of the failure.
     */
    public interface OnApiResponseListener<T> {

        void onApiResponse(T response);

        void onApiError(String error);
    }
}
