/*
 * Serves as the base for list screens that pick attachments and return them to the caller. A plain
 * tap adds the item to the checked list and returns at once. A long tap starts the toolbar action
 * mode for multi-selection: taps then toggle items, the title shows the count, and Done sends the
 * whole selection. The action mode reports its start and finish back here, which refreshes the
 * menu, hides the search bar or clears the selection. Results go back as Gson JSON under
 * list_result, together with the type extra from the starting intent.
 */
package com.zeus.messengervk.ui.activity.base;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.google.gson.Gson;
import com.zeus.messengervk.R;
import com.zeus.messengervk.model.base.VKFileBase;
import com.zeus.messengervk.ui.view.ErrorLayout;
import com.zeus.messengervk.ui.widget.Searchbar;
import com.zeus.messengervk.ui.widget.ToolbarActionMode;

import java.util.List;

public abstract class BaseAttachmentListActivity extends BaseListActivity
		implements ToolbarActionMode.ActionModeStateListener {

	private MenuItem itemSearch;

	private MenuItem itemDone;

	protected boolean inSearch;

	private boolean isSearchable;

	protected SwipeRefreshLayout refreshLayout;

	protected ErrorLayout errorLayout;

	protected String type;

	protected boolean loading;

	protected Searchbar searchbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		overridePendingTransition(R.anim.slide_activity_in_top, R.anim.stay);
		// The starting intent must carry extras with a type entry. It is echoed back unchanged in
		// sendResult.
		type = getIntent().getExtras().getString("type");
		errorLayout = (ErrorLayout)findViewById(R.id.error_layout);
		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
		refreshLayout.setColorSchemeColors(getResources().getColor(R.color.primary_dark));
		// Cached once, so onPrepareOptionsMenu reads this field instead of calling the subclass
		// each time.
		isSearchable = isSearchable();

		actionMode.setActionModeStateListener(this);
		// title was already read by BaseListActivity during super.onCreate, so it is set here.
		actionMode.setDisabledTitle(title);

		searchbar = (Searchbar) findViewById(R.id.searchbar);
		if(searchbar != null)
			searchbar.setOnSearchListener(searchListener);
	}

	@Override
	public void setUpMaterialMenu() {
		materialMenu = new MaterialMenuDrawable(this, Color.WHITE, MaterialMenuDrawable.Stroke.THIN);
		toolbar.setNavigationIcon(materialMenu);
		materialMenu.setIconState(MaterialMenuDrawable.IconState.X);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				// Home is resolved in priority order: leave search first, then end a
				// multi-selection, and only then close the screen.
				if(inSearch){
					materialMenu.animateIconState(MaterialMenuDrawable.IconState.X, true);
					setDefaultState();
					getSupportActionBar().setTitle(title);
					inSearch = false;
				} else if(actionMode.isActive()) {
					actionMode.finish();
				} else onBackPressed();
				break;
			case R.id.action_done:
				sendResult();
				break;
			case R.id.action_search:
				searchbar.revealFromMenuItem(R.id.action_search, this);
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_attachment, menu);
		itemSearch = menu.findItem(R.id.action_search);
		itemDone = menu.findItem(R.id.action_done);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// During multi-selection only Done is shown. Otherwise Search appears only when the
		// subclass reported it searchable, and Done stays hidden.
		if(actionMode.isActive()) {
			itemSearch.setVisible(false);
			itemDone.setVisible(true);
		} else {
			itemSearch.setVisible(false);
			if(isSearchable)
				itemSearch.setVisible(true);
			itemDone.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	protected BaseAttachmentListActivity get(){
		return this;
	}

	protected void setRefreshing(final boolean refreshing) {
		// Disabling the layout blocks the pull gesture, so refreshing is driven only from code.
		// The spinner change itself is posted to the view's message queue rather than applied
		// immediately.
		refreshLayout.setEnabled(false);
		refreshLayout.post(new Runnable() {
			@Override
			public void run() {
				refreshLayout.setRefreshing(refreshing);
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// After super finishes the activity, a fragment back stack entry is popped and the screen
		// slides down, reversing the entry animation from onCreate.
		getSupportFragmentManager().popBackStack();
		overridePendingTransition(R.anim.stay, R.anim.slide_activity_to_bottom);
	}

	@Override
	public void onStartToolbarActionMode() {
		invalidateOptionsMenu();
		if(searchbar != null)
			searchbar.hideCircularly();
	}

	@Override
	public void onFinishToolbarActionMode() {
		invalidateOptionsMenu();
		// Ending the action mode by any route discards the whole selection and redraws the list so
		// no row stays checked.
		getChecked().clear();
		adapter.notifyDataSetChanged();
	}

	protected void sendResult() {
		Intent returnIntent = new Intent();
		Bundle bundle = new Bundle();
		// The checked items become a JSON array. A single tap outside action mode yields a
		// one-element array, and three toggled items yield three elements.
		bundle.putString("list_result", new Gson().toJson(getChecked()));
		bundle.putString("type", type);
		returnIntent.putExtras(bundle);
		setResult(RESULT_OK, returnIntent);
		finish();
	}

	private Searchbar.OnSearchListener searchListener = new Searchbar.OnSearchListener() {
		public void onSearchKey(String query) {
			searchData(query);
		}

		public void onTextChanged(String query) {

		}

		public void onSearchBarClosed() {

		}
	};

	protected View.OnClickListener onItemClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The row's adapter position indexes getVisibleItems, so that list must match the
			// adapter's order.
			int position = recyclerView.getChildPosition(v);
			List<VKFileBase> checkedItems = (List<VKFileBase>) getChecked();
			List<? extends VKFileBase> visibleItems = getVisibleItems();

			if(!actionMode.isActive()) {
				checkedItems.add(visibleItems.get(position));
				sendResult();
			} else {
				if(checkedItems.contains(visibleItems.get(position)))
					checkedItems.remove(visibleItems.get(position));
				else {
					// Selection is capped at 10. Taps on unchecked items beyond that are ignored,
					// and the title stays at 10.
					if(checkedItems.size() < 10)
						checkedItems.add(visibleItems.get(position));
				}
				// Unchecking the last item ends the action mode, whose finish callback clears the
				// selection and redraws the list.
				if(checkedItems.isEmpty())
					actionMode.finish();
				else
					toolbar.setTitle(String.valueOf(checkedItems.size()));
				adapter.notifyDataSetChanged();
			}
		}
	};

	protected View.OnLongClickListener onItemLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			// Long taps do nothing while searching or already selecting. Returning true consumes
			// the event either way, so no click follows.
			if(!inSearch) {
				if(!actionMode.isActive()) {
					actionMode.start();
					List<VKFileBase> checkedItems = (List<VKFileBase>) getChecked();
					List<? extends VKFileBase> visibleItems = getVisibleItems();
					int position = recyclerView.getChildPosition(v);
					// The pressed item becomes the first selection, so the title starts at 1.
					checkedItems.add(visibleItems.get(position));
					toolbar.setTitle(String.valueOf(checkedItems.size()));
					adapter.notifyDataSetChanged();
				}
			}

			return true;
		}
	};

	/**
	 * Called when the home button leaves search, before the title is restored, so the list can
	 * return to its non-search contents.
	 */
	public abstract void setDefaultState();

	public abstract boolean isSearchable();

	public abstract void searchData(String query);

	/**
	 * Must return the live, mutable selection. The click handlers cast it to List<VKFileBase> and
	 * add to it, and finishing the action mode clears it.
	 */
	public abstract List<? extends VKFileBase> getChecked();

	public abstract List<? extends VKFileBase> getVisibleItems();
}
