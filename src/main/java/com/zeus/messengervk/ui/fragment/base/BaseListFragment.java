/*
 * Base for fragments that show a RecyclerView, with an optional swipe-refresh layout and an error
 * layout taken from their layout. onCreateView finds these views, lets the subclass configure the
 * RecyclerView through setUpRecycleView, then installs the adapter from getAdapter, in that order.
 * Subclass layouts need a view with the recyclerView id.
 */
package com.zeus.messengervk.ui.fragment.base;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zeus.messengervk.R;
import com.zeus.messengervk.adapter.BaseAdapter;
import com.zeus.messengervk.ui.view.ErrorLayout;

import java.util.List;

public abstract class BaseListFragment<T> extends BaseFragment {

    protected ErrorLayout errorLayout;
    protected SwipeRefreshLayout refreshLayout;
    protected RecyclerView recyclerView;
    protected BaseAdapter adapter;

    protected List<T> data;
    protected List<T> checkedItems;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        errorLayout = (ErrorLayout) rootView.findViewById(R.id.error_layout);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);

        // The layout may have no SwipeRefreshLayout, so it is only styled when found.
        if (refreshLayout != null)
            refreshLayout.setColorSchemeColors(getResources().getColor(R.color.primary_dark));

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);

        // setUpRecycleView runs before getAdapter, so the layout manager and decorations are in
        // place when the adapter is set.
        setUpRecycleView();

        adapter = getAdapter();

        recyclerView.setAdapter(adapter);

        return rootView;
    }

    public abstract BaseAdapter getAdapter();

    public abstract void setUpRecycleView();

    /**
     * Both getters return whatever subclasses store in these lists; nothing in this class fills
     * them.
     */
    public List<T> getCheckedItems() {
        return checkedItems;
    }

    public List<T> getData() {
        return data;
    }
}
