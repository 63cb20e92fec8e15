/*
 * Non-cancelable progress dialog whose title comes from the DIALOG_TITLE argument through
 * BaseDialogWithTitleFragment. Callers close it with dismiss, and a back key press also closes it
 * through the key listener set in onResume.
 */
package com.zeus.messengervk.ui.fragment.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zeus.messengervk.R;

public class LoadDialogFragment extends BaseDialogWithTitleFragment {

    public static final String TAG = LoadDialogFragment.class.getSimpleName();

    public static LoadDialogFragment newInstance(String text) {

        LoadDialogFragment loadDialogFragment = new LoadDialogFragment();
        loadDialogFragment.setCancelable(false);

        Bundle bundle = new Bundle();
        bundle.putString(DIALOG_TITLE, text);

        loadDialogFragment.setArguments(bundle);

        return loadDialogFragment;
    }

    @Override
    public void setUpViews(View v) {
        super.setUpViews(v);

    }

    @Override
    public View inflateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.dialog_load, container, false);
    }

    @Override
    public String getDialogTag() {
        return TAG;
    }

    @Override
    public void onResume() {
        super.onResume();
        // getDialog is set by the time onResume runs, so the listener is installed here, again on
        // each resume.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // You may also want to check event.getAction() != KeyEvent.ACTION_DOWN so you only dismiss the dialog once.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dismiss();
                }
                // Returning false leaves the back event unconsumed, so the dialog's own handling
                // still sees it.
                return false;
            }
        });
    }
}
