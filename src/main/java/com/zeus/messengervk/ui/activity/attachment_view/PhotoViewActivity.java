/*
 * Shows a list of photos as full-screen pages that can be swiped, and downloads the photo on the
 * current page. start puts the list into the intent as JSON together with the starting index.
 * onCreate parses both and builds a pager whose pages are PhotoViewFragments fed by getPhotoUrl.
 * The title shows a one-based "n/total" counter, updated from the page listener. The download menu
 * item gives the largest available size of the current photo to the system DownloadManager.
 */
package com.zeus.messengervk.ui.activity.attachment_view;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zeus.messengervk.R;
import com.zeus.messengervk.model.VKPhoto;
import com.zeus.messengervk.ui.EnabledViewPager;
import com.zeus.messengervk.ui.activity.base.BaseActivity;
import com.zeus.messengervk.ui.fragment.PhotoViewFragment;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class PhotoViewActivity extends BaseActivity {
    public static final String IMAGE_LIST = "img_list";
    public static final String IMAGE_POSITION = "img_position";

    public static void start(Context context, List<VKPhoto> images, int position) {
        Intent intent = new Intent(context, PhotoViewActivity.class);
        intent.putExtra(IMAGE_LIST, new Gson().toJson(images));
        intent.putExtra(IMAGE_POSITION, position);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Tracks whether toggleToolbar has hidden the action bar. It starts false because the bar is
     * visible.
     */
    private boolean toolbarIsHide;
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private EnabledViewPager viewPager;
    private List<VKPhoto> photos;
    private int position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On KitKat and later the status bar is made translucent, and the statusBarBackground view
        // is set to the status bar's height so content starts below it. Below 5.1 this view also
        // gets a tint colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            findViewById(R.id.statusBarBackground).getLayoutParams().height = getStatusBarHeight();

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1)
                findViewById(R.id.statusBarBackground).setBackgroundColor(getResources().getColor(R.color.statusbar_tr));
        }

        overridePendingTransition(R.anim.slide_activity_in_top, R.anim.stay);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Type listType = new TypeToken<List<VKPhoto>>() {
        }.getType();
        String gson = getIntent().getExtras().getString(IMAGE_LIST);
        photos = new Gson().fromJson(gson, listType);
        // The index of the page to open first, given by the caller.
        position = getIntent().getExtras().getInt(IMAGE_POSITION);

        // One page per photo.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(), photos.size());

        // Set up the ViewPager with the sections adapter.
        viewPager = (EnabledViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(mSectionsPagerAdapter);
        // The current item is set before the listener is attached, which is why the starting title
        // is set by hand further down.
        viewPager.setCurrentItem(position);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The title is also updated while dragging, using the page passed in by the pager.
                getSupportActionBar().setTitle((position + 1) + "/" + photos.size());
            }

            @Override
            public void onPageSelected(int position) {
                getSupportActionBar().setTitle((position + 1) + "/" + photos.size());
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // A counter only makes sense with more than one photo, so a single photo gets an empty
        // title.
        if (photos.size() > 1) {
            getSupportActionBar().setTitle((position + 1) + "/" + photos.size());
        } else
            getSupportActionBar().setTitle("");
    }

    @Override
    public void setViewLayout() {
        setContentView(R.layout.activity_photo_view);
    }

    @Override
    public void setUpMaterialMenu() {
        materialMenu = new MaterialMenuDrawable(this, Color.WHITE, MaterialMenuDrawable.Stroke.THIN);
        toolbar.setNavigationIcon(materialMenu);
        materialMenu.setIconState(MaterialMenuDrawable.IconState.ARROW);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_photo_view, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled here report true. Any other item is passed to the base class for its
        // answer.
        boolean allow = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_download:
                downloadImage(getPhotoUrl(viewPager.getCurrentItem()));
                break;
            default:
                allow = super.onOptionsItemSelected(item);
        }

        return allow;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        getSupportFragmentManager().popBackStack();
        overridePendingTransition(R.anim.stay, R.anim.slide_activity_to_bottom);
    }

    /**
     * Saves the image to the public Downloads folder under "photo" plus a timestamp to the second
     * and ".jpg". The media scanner and the completion notification are only requested on
     * Honeycomb and later.
     */
    private void downloadImage(String url) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle(getResources().getString(R.string.download_title));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "photo" + sdf.format(new Date()) + ".jpg");

        DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        manager.enqueue(request);
    }

    public void toggleToolbar() {
        if (toolbarIsHide)
            getSupportActionBar().show();
        else getSupportActionBar().hide();

        toolbarIsHide = !toolbarIsHide;
    }

    /**
     * Checks the sizes from smallest to largest and lets each non-null one replace the last, so
     * the result is the largest size present. For example, with 604 and 807 set and 1280 null it
     * returns photo_807. If all of them are null it returns photo_75.
     */
    private String getPhotoUrl(int position) {
        String url = photos.get(position).photo_75;
        if (photos.get(position).photo_130 != null)
            url = photos.get(position).photo_130;
        if (photos.get(position).photo_604 != null)
            url = photos.get(position).photo_604;
        if (photos.get(position).photo_807 != null)
            url = photos.get(position).photo_807;
        if (photos.get(position).photo_1280 != null)
            url = photos.get(position).photo_1280;

        return url;
    }

    /**
     * A {@link android.support.v4.app.FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        /**
         * The page count, fixed when the adapter is built from photos.size().
         */
        private int size;

        public SectionsPagerAdapter(FragmentManager fm, int size) {
            super(fm);
            this.size = size;
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter only calls this when it has no fragment for the position, so
            // each page builds its fragment from the best URL once.
            return PhotoViewFragment.newInstance(getPhotoUrl(position));
        }

        @Override
        public int getCount() {
            return size;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The page title is the zero-based index, while the action bar counter is one-based
            // and built separately.
            return String.valueOf(position);
        }
    }
}
