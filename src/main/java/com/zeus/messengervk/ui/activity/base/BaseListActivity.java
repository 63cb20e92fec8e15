/*
 * Sets up the shared list screen after BaseActivity has inflated the layout. It puts the title
 * extra into the action bar with an up arrow, finds the RecyclerView and lets the subclass
 * configure it in setUpRecycleView. It then attaches the adapter returned by getAdapter and colors
 * the status bar. Home simply goes back.
 */
package com.zeus.messengervk.ui.activity.base;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.zeus.messengervk.R;
import com.zeus.messengervk.adapter.BaseAdapter;

public abstract class BaseListActivity extends BaseActivity
{
	public static final String TITLE = "title";
	protected RecyclerView recyclerView;

	protected BaseAdapter adapter;

	protected String title;

	protected int lastPosition = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The starting intent must have extras. This title is also read by subclasses once
		// super.onCreate returns.
		title = getIntent().getExtras().getString(TITLE);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(title);

		// Configure the recyclerView
		recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
		recyclerView.setHasFixedSize(true);

		// Runs before the adapter is attached, so a layout manager set there is in place first.
		setUpRecycleView();
		
		adapter = getAdapter();
		recyclerView.setAdapter(adapter);
		setStatusBarColor(findViewById(R.id.statusBarBackground), getResources().getColor(R.color.primary_dark));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	public abstract void setUpRecycleView();
	
	public abstract BaseAdapter getAdapter();
}
