/*
 * Captcha prompt: shows the captcha image from the URL in its arguments with an input field, and
 * returns the typed text to its target fragment. The positive button calls the target's
 * onActivityResult with RESULT_OK and the text under CAPTCHA_KEY. Both buttons hide the keyboard
 * and dismiss. The dialog is retained and not cancelable, so only the buttons close it.
 */
package com.zeus.messengervk.ui.fragment.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.zeus.messengervk.R;

public class CaptchaDialogFragment extends BaseChoiceDialogFragment {

    public static final String TAG = CaptchaDialogFragment.class.getSimpleName();
    public static final String CAPTCHA_URL = "captcha_url";
    public static final String CAPTCHA_KEY = "captcha_key";

    private ImageView imgCaptcha;
    private EditText editCapture;
    private String captchaUrl;

    public static CaptchaDialogFragment newInstance(String captchaUrl) {

        CaptchaDialogFragment dialogFragment = new CaptchaDialogFragment();

        dialogFragment.setRetainInstance(true);
        dialogFragment.setCancelable(false);
        dialogFragment.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppDialog);

        Bundle bundle = new Bundle();

        bundle.putString(CAPTCHA_URL, captchaUrl);
        dialogFragment.setArguments(bundle);

        return dialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onCreate runs before the view is built, so captchaUrl is set by the time setUpViews
        // loads the image.
        captchaUrl = getArguments().getString(CAPTCHA_URL);
    }


    @Override
    public void setUpViews(View v) {
        super.setUpViews(v);

        imgCaptcha = (ImageView) v.findViewById(R.id.imgCaptcha);
        Picasso.with(activity).load(captchaUrl).into(imgCaptcha);

        editCapture = (EditText) v.findViewById(R.id.editCaptcha);
        editCapture.setHint(getResources().getString(R.string.d_captcha_hint));

        // The buttons are inherited fields, used only after super.setUpViews has run.
        negativeBtn.setText(getResources().getText(R.string.d_cancel));
        positiveBtn.setText(getResources().getText(R.string.d_send));
    }

    @Override
    public void onPositiveBtnClick() {
        Intent i = new Intent();
        // The text is passed as typed, even if empty; request code 0 matches the one set in
        // show().
        i.putExtra(CAPTCHA_KEY, editCapture.getText().toString());
        getTargetFragment().onActivityResult(0, Activity.RESULT_OK, i);

        // The keyboard is hidden before dismiss, while the input field still has its window token.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editCapture.getWindowToken(), 0);

        dismiss();
    }

    @Override
    public void onNegativeBtnClick() {

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editCapture.getWindowToken(), 0);

        dismiss();
    }

    @Override
    public View inflateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.dialog_captcha_msg, container, false);
    }

    @Override
    public String getDialogTag() {
        return TAG;
    }
}
