/*
 * Fills the dialog_title TextView from the DIALOG_TITLE argument, so subclasses need that argument
 * and a layout with that id.
 */
package com.zeus.messengervk.ui.fragment.dialog;

import android.view.View;
import android.widget.TextView;

import com.zeus.messengervk.R;

public abstract class BaseDialogWithTitleFragment extends BaseDialogFragment {

    @Override
    public void setUpViews(View v) {
        String text = getArguments().getString(DIALOG_TITLE);

        TextView title = (TextView) v.findViewById(R.id.dialog_title);
        title.setText(text);
    }
}
