/*
 * Runs the main screen after login: a three-page view pager (dialogs, friends, settings) under
 * sliding tabs, a navigation drawer whose account header lists every stored account, a floating
 * button and a search bar. onCreate builds the pager, spinner and drawer and starts reading cached
 * users in the background. Each onResume asks the API for the users behind all stored accounts,
 * caches the reply and rebuilds the header. The friends page hooks in through setFriendsFragment
 * and setActionButtonClickListener, which may run before or after the views exist, so both sides
 * check for null. Logging out the last account unregisters push and finishes in the unregister
 * callbacks.
 */
package com.zeus.messengervk.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.accountswitcher.AccountHeader;
import com.mikepenz.materialdrawer.accountswitcher.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IProfile;
import com.zeus.messengervk.MessengerApp;
import com.zeus.messengervk.R;
import com.zeus.messengervk.adapter.EmptySpinnerAdapter;
import com.zeus.messengervk.data.InternalStorage;
import com.zeus.messengervk.model.VKUser;
import com.zeus.messengervk.net.ApiManager;
import com.zeus.messengervk.net.PushNotificationRegisterListener;
import com.zeus.messengervk.net.ResponseHolder;
import com.zeus.messengervk.ui.EnabledViewPager;
import com.zeus.messengervk.ui.FloatButton;
import com.zeus.messengervk.ui.SlidingTabLayout;
import com.zeus.messengervk.ui.activity.base.BaseActivity;
import com.zeus.messengervk.ui.activity.chat.ChatActivity;
import com.zeus.messengervk.ui.animation.ChangeHeightAnimation;
import com.zeus.messengervk.ui.fragment.base.BaseFragment;
import com.zeus.messengervk.ui.fragment.main.DialogsFragment;
import com.zeus.messengervk.ui.fragment.main.FriendsFragment;
import com.zeus.messengervk.ui.fragment.main.SettingsFragment;
import com.zeus.messengervk.ui.widget.Searchbar;
import com.zeus.messengervk.ui.widget.ToolbarActionMode;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Scroll callbacks from the lists collapse or expand the tab strip, the action mode listener
 * restyles the tabs, the push listener completes logout, and the drawer listener defers fragment
 * refreshes until the drawer has closed.
 */
