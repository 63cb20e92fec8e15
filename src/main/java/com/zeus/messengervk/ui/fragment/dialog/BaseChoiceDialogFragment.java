/*
 * setUpViews looks up the two buttons and routes their clicks to the abstract handlers. The layout
 * must contain both ids, because a missing button would be null when its listener is set.
 */
package com.zeus.messengervk.ui.fragment.dialog;

import android.view.View;
import android.widget.Button;

import com.zeus.messengervk.R;

/**
 * Base for dialogs with a positive and a negative button (ids positiveBtn and negativeBtn).
 */
public abstract class BaseChoiceDialogFragment extends BaseDialogFragment {

    protected Button positiveBtn;
    protected Button negativeBtn;

    @Override
    public void setUpViews(View v) {
        positiveBtn = (Button) v.findViewById(R.id.positiveBtn);
        negativeBtn = (Button) v.findViewById(R.id.negativeBtn);

        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The base class does nothing else on a click. The handler decides whether the
                // dialog closes.
                onPositiveBtnClick();
            }
        });
        negativeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNegativeBtnClick();
            }
        });
    }

    public abstract void onPositiveBtnClick();

    public abstract void onNegativeBtnClick();
}
