/*
 * Robolectric tests of attaching photos from a chat: photos already on the server are sent as they
 * are, while gallery and camera photos are uploaded before a message carries them. Gallery answers
 * the MediaStore authority from a static list of file paths and records the file handed to its
 * call method, which the camera test then writes. Each test first registers that provider, reports
 * a camera, signs in as ME and opens the chat with Maria; the spinner property is cleared
 * afterwards. image and gallery write real bitmaps to external storage, and sendUploaded and
 * sentNewPhotos wait on the input bar and on the server. The picker steps use pick, deliver, row
 * and sent from PickersTest.
 */
package com.zeus.messengervk.ui;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zeus.messengervk.AppTest;
import com.zeus.messengervk.R;
import com.zeus.messengervk.ui.activity.chat.ChatActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static com.zeus.messengervk.ui.PickersTest.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Photos attached from the chat: server photos as they are, gallery and camera photos uploaded first. */
public class PhotoPickerTest extends AppTest {
    private String token;
    /**
     * The controller is kept so a test can drive the chat through pause, stop and destroy.
     */
    private ActivityController<ChatActivity> opened;
    private ChatActivity chat;

    /** The device's media store as the host holds it: the images whose paths are listed. */
    public static class Gallery extends ContentProvider {
        /**
         * Both fields are static so the provider instance Robolectric creates and the tests see
         * the same values; gallery clears paths before filling it.
         */
        static final List<String> paths = new ArrayList<>();
        static String scanned;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // URI, selection, arguments and order are ignored: every listed path comes back as an
            // image row, in list order.
            MatrixCursor c = new MatrixCursor(projection);
            for (String p : paths)
                c.newRow().add(MediaStore.Files.FileColumns.DATA, p)
                        .add(MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
            return c;
        }