public class MessengerActivity extends BaseActivity implements ObservableScrollViewCallbacks,
        ToolbarActionMode.ActionModeStateListener, PushNotificationRegisterListener,
        Drawer.OnDrawerListener {

    /**
     * These values are compared with the clicked position in drawerItemClickListener, so they
     * follow the order in which setupNavigationDrawer adds the four items.
     */
    private static final int DRAWER_ADD_ACCOUNT = 0;
    private static final int DRAWER_LOGOUT = 1;
    private static final int DRAWER_SETTINGS = 2;
    private static final int DRAWER_HELP = 3;

    /**
     * These must match the cases in SectionsPagerAdapter.
     */
    public static final int PAGE_DIALOGS = 0;
    public static final int PAGE_FRIENDS = 1;
    public static final int PAGE_SETTINGS = 2;

    private SectionsPagerAdapter mSectionsPagerAdapter;

    private Drawer mDrawer;

    private EnabledViewPager viewPager;
    private SlidingTabLayout slidingTabLayout;
    private FloatButton fab;
    private MenuItem searchItem;
    private Searchbar searchbar;
    private Spinner spinnerFriends;
    private SearchView searchView;
    private List<String> friendsSortType;
    private ProgressBar progressBar;
    private View contentView;

    /**
     * Written by onPageScrolled and read by the menu, search and action mode code; it starts at 0,
     * which is PAGE_DIALOGS.
     */
    private int currentPage;
    /**
     * Fraction of the way from currentPage to the next page; nonzero means the pager is between
     * two pages.
     */
    private float currentPositionOffset;
    /**
     * Set when another profile is picked in the header and cleared in onDrawerClosed, so the pages
     * refresh once, after the drawer has shut.
     */
    private boolean accountSwitched = false;
    /**
     * Stays null until the friends page registers itself through setFriendsFragment.
     */
    private FriendsFragment friendsFragment;

    /**
     * Guards showSlidebar and hideSlidebar so repeated scroll events don't restart an animation
     * that already moves the same way.
     */
    private boolean toolbarIsShown = true;
    /**
     * Full height of the tab strip in pixels; the collapse and expand animations run between this
     * and 0.
     */
    private int toolbarHeight;

    /**
     * Latest user list, from the cache or the API; SaveToInternal reads this field on a background
     * thread.
     */
    private List<VKUser> mUsers;
    private AccountHeader mAccountHeader;

    /**
     * Kept so a listener registered before the button is found can still be attached in onCreate.
     */
    private View.OnClickListener clickListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The views looked up below, together with toolbar and actionMode, must already exist once
        // super.onCreate returns.
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        fab = (FloatButton)findViewById(R.id.fab);
        // Applies a floating button listener that the friends page registered before the button
        // existed.
        if(clickListener != null) {
            fab.setOnClickListener(clickListener);
        }

        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        searchbar = (Searchbar)findViewById(R.id.searchbar);
        // The activity's own search listener is the default; it is replaced by the friends page's
        // listener when that page is already known.
        searchbar.setOnSearchListener(searchListener);
        if(friendsFragment != null) {
            searchbar.setOnSearchListener(friendsFragment.getSearchListener());
        }

        spinnerFriends = (Spinner) toolbar.findViewById(R.id.friendsSpinner);
        viewPager = (EnabledViewPager) findViewById(R.id.pager);
        slidingTabLayout = (SlidingTabLayout) findViewById(R.id.slidingTabs);

        // The drawer must be built before mDrawer is used for the status bar colour below.
        setUpSlidingsTabds();
        setUpTitleSpinner();
        setupNavigationDrawer();

        // getDimension returns a float in pixels; the cast drops the fraction.
        toolbarHeight = (int)getResources().getDimension(R.dimen.toolbar_height);
        actionMode.setActionModeStateListener(this);
        actionMode.setMenuDisabledColor(getResources().getColor(R.color.white_60));
        actionMode.setDisabledTitle(getResources().getString(R.string.title_friends));
        mDrawer.setStatusBarColor(getResources().getColor(R.color.primary_dark));

        contentView = findViewById(R.id.main_content);
        progressBar = (ProgressBar)findViewById(R.id.progressBar);

        // Routes push register and unregister results to this activity, which the last-account
        // logout depends on.
        MessengerApp.getInstance().setGCMRegisterListener(this);
        //некоторые данные загружаются из телефона
        new LoadFromInternal().execute();
    }


    /**
     * Builds the account header first because the drawer takes it as its header.
     * withSelectedItem(-1) leaves no item highlighted, and the items are not checkable, so they
     * act as commands rather than selections.
     */
    private void setupNavigationDrawer() {
            mAccountHeader = new AccountHeaderBuilder()
                    .withActivity(this)
                    .withHeaderBackground(R.drawable.ic_nav_header_background)
                    .withOnAccountHeaderListener(accountHeaderListener)
                    .build();
            mDrawer = new DrawerBuilder()
                    .withActivity(this)
                    .withToolbar(toolbar)
                    .withSelectedItem(-1)
                    .withAccountHeader(mAccountHeader) //set the AccountHeader we created earlier for the header
                    .addDrawerItems(
                            new PrimaryDrawerItem().withName(R.string.nvg_add_acc).withIcon(R.drawable.ic_account_plus_grey600_24dp).withCheckable(false),
                            new PrimaryDrawerItem().withName(R.string.nvg_logout).withIcon(R.drawable.ic_logout_grey600_24dp).withCheckable(false),
                            new PrimaryDrawerItem().withName(R.string.nvg_settings).withIcon(R.drawable.ic_settings_grey600_24dp).withCheckable(false),
                            new PrimaryDrawerItem().withName(R.string.nvg_help).withIcon(R.drawable.ic_help_grey600_24dp).withCheckable(false)
                    )
                    .withOnDrawerItemClickListener(drawerItemClickListener)
                    .withOnDrawerNavigationListener(new Drawer.OnDrawerNavigationListener() {
                        @Override
                        public boolean onNavigationClickListener(View view) {
                            // The navigation button does double duty: while the friends list is in
                            // action mode it leaves that mode, otherwise it opens the drawer. The
                            // drawer is opened from inside the loop, once for each FriendsFragment
                            // found among the attached fragments.
                            FragmentManager fm = getSupportFragmentManager();
                            for (Fragment fragment : fm.getFragments()) {
                                if (fragment instanceof FriendsFragment) {
                                    if (((FriendsFragment) fragment).adapter.isActionModeEnabled()) {
                                        ((FriendsFragment) fragment).adapter.finishActionMode();
                                        ((FriendsFragment) fragment).adapter.exitFromActionMode();
                                    } else {
                                        mDrawer.openDrawer();
                                    }
                                }
                            }
                            // Reports the click as handled in both branches.
                            return true;
                        }
                    })
                    .withOnDrawerListener(this)
                    .build();
        // Turns off the toggle's own indicator so the toolbar keeps the icon set in
        // setUpMaterialMenu.
        mDrawer.getActionBarDrawerToggle().setDrawerIndicatorEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the account list every time the screen comes to the front, for example after
        // returning from adding an account.
        getUsers();
    }

    /**
     * Asks the dialogs and friends pages to reload, used after an account switch or removal; the
     * settings page is not refreshed.
     */
    private void updateFragments(){
        FragmentManager fm = getSupportFragmentManager();
        if(fm.getFragments() != null){
            for (Fragment fragment : fm.getFragments()) {
                if(fragment instanceof DialogsFragment){
                    ((DialogsFragment)fragment).onRefresh();
                }
                if(fragment instanceof FriendsFragment){
                    ((FriendsFragment)fragment).onRefresh();
                }
            }
        }
    }

    private void getUsers(){
        // One id per stored account; photo_200 is the field requested for the avatar shown in the
        // header.
        List<String> userIds = MessengerApp.getInstance().getAccountManager().getAccounts();
        MessengerApp.getInstance().getApiManager()
                .getUsers(userIds, "photo_200", new ApiManager.OnApiResponseListener<ResponseHolder.ResponseUsers>() {
                    @Override
                    public void onApiResponse(ResponseHolder.ResponseUsers response) {
                        // The reply may carry the list in either field; items wins when both are
                        // set.
                        mUsers = response.items != null ? response.items : response.response;
                        // The cache write reads mUsers when the background task runs, so it stores
                        // this reply, not the older cached list.
                        new SaveToInternal().execute();
                        setupUserData();
                    }
                    @Override
                    public void onApiError(String message) {
                        // On failure the header keeps whatever LoadFromInternal already showed.
                        showToast(getResources().getString(R.string.load_error));
                    }
                });
    }

    /**
     * Rebuilds the account header from mUsers and marks the profile whose id equals the active
     * token's userId as active. Does nothing when mUsers is null.
     */
    private void setupUserData(){
        if(mUsers != null) {
            long activeAccount = MessengerApp.getInstance().getAccountManager().getActiveAccountToken().userId;
            mAccountHeader.clear();
            for (int i = 0; i < mUsers.size(); i++){
                VKUser user = mUsers.get(i);
                // After clear() the header gains one profile per pass, so with two users the check
                // reads 0 < 2 and then 1 < 2 and both are added.
                if(mAccountHeader.getProfiles().size() < mUsers.size()){
                    ProfileDrawerItem profile = new ProfileDrawerItem()
                            .withEmail(user.first_name + " " + user.last_name)
                            .withIcon(user.photo_200);
                    // The full name is carried in the email field while the name line is hidden.
                    profile.setNameShown(false);
                    // The VK user id becomes the profile identifier, which onProfileChanged hands
                    // to switchAccounts.
                    profile.setIdentifier(user.id);
                    mAccountHeader.addProfile(profile, i);
                    mAccountHeader.updateProfileByIdentifier(profile);
                    if(user.id == activeAccount){
                        mAccountHeader.setActiveProfile(profile);
                        mAccountHeader.updateProfileByIdentifier(profile);
                    }
                }
            }
        }
    }

    /**
     * Order matters: the old user is marked offline while its account is still active, then the
     * active account changes, push state is reset and registered again for the new account, and
     * only then is the new user marked online.
     */
    public void switchAccounts(int anotherAccount) {
        MessengerApp.getInstance().getOnlineUpdater().setUserOffline();
        MessengerApp.getInstance().getAccountManager().setActiveAccount(String.valueOf(anotherAccount));
        MessengerApp.getInstance().getPrefManager().setPushState(false);
        MessengerApp.getInstance().registerPushOnBackend();
        MessengerApp.getInstance().getOnlineUpdater().setUserOnline();
    }

    /**
     * Adding an account leaves this screen for MainActivity; at the account limit only a toast is
     * shown.
     */
    private void tryAddAccount(){
        if(!MessengerApp.getInstance().getAccountManager().isAccountNumberMaxed()){
            addAccount();
        } else {
            showToast(getResources().getString(R.string.max_account_number));
        }
    }

    /**
     * Deletes the active user's cached files first; a failure there is only logged and logout goes
     * on.
     */
    private void tryLogout(){
        try {
            //при выходе нужно удалить данные из файлов для конкретного пользователя
            InternalStorage.clearCache(MessengerApp.getInstance(), MessengerApp.getInstance().getActiveUserId());
        } catch (IOException e) {
            e.printStackTrace();
        }
        // With exactly one account, push is unregistered and the content is replaced by the
        // progress bar; onUnregisterFinished or onUnregisterFailed then calls logout. With more
        // accounts the active one is removed at once, push is registered for whichever account
        // becomes active, and the header and pages are reloaded.
        if((MessengerApp.getInstance().getAccountManager().getAccounts().size()) == 1) {
            MessengerApp.getInstance().unregisterPushOnBackend();
            contentView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            MessengerApp.getInstance().getOnlineUpdater().setUserOffline();
            MessengerApp.getInstance().getAccountManager().removeAccount();
            MessengerApp.getInstance().getPrefManager().setPushState(false);
            MessengerApp.getInstance().registerPushOnBackend();
            getUsers();
            updateFragments();
            mDrawer.closeDrawer();
        }
    }

    /**
     * The sort names from R.array.friends_sort fill the toolbar spinner; the first one is reused
     * as the title when the search bar closes.
     */
    private void setUpTitleSpinner() {
        spinnerFriends.setPopupBackgroundDrawable(getResources()
                .getDrawable(R.drawable.card_small));
        friendsSortType = Arrays.asList(getResources()
                .getStringArray(R.array.friends_sort));
        EmptySpinnerAdapter<String> dataAdapter = new EmptySpinnerAdapter<String>(
                this, R.layout.item_spinner, friendsSortType);
        spinnerFriends.setAdapter(dataAdapter);
        if(friendsFragment != null){
            // The friends page itself receives the spinner selection, so the spinner only works
            // once that fragment is known.
            spinnerFriends.setOnItemSelectedListener(friendsFragment);
        }
    }

    private void setUpSlidingsTabds() {
        viewPager.setAdapter(mSectionsPagerAdapter);
        // A limit of 3 covers all three pages, so none is destroyed while swiping and all stay
        // reachable through getFragments.
        viewPager.setOffscreenPageLimit(3);

        slidingTabLayout.setCustomTabView(R.layout.item_tab_indicator, android.R.id.text1);
        slidingTabLayout.setTitleColor(Color.WHITE, getResources().getColor(R.color.white_60));
        slidingTabLayout.setSelectedIndicatorColors(getResources()
                .getColor(android.R.color.white));

        slidingTabLayout.setDistributeEvenly(true);
        slidingTabLayout.setViewPager(viewPager);

        // The toolbar is updated from onPageScrolled, which fires repeatedly during a swipe;
        // position is the leftmost visible page, so while swiping from dialogs towards friends it
        // stays PAGE_DIALOGS until the friends page settles.
        slidingTabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                switch (position) {
                    case PAGE_DIALOGS:
                        setTitle(getResources().getString(R.string.title_dialogs_last));
                        fab.show();
                        searchbar.hideCircularly();
                        searchbar.clear();
                        spinnerFriends.setVisibility(View.GONE);
                        break;
                    case PAGE_FRIENDS:
                        // On the friends page the title comes from the fragment, whose current
                        // sort it reflects.
                        setTitle(friendsFragment.getTitle());
                        fab.show();
                        spinnerFriends.setVisibility(View.VISIBLE);
                        break;
                    case PAGE_SETTINGS:
                        fab.hide();
                        setTitle(getResources().getString(R.string.title_settings));
                        searchbar.hideCircularly();
                        searchbar.clear();
                        spinnerFriends.setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }
                // The menu is rebuilt only when the page changes, so onPrepareOptionsMenu can show
                // or hide the search item.
                if (currentPage != position) {
                    invalidateOptionsMenu();
                }
                // Saved for onStartToolbarActionMode, which uses a nonzero offset to detect a
                // half-finished swipe.
                currentPositionOffset = positionOffset;
                currentPage = position;
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    public void setViewLayout() {
        setContentView(R.layout.activity_messenger);
    }

    @Override
    public void setUpMaterialMenu() {
        // Draws the navigation icon as a thin burger in the dimmed white used for inactive tab
        // titles.
        materialMenu = new MaterialMenuDrawable(this, getResources()
                .getColor(R.color.white_60), MaterialMenuDrawable.Stroke.THIN);
        toolbar.setNavigationIcon(materialMenu);
        materialMenu.setIconState(MaterialMenuDrawable.IconState.BURGER);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_messenger, menu);
        // The field copy is used by searchListener to toggle the search item outside menu
        // callbacks.
        searchItem = menu.findItem(R.id.action_search);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Search is offered only on the friends page; leaving that page also closes an open search
        // bar. The icon turns gray while action mode is active.
        MenuItem searchItem = menu.findItem(R.id.action_search);
        if (currentPage == PAGE_FRIENDS) {
            searchItem.setVisible(true);
        } else {
            searchItem.setVisible(false);
            if (searchbar.isOpen()){
                searchbar.hideCircularly();
            }
        }
        if (actionMode.isActive()){
            searchItem.setIcon(getResources().getDrawable(R.drawable.ic_action_action_search_gray));
        } else {
            searchItem.setIcon(getResources().getDrawable(R.drawable.ic_action_action_search));
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home ends action mode and tells the friends page; outside action mode it is still
        // reported as handled, since the drawer is opened by the navigation listener.
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                if (actionMode.isActive()){
                    actionMode.finish();
                    friendsFragment.onActionModeFinish();
                }
                break;
            case R.id.action_search:
                searchbar.revealFromMenuItem(R.id.action_search,MessengerActivity.this);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }


    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
    }

    @Override
    public void onDownMotionEvent() {
    }

    /**
     * A downward scroll state brings the floating button and tab strip back, an upward one hides
     * both; other states change nothing.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        if(scrollState == ScrollState.DOWN) {
            fab.show();
            showSlidebar();
        } else if(scrollState == ScrollState.UP) {
            fab.hide();
            hideSlidebar();
        }
    }

    /**
     * Lets fragments ask whether the toolbar action mode is running.
     */
    public boolean isActionModeEnabled(){
        return actionMode.isActive();
    }

    private Drawer.OnDrawerItemClickListener drawerItemClickListener =
            new Drawer.OnDrawerItemClickListener() {

                @Override
                public boolean onItemClick(AdapterView<?> parent, View view, int position, long id, IDrawerItem drawerItem) {
                    // Each known command closes the drawer afterwards; an unknown position returns
                    // false so the click is reported as not handled.
                    switch (position){
                        case DRAWER_ADD_ACCOUNT:
                            tryAddAccount();
                            mDrawer.closeDrawer();
                            break;
                        case DRAWER_LOGOUT:
                            tryLogout();
                            mDrawer.closeDrawer();
                            break;
                        case DRAWER_SETTINGS:
                            viewPager.setCurrentItem(PAGE_SETTINGS);
                            mDrawer.closeDrawer();
                            break;
                        case DRAWER_HELP:
                            // Help opens a chat with the support user, titled with the help item's
                            // name.
                            ChatActivity.start(MessengerActivity.this, MessengerApp.supportUserID, false,
                                    getResources().getString(R.string.nvg_help));
                            mDrawer.closeDrawer();
                            break;
                        default:
                            return false;
                    }
                    return true;
                }
            };


    private AccountHeader.OnAccountHeaderListener accountHeaderListener
            = new AccountHeader.OnAccountHeaderListener() {
        @Override
        public boolean onProfileChanged(View view, IProfile profile, boolean current) {
            // Picking the profile that is already current does nothing and returns false.
            if(!current) {
                long currentUserId = MessengerApp.getInstance().getActiveUserId();
                switchAccounts(profile.getIdentifier());

                mAccountHeader.setActiveProfile(profile);
                // The page refresh waits for onDrawerClosed so it doesn't run while the drawer is
                // still animating shut.
                accountSwitched = true;
                mDrawer.closeDrawer();
                return true;
            } else {
                return false;
            }
        }
    };



    @Override
    public void onDrawerOpened(View view) {
    }

    @Override
    public void onDrawerClosed(View view) {
        // Refreshes the pages only after an account switch and clears the flag, so ordinary open
        // and close cycles cause no reload.
        if(accountSwitched){
            updateFragments();
            accountSwitched = false;
        }
    }

    @Override
    public void onDrawerSlide(View view, float v) {
    }

    /**
     * May run before or after onCreate has found the views; when they exist the search bar and
     * spinner are rewired to the fragment at once, otherwise onCreate does it later.
     */
    public void setFriendsFragment(FriendsFragment friendsFragment){
        this.friendsFragment = friendsFragment;
        if(searchbar != null){
            searchbar.setOnSearchListener(this.friendsFragment.getSearchListener());
        }
        if(spinnerFriends != null){
            spinnerFriends.setOnItemSelectedListener(this.friendsFragment);
        }
    }

    /**
     * Stored so onCreate can attach it if the button is not yet found.
     */
    public void setActionButtonClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
        if(fab != null){
            fab.setOnClickListener(clickListener);
        }
    }

    /**
     * Expands the tab strip from 0 to toolbarHeight over 300 ms; repeated calls while already
     * shown do nothing.
     */
    public void showSlidebar() {
        if (!toolbarIsShown) {
            ChangeHeightAnimation heightAnimation = new ChangeHeightAnimation(
                    slidingTabLayout, 0, toolbarHeight);
            heightAnimation.setDuration(300);
            slidingTabLayout.startAnimation(heightAnimation);
            toolbarIsShown = true;
        }
    }

    /**
     * Collapses the tab strip from toolbarHeight to 0 over 300 ms, the mirror of showSlidebar.
     */
    public void hideSlidebar() {
        if (toolbarIsShown) {
            ChangeHeightAnimation heightAnimation = new ChangeHeightAnimation(
                    slidingTabLayout, toolbarHeight, 0);
            heightAnimation.setDuration(300);
            slidingTabLayout.startAnimation(heightAnimation);
            toolbarIsShown = false;
        }
    }

    public void setFriendsFragmentTitle(String title){
        // Only the visible friends page changes the title.
        if(currentPage == PAGE_FRIENDS){
            setTitle(title);
        }
    }


    @Override
    public void onBackPressed() {
        // After the default back handling, one back stack entry is popped and the exit animation
        // slides the screen down.
        super.onBackPressed();
        getSupportFragmentManager().popBackStack();
        overridePendingTransition(R.anim.stay, R.anim.slide_activity_to_bottom);
    }

    /**
     * Restyles the tabs white with primary colour accents and swaps the floating button icon. The
     * pager is moved to the friends page when it is on dialogs or settings, or when it is
     * mid-swipe: with currentPage 1 and offset 0.4 towards settings it snaps back to friends.
     * Paging and tab scrolling are then locked so the friends page stays selected until action
     * mode finishes.
     */
    @Override
    public void onStartToolbarActionMode() {
        invalidateOptionsMenu();
        slidingTabLayout.setBackgroundColor(getResources().getColor(android.R.color.white));
        slidingTabLayout.setCustomTabView(R.layout.item_tab_indicator_action_mode, android.R.id.text1);
        slidingTabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.primary));
        slidingTabLayout.setTitleColor(getResources().getColor(R.color.primary),
                getResources().getColor(R.color.text_dark));
        if(currentPage == PAGE_DIALOGS || currentPage == PAGE_SETTINGS){
            viewPager.setCurrentItem(PAGE_FRIENDS, true);
        } else if(currentPositionOffset > 0){
            viewPager.setCurrentItem(PAGE_FRIENDS, true);
        }
        fab.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_communication_forum_white));
        viewPager.setPagingEnabled(false);
        slidingTabLayout.disableScrolling();
    }

    @Override
    public void onFinishToolbarActionMode() {
        invalidateOptionsMenu();
        slidingTabLayout.setBackgroundColor(getResources().getColor(R.color.primary));
        slidingTabLayout.setCustomTabView(R.layout.item_tab_indicator, android.R.id.text1);
        slidingTabLayout.setSelectedIndicatorColors(getResources()
                .getColor(android.R.color.white));
        slidingTabLayout.setTitleColor(Color.WHITE,
                getResources().getColor(R.color.white_60));
        fab.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_content_add));
        viewPager.setPagingEnabled(true);
        slidingTabLayout.enableScrolling();
    }

    /**
     * Removes the active account locally, returns to MainActivity and finishes this screen; it is
     * reached only from the push unregister callbacks.
     */
    private void logout(){
        Log.d(MessengerApp.TAG, "logging out...");
        MessengerApp.getInstance().getAccountManager().removeAccount();

        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        startActivity(intent);
        finish();

        progressBar.setVisibility(View.GONE);
    }

    private void addAccount(){
        Intent intent = new Intent(this, MainActivity.class);
        // The add_account extra goes to MainActivity, and this screen is finished.
        intent.putExtra("add_account", true);
        startActivity(intent);
        finish();
    }

    /**
     * Default search bar listener, used until the friends page supplies its own.
     */
    private Searchbar.OnSearchListener searchListener = new Searchbar.OnSearchListener() {
        @Override
        public void onTextChanged(String newText) {
            if(friendsFragment != null){
                searchView.setOnQueryTextListener(friendsFragment.getOnQueryTextListener());
                if (currentPage == PAGE_FRIENDS) {
                    searchItem.setVisible(true);
                } else {
                    searchItem.setVisible(false);
                }
            }
        }

        @Override
        public void onSearchKey(String query) {
        }

        @Override
        public void onSearchBarClosed() {
            // Closing the search resets the toolbar title to the first sort name.
            toolbar.setTitle(friendsSortType.get(0));
        }
    };





    /**
     * Supplies the three pages by index; the indices are the PAGE_ constants, and NUM_ITEMS must
     * stay equal to their count. An index outside them yields a null fragment or title.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        private final int NUM_ITEMS = 3;

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            BaseFragment fragment = null;
            switch (i) {
                case PAGE_DIALOGS:
                    fragment = new DialogsFragment();
                    break;
                case PAGE_FRIENDS:
                    fragment = new FriendsFragment();
                    break;
                case PAGE_SETTINGS:
                    fragment = new SettingsFragment();
                    break;
                default:
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return NUM_ITEMS;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Tab titles are upper-cased with the device's default locale.
            Locale l = Locale.getDefault();
            String pageTitle = null;
            switch (position) {
                case PAGE_DIALOGS:
                    pageTitle =  getString(R.string.title_dialogs).toUpperCase(l);
                    break;
                case PAGE_FRIENDS:
                    pageTitle = getString(R.string.title_friends).toUpperCase(l);
                    break;
                case PAGE_SETTINGS:
                    pageTitle =  getString(R.string.title_settings).toUpperCase(l);
                    break;
                default:
                    break;
            }
            return pageTitle;
        }
    }

    @Override
    public void onRegisterFinished() {
    }

    /**
     * Unregistering was started by tryLogout for the last account; the user is marked offline
     * before the account is removed.
     */
    @Override
    public void onUnregisterFinished() {
        MessengerApp.getInstance().getOnlineUpdater().setUserOffline();
        logout();
    }

    @Override
    public void onRegisterFailed() {

    }

    @Override
    public void onUnregisterFailed() {
        // Logout still completes when unregistering fails, so the progress bar shown by tryLogout
        // does not stay up.
        logout();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(MessengerApp.TAG, "MessengerActivity onStart()");
        // Registers push on every start until the preference manager records a registration.
        if(!MessengerApp.getInstance().getPrefManager().isPushRegistered()){
            MessengerApp.getInstance().registerPushOnBackend();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(MessengerApp.TAG, "MessengerActivity onStop()");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(MessengerApp.TAG, "MessengerActivity onDestroy()");
    }

    /**
     * Writes mUsers to internal storage off the UI thread; the list is read when doInBackground
     * runs, not when the task is created.
     */
    private class SaveToInternal extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            InternalStorage.cacheUsers(MessengerActivity.this, mUsers);
            return "Executed";
        }

    }

    /**
     * Reads cached users off the UI thread. onPostExecute runs on the UI thread, so mUsers is set
     * and the header is built there, unless the network reply has replaced mUsers meanwhile.
     */
    private class LoadFromInternal extends AsyncTask<List, Void, String> {
        /**
         * Captures mUsers at construction, in onCreate, before onResume's network request can
         * reply.
         */
        private final List<VKUser> shown = mUsers;
        private List<VKUser> cached;

        @Override
        protected String doInBackground(List... params) {
            cached = InternalStorage.getUsersFromCache(MessengerActivity.this);
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A reference comparison: if the API reply has already replaced mUsers, the older
            // cached list is dropped rather than overwriting fresher data.
            if (mUsers != shown)
                return;
            mUsers = cached;
            setupUserData();
        }


    }

}
