/*
 * Confirmation dialog for deleting a chat; it takes no arguments. Delete calls the target
 * fragment's onActivityResult with request code 0, RESULT_OK and an empty Intent, then dismisses.
 * Cancel only dismisses, so the target hears nothing. It is retained and not cancelable, so back
 * and outside taps don't close it.
 */
package com.zeus.messengervk.ui.fragment.dialog;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zeus.messengervk.R;

public class DeleteChatDialogFragment extends BaseChoiceDialogFragment {

    public static final String TAG = DeleteChatDialogFragment.class.getSimpleName();

    private TextView title;

    public static DeleteChatDialogFragment newInstance() {

        DeleteChatDialogFragment dialogFragment = new DeleteChatDialogFragment();

        dialogFragment.setRetainInstance(true);
        dialogFragment.setCancelable(false);
        dialogFragment.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppDialog);

        return dialogFragment;
    }

    @Override
    public void setUpViews(View v) {
        super.setUpViews(v);

        title = (TextView) v.findViewById(R.id.title);
        title.setText(getResources().getString(R.string.dialog_delete_title));

        negativeBtn.setText(getResources().getText(R.string.d_cancel));
        positiveBtn.setText(getResources().getText(R.string.action_delete));
    }

    @Override
    public void onPositiveBtnClick() {
        Intent i = new Intent();
        // The Intent carries no extras; the target only needs RESULT_OK.
        getTargetFragment().onActivityResult(0, Activity.RESULT_OK, i);

        dismiss();
    }

    @Override
    public void onNegativeBtnClick() {

        dismiss();
    }

    @Override
    public View inflateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.dialog_delete_chat, container, false);
    }

    @Override
    public String getDialogTag() {
        return TAG;
    }
}
