/*
 * Switches a support Toolbar and its MaterialMenuDrawable between a normal look and an action-mode
 * look. start and finish set the flag, tell the optional listener, then restyle the toolbar from
 * that flag. The normal icon state and title are captured when constructed and restored by finish.
 */
package com.zeus.messengervk.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.Toolbar;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.zeus.messengervk.R;

public class ToolbarActionMode {
	private Context context;
	private boolean isActive;
	private Toolbar toolbar;
	private MaterialMenuDrawable materialMenu;
	private MaterialMenuDrawable.IconState disabledIconState;
	private String disabledTitle;
	private int colorBgDisabled;
	private int colorBgActive;
	private int colorMenuDisabled;
	private int colorMenuActive;
	private ActionModeStateListener stateListener;
	/**
	 * In action mode the icon shows the arrow and the title is empty.
	 */
	private final MaterialMenuDrawable.IconState ACTIVE_ICON_STATE = MaterialMenuDrawable.IconState.ARROW;
	private final String ACTIVE_TITLE = "";
	
	public ToolbarActionMode(Toolbar toolbar, Context context, MaterialMenuDrawable materialMenu) {
		this.toolbar = toolbar;
		this.context = context;
		// The primary colour is both the normal background and the action-mode title colour, while
		// white is the action-mode background and the normal title colour.
		this.colorBgDisabled = context.getResources().getColor(R.color.primary);
		this.colorBgActive = Color.WHITE;
		this.colorMenuDisabled = Color.WHITE;
		this.colorMenuActive = context.getResources().getColor(R.color.text_dark);
		this.materialMenu = materialMenu;
		
		disabledIconState = materialMenu.getIconState();	
		// The toolbar must already have a title here, since it is read through toString.
		disabledTitle = toolbar.getTitle().toString();
	}
	
	public void setActionModeStateListener(ActionModeStateListener stateListener) {
		this.stateListener = stateListener;
	}
	
	public void setDisabledTitle(String title) {
		this.disabledTitle = title;
	}
	
	public void setMenuDisabledColor(int color) {
		this.colorMenuDisabled = color;
	}
	
	public void start() {
		isActive = true;
		// The listener hears of the change before the toolbar is restyled; the current state is
		// not checked, so a repeated start notifies again.
		notifyListener();
		setToolbarState();
	}
	
	public void finish() {
		isActive = false;
		notifyListener();
		setToolbarState();
	}
	
	public boolean isActive() {
		return isActive;
	}
	
	private void notifyListener() {
		if (stateListener != null) {
			if (isActive) stateListener.onStartToolbarActionMode();
			else stateListener.onFinishToolbarActionMode();
		}
	}
	
	private void setToolbarState() {
		if (isActive) {
			toolbar.setBackgroundColor(colorBgActive);
			materialMenu.setColor(colorMenuActive);
			materialMenu.animateIconState(ACTIVE_ICON_STATE, false);
			toolbar.setTitle(ACTIVE_TITLE);
			// Primary-coloured title text stays readable on the white action-mode background.
			toolbar.setTitleTextColor(colorBgDisabled);
		} else {
			toolbar.setBackgroundColor(colorBgDisabled);
			materialMenu.setColor(colorMenuDisabled);
			materialMenu.animateIconState(disabledIconState, false);
			toolbar.setTitle(disabledTitle);
			toolbar.setTitleTextColor(colorBgActive);
		}
	}
	
	public interface ActionModeStateListener {
		public void onStartToolbarActionMode();
		public void onFinishToolbarActionMode();
	}
}
