/*
 * Asks for the title of a new group chat with the user ids passed as a string in the arguments,
 * then creates the chat through ApiManager. On Create it dismisses itself, starts chatCreate and
 * shows a LoadDialogFragment on the target fragment. On success the target gets RESULT_OK with a
 * null Intent, the progress dialog closes and ChatActivity opens the new chat. On error a toast
 * shows account_error for parse errors, otherwise load_error.
 */
package com.zeus.messengervk.ui.fragment.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.zeus.messengervk.MessengerApp;
import com.zeus.messengervk.R;
import com.zeus.messengervk.net.ApiManager;
import com.zeus.messengervk.net.ResponseHolder;
import com.zeus.messengervk.ui.activity.chat.ChatActivity;

public class NewChatDialogFragment extends BaseChoiceDialogFragment {

    public static final String TAG = NewChatDialogFragment.class.getSimpleName();
    public static final String USER_IDS = "user_ids";

    private EditText chatTitle;

    /**
     * Passed to chatCreate as given, without parsing here.
     */
    private String ids;

    private LoadDialogFragment loadDialogFragment;

    public static NewChatDialogFragment newInstance(String ids) {
        NewChatDialogFragment dialogFragment = new NewChatDialogFragment();

        dialogFragment.setRetainInstance(true);
        dialogFragment.setCancelable(false);
        dialogFragment.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppDialog);

        Bundle bundle = new Bundle();

        bundle.putString(USER_IDS, ids);
        dialogFragment.setArguments(bundle);

        return dialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ids = getArguments().getString(USER_IDS);
    }


    @Override
    public void setUpViews(View v) {
        super.setUpViews(v);
        chatTitle = (EditText) v.findViewById(R.id.title);
        chatTitle.setHint(getResources().getString(R.string.d_text_hint));

        negativeBtn.setText(getResources().getText(R.string.d_cancel));
        positiveBtn.setText(getResources().getText(R.string.d_create));
    }

    @Override
    public void onPositiveBtnClick() {
        // Dismissed before the request. The callbacks still use this instance's target fragment,
        // and the progress dialog's activity to open the chat.
        dismiss();

        // The title is sent as typed, even when empty.
        createChat(ids, chatTitle.getText().toString());

        // Assigned after createChat has started, but the callbacks read this field when they run,
        // so they dismiss this instance.
        loadDialogFragment = LoadDialogFragment.newInstance(getResources().getString(R.string.d_title_chat));
        // Retained, so that a rotation while the request runs keeps this instance, the one that
        // the callbacks dismiss, attached to the new activity.
        loadDialogFragment.setRetainInstance(true);
        loadDialogFragment.show(getTargetFragment());
    }

    @Override
    public void onNegativeBtnClick() {
        dismiss();
    }

    @Override
    public View inflateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.dialog_new_chat, container, false);
    }

    @Override
    public String getDialogTag() {
        return TAG;
    }

    private void createChat(String ids, final String title) {
        MessengerApp.getInstance().getApiManager().chatCreate(ids, title, new ApiManager.OnApiResponseListener<ResponseHolder.ResponseChatNew>() {
            @Override
            public void onApiResponse(ResponseHolder.ResponseChatNew response) {
                // The response value is cast to long and used as the new chat's id.
                long chatId = (long) response.response;

                // Null Intent: the target only gets RESULT_OK with request code 0, as with the
                // other dialogs.
                getTargetFragment().onActivityResult(0, Activity.RESULT_OK, null);


                loadDialogFragment.dismiss();
                ChatActivity.start(loadDialogFragment.getActivity(), chatId, true, title);
            }

            @Override
            public void onApiError(String message) {
                // The error text is searched for "ParseError" to choose account_error; any other
                // message gives load_error. Both toasts use the activity from onAttach.
                if (message.contains("ParseError")) {
                    Toast.makeText(activity, activity.getResources().getString(R.string.account_error), Toast.LENGTH_LONG).show();
                } else
                    Toast.makeText(activity, activity.getResources().getString(R.string.load_error), Toast.LENGTH_LONG).show();

                // The progress dialog is closed on both error paths.
                loadDialogFragment.dismiss();
            }
        });
    }
}
