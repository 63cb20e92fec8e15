/*
 * Plays one video in a web page. start packs the owner id, video id and access key into the
 * intent; onCreate joins them into one id string and asks the API for the video, then loads the
 * returned player page into a WebView. That WebView stays hidden behind a progress bar until the
 * page finishes loading. A failed or empty reply hides the progress bar and shows a load error
 * instead. The WebView is paused, resumed and destroyed along with the activity.
 */
package com.zeus.messengervk.ui.activity.attachment_view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.zeus.messengervk.MessengerApp;
import com.zeus.messengervk.R;
import com.zeus.messengervk.net.ApiManager;
import com.zeus.messengervk.net.ResponseHolder;
import com.zeus.messengervk.ui.activity.base.BaseActivity;

public class VideoViewActivity extends BaseActivity {

    public static final String EXTRA_OWNER_ID = "owner";
    public static final String EXTRA_VIDEO_ID = "videoid";
    public static final String EXTRA_ACCESS_KEY = "accesskey";

    private WebView webview;
    private ProgressBar progressBar;

    /**
     * FLAG_ACTIVITY_NEW_TASK lets callers start this screen from a non-activity context, such as
     * the application context the wall post list uses.
     */
    public static void start(Context context, long ownerId, long videoId, String access_key) {
        Intent i = new Intent(context, VideoViewActivity.class);
        i.putExtra(EXTRA_OWNER_ID, ownerId);
        i.putExtra(EXTRA_VIDEO_ID, videoId);
        i.putExtra(EXTRA_ACCESS_KEY, access_key);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStatusBarColor(null, getResources().getColor(android.R.color.black));

        // Slides this screen in from the top while the previous one stays put; onBackPressed plays
        // the reverse.
        overridePendingTransition(R.anim.slide_activity_in_top, R.anim.stay);

        webview = (WebView) findViewById(R.id.videoView);
        webview.getSettings().setJavaScriptEnabled(true);
        // Passing true clears the disk cache as well as memory, so the player page is fetched
        // afresh each time the screen is created.
        webview.clearCache(true);
        webview.setWebViewClient(new VideoWebViewClient());
        // Kept hidden until VideoWebViewClient reports the page finished, so only the progress bar
        // shows meanwhile.
        webview.setVisibility(View.GONE);
        webview.setFocusableInTouchMode(false);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        Long videoId = getIntent().getExtras().getLong(EXTRA_VIDEO_ID);
        Long ownerId = getIntent().getExtras().getLong(EXTRA_OWNER_ID);
        String accessKey = getIntent().getExtras().getString(EXTRA_ACCESS_KEY);

        // Joined as owner_video_key; for example owner 5, video 12 and key abc give 5_12_abc.
        String video = ownerId + "_" + videoId + "_" + accessKey;

        getVideo(video);
    }

    @Override
    public void setViewLayout() {
        setContentView(R.layout.activity_video_view);
    }

    @Override
    public void setUpMaterialMenu() {
        materialMenu = new MaterialMenuDrawable(this, Color.WHITE, MaterialMenuDrawable.Stroke.THIN);
        materialMenu.setIconState(MaterialMenuDrawable.IconState.X);
    }

    private void getVideo(String video) {
        MessengerApp.getInstance().getApiManager().getVideo(video, new ApiManager.OnApiResponseListener<ResponseHolder.ResponseVideo>() {
            @Override
            public void onApiResponse(ResponseHolder.ResponseVideo response) {
                // Only the first returned item is used. Its player field is a page URL, not a raw
                // stream, which is why JavaScript is enabled above. No item, as for a deleted
                // video, is an error.
                if (response.items == null || response.items.isEmpty())
                    onApiError(null);
                else
                    webview.loadUrl(response.items.get(0).player);
            }

            @Override
            public void onApiError(String error) {
                progressBar.setVisibility(View.GONE);
                showToast(getResources().getString(R.string.load_error));
            }
        });
    }


    /**
     * Reveals the player once loading finishes. onPageFinished may fire more than once on
     * redirects, which is harmless because it only sets visibility.
     */
    class VideoWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            progressBar.setVisibility(View.GONE);
            webview.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwarding the lifecycle lets the WebView pause its page's extra processing while the
        // activity is in the background.
        webview.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        webview.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        webview.destroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        getSupportFragmentManager().popBackStack();
        // The exit animation is set right after super.onBackPressed finishes the activity, the
        // point at which Android applies it.
        overridePendingTransition(R.anim.stay, R.anim.slide_activity_to_bottom);
    }
}
