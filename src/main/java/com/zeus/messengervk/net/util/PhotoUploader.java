/*
 * Uploads a list of device image paths for a message one at a time, in list order, and reports the
 * resulting attachments when the last one finishes. Each path is re-encoded into a temporary file
 * and sent through ApiManager, and only the reply starts the next path, so photosFromDevice and
 * the index passed along form the chain's shared state. isUploading lets stopUploading end the
 * chain, and replies that arrive after stopping are ignored. Any failure is reported through
 * onError, stops the chain, and empties both lists.
 */
package com.zeus.messengervk.net.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.zeus.messengervk.MessengerApp;
import com.zeus.messengervk.model.VKAttachment;
import com.zeus.messengervk.model.VKPhoto;
import com.zeus.messengervk.net.ApiManager;
import com.zeus.messengervk.net.ResponseHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PhotoUploader {

    public static final String TAG = PhotoUploader.class.getSimpleName();

    public static final String EXTENSION_JPG = "jpg";
    public static final String EXTENSION_PNG = "png";

    private Context context;
    private OnImageUploadListener listener;

    /**
     * Held by reference, so clearData empties the caller's own list object.
     */
    private List<String> photosFromDevice;
    /**
     * Photos returned by the server so far, in upload order; one reply may add several.
     */
    private List<VKPhoto> photos;
    private boolean isUploading;

    public PhotoUploader(Context context, OnImageUploadListener listener, List<String> photosFromDevice) {
        this.context = context;
        this.listener = listener;
        this.photosFromDevice = photosFromDevice;

        photos = new ArrayList<>();
    }

    public PhotoUploader(Context context, OnImageUploadListener listener) {
        // setListPhotosFromDevice clears both lists, so they exist from the start here too.
        this(context, listener, new ArrayList<String>());
    }

    public void setListPhotosFromDevice(List<String> photosFromDevice) {
        clearData();
        // The old lists are cleared first, so the list passed in previously is emptied, not just
        // replaced.
        this.photosFromDevice = photosFromDevice;
    }

    public void startUploading() {
        isUploading = true;
        // Needs at least one path; index 0 of an empty list throws.
        uploadPhoto(photosFromDevice.get(0), 0);
    }

    public void stopUploading() {
        // An upload already in flight still completes on the server, but its reply is then ignored
        // and the chain ends.
        isUploading = false;
    }

    private void clearData() {
        photos.clear();
        photosFromDevice.clear();
    }

    private void uploadPhoto(String path, final int count) {
        if (isUploading) {
            File tmpFile;
            try {
                tmpFile = getTmpFile(path);
            } catch (IOException e) {
                // A photo that can't be re-encoded ends the chain as a failed upload does.
                listener.onError(e.getMessage());
                isUploading = false;
                clearData();
                return;
            }
            MessengerApp.getInstance().getApiManager().uploadMessagePhoto(tmpFile, new ApiManager.OnApiResponseListener<ResponseHolder.ResponseCameraPhoto>() {

                @Override
                public void onApiResponse(ResponseHolder.ResponseCameraPhoto response) {
                    if (isUploading) {
                        if (response.response != null) {
                            photos.addAll(response.response);
                        }
                        // Example: with 3 paths, the replies for indexes 0 and 1 report 1 and 2
                        // and start the next upload; the reply for index 2 equals size minus 1 and
                        // delivers all photos.
                        if (count == photosFromDevice.size() - 1) {
                            listener.onImageUpload(VKAttachment.generateAttachments(photos, "photo"),
                                    ApiManager.getAttachmentsFromList(photos, "photo"));
                        } else {
                            listener.onImageUpdate(count + 1);
                            uploadPhoto(photosFromDevice.get(count + 1), count + 1);
                        }
                    }
                }

                @Override
                public void onApiError(String message) {
                    listener.onError(message);
                    isUploading = false;
                    clearData();
                }
            });
        }
    }

    /**
     * Writes a re-encoded copy into the external cache, or the internal cache if that is missing
     * or not writable. PNG stays lossless at quality 100; anything else becomes JPEG at quality
     * 50. A path that doesn't decode as an image, or a copy that can't be written, throws.
     */
    private File getTmpFile(String path) throws IOException {
        File outputDir = null;
        // With no Context, outputDir stays null and File.createTempFile then uses the system
        // default temp directory.
        if (context != null) {
            outputDir = context.getExternalCacheDir();
            if (outputDir == null || !outputDir.canWrite()) {
                outputDir = context.getCacheDir();
            }
        }

        File tmpFile = null;
        Bitmap myBitmap = BitmapFactory.decodeFile(path);

        try {
            if (myBitmap == null)
                throw new IOException("Not an image: " + path);
            tmpFile = File.createTempFile("tmpImg", String.format(".%s", getFileExtension(path)), outputDir);
            FileOutputStream fos = new FileOutputStream(tmpFile);
            boolean written;
            try {
                // The check is case-sensitive: "shot.PNG" yields "PNG" and is encoded as JPEG.
                if (getFileExtension(path).equals(EXTENSION_PNG)) {
                    written = myBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                } else {
                    written = myBitmap.compress(Bitmap.CompressFormat.JPEG, 50, fos);
                }
            } finally {
                // Closed in finally so the stream is released even if compress throws.
                fos.close();
            }
            // compress reports a failed write by returning false.
            if (!written)
                throw new IOException("Could not write " + tmpFile);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            throw e;
        }
        Log.e(String.valueOf(tmpFile.length()), TAG);
        return tmpFile;
    }

    private String getFileExtension(String path) {
        // Takes the text after the last dot, e.g. "/a/b.photo.jpg" gives "jpg".
        String[] filenameArray = path.split("\\.");
        return filenameArray[filenameArray.length - 1];
    }

    public interface OnImageUploadListener {
        void onImageUpload(List<VKAttachment> photos, String photosString);

        void onImageUpdate(int imgCount);

        void onError(String error);
    }
}