        /** The platform has the store scan the camera's output file (scan_file) and passes the camera its content Uri. */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // The argument is recorded so the test can write the camera's output to that path. The
            // returned Uri always has id 1, however often it is called.
            scanned = arg;
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"));
            return out;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Writes a real image of that size (PNG or JPEG by the name) and returns its path. */
    static String image(File file, int width, int height) throws Exception {
        // Parent folders are created first because FileOutputStream cannot create them.
        file.getParentFile().mkdirs();
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Any name ending in "png" gives PNG; every other name gives JPEG at quality 90.
            b.compress(file.getName().endsWith("png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.getPath();
    }

    /** Puts count images into the gallery, the first 40x30, the others 20x50. */
    static List<String> gallery(int count) throws Exception {
        Gallery.paths.clear();
        for (int i = 0; i < count; i++)
            Gallery.paths.add(image(new File(Environment.getExternalStorageDirectory(), "DCIM/img" + i + (i == 0 ? ".png" : ".jpg")),
                    i == 0 ? 40 : 20, i == 0 ? 30 : 50));
        // The live static list is returned, so a later gallery call changes what an earlier caller
        // holds.
        return Gallery.paths;
    }

    @Before
    public void openChat() {
        // The platform's own spinner: Robolectric's default reports every setSelection at once, even to the same entry.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // The provider answers under MediaStore.AUTHORITY, so the app's media queries and scan
        // calls reach Gallery.
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        // The package manager reports a camera to the app.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        token = signIn(ME);
        opened = openChat(MARIA, false, "Maria Petrova");
        chat = opened.get();
    }

    @After
    public void fakeSpinner() {
        // Later tests get Robolectric's default spinner behaviour back.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    private RecyclerView allPhotos(Activity picker) {
        RecyclerView list = list(picker);
        // The picker fills its list asynchronously; the positions the tests tap hold only once all
        // 14 items are there.
        waitFor(() -> list.getAdapter().getItemCount() == 14);
        return list;
    }

    /** Waits for the input bar to show every photo uploaded, then taps send. */
    private void sendUploaded(int count) {
        RecyclerView uploads = (RecyclerView) chat.findViewById(R.id.photoList);
        waitFor(() -> {
            // The count is checked first so a partly filled bar doesn't pass. Every preview's load
            // view must be visible before send is tapped.
            if (uploads.getChildCount() != count)
                return false;
            for (int i = 0; i < count; i++)
                if (uploads.getChildAt(i).findViewById(R.id.load).getVisibility() != View.VISIBLE)
                    return false;
            return true;
        });
        chat.findViewById(R.id.sendPhotoBtn).performClick();
    }

    /** Waits for the newest message to carry count newly uploaded photos of ME; gives their sizes, e.g. "40x30,20x50". */
    private String sentNewPhotos(int count) {
        // A one-element array lets the lambda hand its result out.
        String[] sizes = new String[1];
        waitFor(() -> {
            JsonObject m = newestMessage(token, MARIA);
            // Until the newest message carries exactly count attachments, the poll goes on.
            if (!m.has("attachments") || m.getAsJsonArray("attachments").size() != count)
                return false;
            StringBuilder s = new StringBuilder();
            for (JsonElement e : m.getAsJsonArray("attachments")) {
                JsonObject p = e.getAsJsonObject().getAsJsonObject("photo");
                // A non-photo attachment, a photo owned by someone else, or one with an id of 7 or
                // lower makes the poll go on; only ids above 7 count as newly uploaded here.
                if (p == null || p.get("owner_id").getAsInt() != ME || p.get("id").getAsInt() <= 7)
                    return false;
                // Sizes are joined in attachment order, e.g. "40x30,20x50".
                s.append(s.length() > 0 ? "," : "").append(p.get("width")).append('x').append(p.get("height"));
            }
            sizes[0] = s.toString();
            return true;
        });
        return sizes[0];
    }

    @Test
    public void serverPhotoGoesAsItIsAndGalleryPhotosAreUploaded() throws Exception {
        gallery(2);
        Activity picker = pick(chat, R.id.addImage);
        // A single tap on this server photo sends it straight away; the message carries the
        // existing photo and nothing is uploaded.
        row(allPhotos(picker), 8).performClick();
        deliver(chat, picker);
        waitFor(() -> sent(token, MARIA).equals("photo100001_1"));

        picker = pick(chat, R.id.addImage);
        RecyclerView list = allPhotos(picker);
        row(list, 1).performLongClick();
        // In selection mode the picker's title shows the selection count.
        assertEquals("1", title(picker));
        row(list, 1).performClick();
        assertEquals("2", title(picker));
        shadowOf(picker).clickMenuItem(R.id.action_done);
        deliver(chat, picker);
        sendUploaded(2);
        // The two gallery files arrive uploaded in gallery order, at the sizes image wrote.
        assertEquals("40x30,20x50", sentNewPhotos(2));
    }

    @Test
    public void cameraPhotoIsUploadedAndSent() throws Exception {
        chat.findViewById(R.id.attachmentBtn).performClick();
        chat.findViewById(R.id.addPhoto).performClick();
        // The capture is started for a result, so the intent can be fed back to the chat below.
        Intent capture = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The file is written where the provider's scan call was pointed, so the camera's output
        // exists before the result arrives.
        image(new File(Gallery.scanned), 64, 48);
        // The result carries no data, so the app has to use the file it asked the camera to write.
        shadowOf(chat).receiveResult(capture, Activity.RESULT_OK, null);
        sendUploaded(1);
        assertEquals("64x48", sentNewPhotos(1));
    }

    @Test
    public void undecodablePhotoFailsAndLeavingTheChatDuringUploadIsSafe() throws Exception {
        File notes = new File(Environment.getExternalStorageDirectory(), "DCIM/notes.jpg");
        notes.getParentFile().mkdirs();
        // A .jpg name over plain text bytes gives a file that cannot be decoded as an image.
        Files.write(notes.toPath(), "not a picture".getBytes(UTF_8));
        Gallery.paths.clear();
        Gallery.paths.add(notes.getPath());
        Activity picker = pick(chat, R.id.addImage);
        row(allPhotos(picker), 1).performClick();
        deliver(chat, picker);
        // The failed decode is reported with the load_error toast.
        assertEquals(chat.getString(R.string.load_error), ShadowToast.getTextOfLatestToast());

        gallery(1);
        picker = pick(chat, R.id.addImage);
        row(allPhotos(picker), 1).performClick();
        deliver(chat, picker);
        int[] changes = {0};
        ((RecyclerView) chat.findViewById(R.id.photoList)).getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        // The chat is destroyed while the upload runs; the wait below passes only if the finished
        // upload still notifies the adapter and nothing throws.
        opened.pause().stop().destroy();
        waitFor(() -> changes[0] > 0);
    }

    @Test
    public void placeholdersPickNothingAndSelectionStopsAtTen() throws Exception {
        List<String> paths = gallery(2);
        Activity picker = pick(chat, R.id.addImage);
        RecyclerView list = allPhotos(picker);
        // A long press on these positions leaves the title at "All photos", so no selection
        // starts, and a tap does not finish the picker.
        for (int placeholder : new int[]{5, 12}) {
            row(list, placeholder).performLongClick();
            assertEquals("All photos", title(picker));
            row(list, placeholder).performClick();
        }
        assertFalse(picker.isFinishing());
        row(list, 2).performClick();
        // A plain tap on row 2 finishes the picker with a Gson list holding only the second
        // gallery path.
        assertEquals(new Gson().toJson(paths.subList(1, 2)), shadowOf(picker).getResultIntent().getStringExtra("list_result"));

        // The list is copied because gallery returns the live static list.
        paths = new ArrayList<>(gallery(11));
        picker = pick(chat, R.id.addImage);
        list = allPhotos(picker);
        row(list, 1).performLongClick();
        for (int i = 1; i < 11; i++)
            row(list, i).performClick();
        // Selection stops at ten, so the title reads "10" and the result holds the first ten of
        // the eleven paths.
        assertEquals("10", title(picker));
        shadowOf(picker).clickMenuItem(R.id.action_done);
        assertEquals(new Gson().toJson(paths.subList(0, 10)), shadowOf(picker).getResultIntent().getStringExtra("list_result"));
    }
}
