/*
 * Gives every activity a shared setup. On creation the subclass inflates its layout through
 * setViewLayout. If that layout holds a toolbar view, it becomes the action bar, the subclass
 * builds materialMenu in setUpMaterialMenu, and both are wrapped in a ToolbarActionMode. Pause and
 * resume are reported to the MessengerApp singleton. A single toast field is kept so that a new
 * message, or a pause, cancels the one still showing.
 */
package com.zeus.messengervk.ui.activity.base;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.zeus.messengervk.MessengerApp;
import com.zeus.messengervk.R;
import com.zeus.messengervk.trace.ExceptionHandler;
import com.zeus.messengervk.ui.widget.ToolbarActionMode;

public abstract class BaseActivity extends ActionBarActivity
{
	public static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "0.01";
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	public static final String EXTRA_MESSAGE = "message";
	private static int ACTIVITY_RESULT = 1;
	/**
	 * Both codes are computed once from the base value at class initialization, giving 2 and 3.
	 */
	public static final int RESULT_ADD_ACCOUNT = ACTIVITY_RESULT + 1;
	public static final int RESULT_ACCOUNT_EXISTS = ACTIVITY_RESULT + 2;

	private GoogleCloudMessaging gcm;

	protected ToolbarActionMode actionMode;
	protected MaterialMenuDrawable materialMenu;
	protected Toolbar toolbar;

	private Snackbar errorSnackbar;

	private Toast errorToast;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must run before findViewById, because the toolbar is looked up in the layout that the
		// subclass sets here.
		setViewLayout();

		toolbar = (Toolbar) findViewById(R.id.toolbar);

		// Without a toolbar, actionMode stays null, so the start and finish helpers below need a
		// layout that contains R.id.toolbar.
		if(toolbar != null) {
			toolbar.setNavigationIcon(R.drawable.ic_action_navigation_arrow_back_white);
			setSupportActionBar(toolbar);
			toolbar.setTitleTextColor(Color.WHITE);
			// Must come before the ToolbarActionMode constructor, which receives materialMenu, so
			// subclasses have to assign it here. They may also replace the navigation icon set
			// above.
			setUpMaterialMenu();
			actionMode = new ToolbarActionMode(toolbar, this, materialMenu);
		}
		ExceptionHandler.register(this);
	}

	public void startToolbarActionMode() {
		actionMode.start();
	}

	public void finishToolbarActionMode() {
		actionMode.finish();
	}

	public abstract void setViewLayout();

	public abstract void setUpMaterialMenu();

	/**
	 * On Lollipop and later the window colors the status bar itself and statusBar is ignored. On
	 * KitKat the bar is made translucent, and the given view, sized to the system status bar
	 * height, shows the color behind it. Below KitKat, or with a null view, nothing changes.
	 */
	public void setStatusBarColor(View statusBar, int color){
		//Android L and up
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setStatusBarColor(color);
		} else
			//KitKat: translucent status bar with a colored view behind it
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && statusBar != null) {
				Window w = getWindow();
				w.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

				int statusBarHeight = getStatusBarHeight();
				statusBar.getLayoutParams().height = statusBarHeight;
				statusBar.setBackgroundColor(color);
			}
	}

	public int getStatusBarHeight() {
		int result = 0;
		// Looks up the platform's own dimension. An id of 0 means it was not found, and the method
		// then returns 0.
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	/**
	 * Returns true only when Play Services reports SUCCESS. A user-recoverable error shows the
	 * resolution dialog with request code 9000, and any other error closes this activity.
	 */
	private boolean checkPlayServices()
	{
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if(resultCode != ConnectionResult.SUCCESS)
		{
			if(GooglePlayServicesUtil.isUserRecoverableError(resultCode))
			{
				GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else
			{
				finish();
			}
			return false;
		}
		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Keeps the app-wide visibility state in step with this activity, and drops a pending
		// toast so it does not stay on screen after leaving.
		MessengerApp.getInstance().activityPaused();
		if(errorToast != null)
			errorToast.cancel();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		MessengerApp.getInstance().activityResumed();
	}

	public void showToast(String message)
	{
		// Cancelling the previous toast means rapid calls show only the latest message.
		if(errorToast != null)
			errorToast.cancel();

		errorToast = new Toast(this);
		errorToast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
		errorToast.show();
	}
}
