/*
 * onAttach stores the host activity, and onCreateView delegates to setRootView and keeps its
 * result in rootView. rootView therefore stays null until onCreateView has run, and activity stays
 * null until onAttach has run.
 */
package com.zeus.messengervk.ui.fragment.base;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base for the app's fragments. Subclasses give the root view through setRootView.
 */
public abstract class BaseFragment extends Fragment {

    protected Activity activity;
    protected View rootView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The subclass inflates and returns its layout. It is kept so later code can look up views
        // in it.
        rootView = setRootView(inflater, container);
        return rootView;
    }

    public abstract View setRootView(LayoutInflater inflater, ViewGroup container);

    protected void setRefreshing(final boolean refreshing, final SwipeRefreshLayout refreshLayout) {
        // Posted so the spinner state applies after the current UI pass.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(refreshing);
            }
        });
    }
}
