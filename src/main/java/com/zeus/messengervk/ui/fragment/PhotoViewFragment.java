/*
 * Shows one image, whose URL arrives in the arguments from newInstance, in a zoomable
 * SubsamplingScaleImageView, with a progress bar until the image loads. onCreateView reads the
 * URL, finds the views and starts a Picasso download into the target field. onBitmapLoaded then
 * hands the bitmap to the image view and hides the progress bar. Tapping the image asks the
 * hosting PhotoViewActivity to toggle its toolbar, so the fragment must run inside that activity.
 */
package com.zeus.messengervk.ui.fragment;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.zeus.messengervk.R;
import com.zeus.messengervk.ui.activity.attachment_view.PhotoViewActivity;
import com.zeus.messengervk.ui.fragment.base.BaseFragment;

public class PhotoViewFragment extends BaseFragment {

    public static final String TAG = PhotoViewFragment.class.getSimpleName();
    public static final String IMAGE_URL = "img_url";

    private ProgressBar progressBar;
    private String img_url;


    private SubsamplingScaleImageView imageView;

    public static PhotoViewFragment newInstance(String url) {

        PhotoViewFragment photoViewFragment = new PhotoViewFragment();

        Bundle arg = new Bundle();
        arg.putString(IMAGE_URL, url);
        photoViewFragment.setArguments(arg);

        return photoViewFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Reads the URL stored by newInstance; rootView, used below, is only read after the
        // superclass call above has run.
        img_url = getArguments().getString(IMAGE_URL);

        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);

        imageView = (SubsamplingScaleImageView) rootView.findViewById(R.id.photo);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                   ((PhotoViewActivity) activity).toggleToolbar();
            }
        });

        // Picasso keeps only a weak reference to a Target, so the load goes into the target field,
        // which this fragment holds strongly until the bitmap arrives.
        Picasso.with(activity).load(img_url).into(target);

        return rootView;
    }

    @Override
    public View setRootView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_photo_view, container, false);
    }

    /**
     * Only a successful load changes the views, so after a failed load the progress bar stays
     * visible and the image stays empty.
     */
    private Target target = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            imageView.setImage(ImageSource.bitmap(bitmap));
            progressBar.setVisibility(View.GONE);
            Log.e(TAG, img_url);
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
    };
}
