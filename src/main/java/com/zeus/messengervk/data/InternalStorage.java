/*
 * Caches app data as files in the app's internal files directory and reads it back. Each cache
 * method turns its object or list into a JSON string with Gson, then writeObject stores that
 * string through Java object serialization; each loader reverses this with readObject and a Gson
 * TypeToken for the expected type. The shared users list lies directly in the files directory,
 * while per-user data goes into a subdirectory named by the user id, which getUserDirName creates
 * on demand. I/O failures are logged and returned as false or null; only clearCache declares
 * IOException.
 */
package com.zeus.messengervk.data;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zeus.messengervk.model.VKMessage;
import com.zeus.messengervk.model.VKUser;
import com.zeus.messengervk.net.model.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

/**
 * Кэширование
 */
public class InternalStorage {

    /**
     * Callback shape for receiving a loaded cache list as a raw List.
     */
    public interface CacheLoaderListener {
        void onCacheLoad(List data);
    }

    public static final String TAG = InternalStorage.class.getSimpleName();

    /**
     * Cache file names: users lies directly in the files directory, while user, friends and
     * dialogs lie in a user's directory; history gets a "-chatId" suffix, so each conversation has
     * its own file.
     */
    public static final String KEY_USERS = "users";
    public static final String KEY_USER = "user";
    public static final String KEY_FRIENDS = "friends";
    public static final String KEY_DIALOGS = "dialogs";
    public static final String KEY_HISTORY = "history";

    /**
     * Кэширует всевозможных юзеров
     * @param users - список пользователей
     */
    public static boolean cacheUsers(Context context, List<VKUser> users) {
        // Stays false unless writeObject returns without an IOException.
        boolean result = false;
        Gson gson = new Gson();
        String json = gson.toJson(users);

        try {
            // This file is shared across accounts, not kept in a user directory, so clearCache
            // leaves it in place.
            String path = context.getFilesDir().getAbsolutePath() + "/" + KEY_USERS;
            writeObject(path, json);
            result = true;
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        }

        return result;
    }

    /**
     * Кэширует конкретного пользователя
     * @param user - пользователь
     */
    public static boolean cacheUser(Context context, VKUser user) {
        boolean result = false;
        Gson gson = new Gson();
        String json = gson.toJson(user);

        try {
            // getUserDirName creates the directory named by user.id first, so for id 42 the file
            // is <files>/42/user.
            String path = getUserDirName(context, user.id) + "/" + KEY_USER;
            writeObject(path, json);
            result = true;
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        }

        return result;
    }

    /**
     * Кэширует друзей указанного пользователя
     * @param friends - список друзей
     * @param userId - пользователь-хозяин
     */
    public static boolean cacheFriends(Context context, List<VKUser> friends, long userId) {
        boolean result = false;
        Gson gson = new Gson();
        String json = gson.toJson(friends);

        try {
            String path = getUserDirName(context, userId) + "/" + KEY_FRIENDS;
            writeObject(path, json);
            result = true;
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        }

        return result;
    }

    /**
     * Кэширует все диалоги конкретного пользователя
     * @param messages - список сообщений
     * @param userId - пользователь-хозяин
     */
    public static boolean cacheDialogs(Context context, List<Message> messages, long userId) {
        boolean result = false;
        Gson gson = new Gson();
        String json = gson.toJson(messages);

        try {
            String path = getUserDirName(context, userId) + "/" + KEY_DIALOGS;
            writeObject(path, json);
            result = true;
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        }

        return result;
    }

    /**
     * Кэширует полную историю диалога пользователя с другим
     * @param messages - список сообщений
     * @param userId - пользователь-хозяин
     * @param chatId - id собеседника
     */
    public static boolean cacheChatHistory(Context context, List<VKMessage> messages, long userId, long chatId) {
        boolean result = false;
        Gson gson = new Gson();
        String json = gson.toJson(messages);

        try {
            // One file per conversation: userId 42 and chatId 7 give <files>/42/history-7, and
            // getChatHistoryFromCache must build the same name to find it.
            String path = getUserDirName(context, userId) + "/" + KEY_HISTORY + "-" + chatId;
            writeObject(path, json);
            result = true;
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        }

        return result;
    }

    /**
     * Получает всех пользователей из кэша
     */
    public static List<VKUser> getUsersFromCache(Context context) {
        // Stays null when the file is missing or unreadable, so callers must handle null as well
        // as an empty list.
        List<VKUser> model = null;

        try {
            String path = context.getFilesDir().getAbsolutePath() + "/" + KEY_USERS;
            Gson gson = new Gson();
            String json = readObject(path);
            // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
            // VKUser objects instead of untyped maps.
            model = gson.fromJson(json, new TypeToken<List<VKUser>>(){}.getType());
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        } catch (ClassNotFoundException e) {
            Log.e(TAG, e.toString());
        }

        return model;
    }

