/*
 * Base for the app's dialogs: subclasses supply the layout, the view setup and the tag, and
 * show(Fragment) attaches the dialog to a target fragment that later receives results.
 * onCreateView inflates the layout, sets the dialog_bg window background, then calls setUpViews.
 * The activity from onAttach is kept for subclasses.
 */
package com.zeus.messengervk.ui.fragment.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zeus.messengervk.R;

public abstract class BaseDialogFragment extends DialogFragment {

    public static final String DIALOG_TITLE = "dialog_text";

    protected Activity activity;


    /**
     * Request code 0 is what subclasses pass back through onActivityResult; the dialog is added
     * through the target fragment's FragmentManager under getDialogTag.
     */
    public void show(Fragment fragment) {
        setTargetFragment(fragment, 0);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppDialog);

        FragmentTransaction trans = fragment.getFragmentManager().beginTransaction();
        trans.add(this, getDialogTag()).commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflateView(inflater, container);

        getDialog().getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.dialog_bg));

        setUpViews(v);

        return v;
    }

    public abstract View inflateView(LayoutInflater inflater, ViewGroup container);

    public abstract void setUpViews(View v);

    public abstract String getDialogTag();

    @Override
    public void onDestroyView() {
        // For retained dialogs, clearing the dismiss message keeps the dialog from being dismissed
        // when its view is destroyed on a configuration change.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

}