    /**
     * Получает конкретного пользователя из кэша
     */
    public static VKUser getUserFromCache(Context context, long userId) {
        VKUser model = null;

        try {
            // Looking up a user creates that user's directory as a side effect, even when nothing
            // is cached yet.
            String path = getUserDirName(context, userId) + "/" + KEY_USER;
            Gson gson = new Gson();
            String json = readObject(path);
            model = gson.fromJson(json, new TypeToken<VKUser>(){}.getType());
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        } catch (ClassNotFoundException e) {
            Log.e(TAG, e.toString());
        }

        return model;
    }

    /**
     * Получает список всех друзей конкретного пользователя из кэша
     */
    public static List<VKUser> getFriendsFromCache(Context context, long userId) {
        List<VKUser> model = null;

        try {
            String path = getUserDirName(context, userId) + "/" + KEY_FRIENDS;
            Gson gson = new Gson();
            String json = readObject(path);
            model = gson.fromJson(json, new TypeToken<List<VKUser>>(){}.getType());
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        } catch (ClassNotFoundException e) {
            Log.e(TAG, e.toString());
        }

        return model;
    }

    /**
     * Получает все последние сообщения целиком из всех диалогов из кэша для конкретного пользователя
     */
    public static List<Message> getDialogsFromCache(Context context, long userId) {
        List<Message> model = null;

        try {
            String path = getUserDirName(context, userId) + "/" + KEY_DIALOGS;
            Gson gson = new Gson();
            String json = readObject(path);
            model = gson.fromJson(json, new TypeToken<List<Message>>(){}.getType());
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        } catch (ClassNotFoundException e) {
            Log.e(TAG, e.toString());
        }

        return model;
    }

    /**
     * Получает всю историю диалога с конкретным пользователем из кэша
     * (находится в том же каталоге, что и последние сообщения пользователя)
     */
    public static List<VKMessage> getChatHistoryFromCache(Context context, long userId, long chatId) {
        List<VKMessage> model = null;

        try {
            // Uses the same name as cacheChatHistory; a chat that was never cached yields null.
            String path = getUserDirName(context, userId) + "/" + KEY_HISTORY + "-" + chatId;
            Gson gson = new Gson();
            String json = readObject(path);
            model = gson.fromJson(json, new TypeToken<List<VKMessage>>(){}.getType());
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        } catch (ClassNotFoundException e) {
            Log.e(TAG, e.toString());
        }

        return model;
    }

    /**
     * Очищает все кэши для конкретного пользователя
     * @throws IOException
     */
    public static void clearCache(Context context, long userId) throws IOException {
        // Removes the directory in the files directory named by the user id, together with the
        // files directly inside it. The top-level users file is kept.
        File path = context.getFilesDir();

        // Only a directory whose name equals the id exactly is removed; other users' directories
        // and the users file stay.
        if (path.isDirectory()) {
            File[] files = path.listFiles();

            for (File f : files) {
                if (f.isDirectory()) {
                    String name = f.getName();
                    if (name.equals(String.valueOf(userId))) {
                        // каталог удаляется только пустым
                        File[] cached = f.listFiles();
                        // listFiles returns null if the directory cannot be listed; then only the
                        // directory delete is attempted, which does not succeed while files
                        // remain.
                        if (cached != null) {
                            for (File c : cached)
                                c.delete();
                        }
                        f.delete();
                    }
                }
            }
        }
    }

    /**
     * Stores the string as one serialized String object rather than plain text, so the file is
     * read back only through readObject. FileOutputStream truncates an existing file, so each call
     * replaces the previous cache.
     */
    private static void writeObject(String path, String obj) throws IOException {
        File file = new File(path);

        if (!file.exists()) {
            file.createNewFile();
        }

        FileOutputStream fos = new FileOutputStream(file);
        // The finally closes the file stream even when creating or writing the object stream
        // throws.
        try {
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(obj);
            oos.close();
        } finally {
            fos.close();
        }
    }

    /**
     * Expects exactly the single String object that writeObject stored and casts the read object
     * to String.
     */
    private static String readObject(String path) throws IOException, ClassNotFoundException {
        FileInputStream fis = new FileInputStream(new File(path));
        try {
            ObjectInputStream ois = new ObjectInputStream(fis);
            String result = (String) ois.readObject();
            ois.close();
            return result;
        } finally {
            fis.close();
        }
    }

    /**
     * Returns the absolute path of <files>/<id>, creating that one directory level if missing; the
     * mkdir result is not checked, so a failed creation shows up later as an IOException when the
     * file is opened.
     */
    private static String getUserDirName(Context context, long id) {
        File path = context.getFilesDir();
        File pathFile = new File(path, String.valueOf(id));
        if (!pathFile.exists())
            pathFile.mkdir();
        return pathFile.getAbsolutePath();
    }

}
