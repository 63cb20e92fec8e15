/*
 * Abstract base for the attachment widgets shown inside a chat bubble, typed by the data each one
 * renders. Subclasses inflate their layout and assign container. Their setUp then calls
 * setBackgraund to pick the bubble drawable from a position code and read state. It also calls
 * setColorProperties to fill colorPrimary and colorSecondary before tinting its text. Those two
 * fields hold no usable colour until setColorProperties has run, so any tinting must come after
 * it. setForward strips the bubble styling from views nested inside another forwarded message.
 */
package com.zeus.messengervk.ui.view.attachment;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zeus.messengervk.R;
import com.zeus.messengervk.ui.adapter.AttachmentAdapter;

public abstract class AttachmentView<T> extends LinearLayout {

    /**
     * Fills the view from data; parentType is one of the AttachmentAdapter position codes, and
     * isForward selects the dark-text, left-aligned colour scheme.
     */
    public abstract void setUp(T data, long date, int parentType, boolean isForward, boolean isRead);

    protected Context context;
    /**
     * Bubble-shaped child whose background, padding and margins these methods change; subclasses
     * must assign it after inflating, because every method here dereferences it.
     */
    protected RelativeLayout container;

    /**
     * Set only by setColorProperties; both stay 0 until it runs.
     */
    protected int colorPrimary;
    protected int colorSecondary;

    public AttachmentView(Context context) {
        super(context);
    }

    public AttachmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AttachmentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Picks the bubble drawable from parentType. Codes not listed leave the current background
     * untouched. For the ME_ codes, isRead picks between the plain and unread variants.
     */
    protected void setBackgraund(long date, int parentType, boolean isRead) {

        switch (parentType) {

            case AttachmentAdapter.FROM_SINGLE:
            case AttachmentAdapter.FROM_SINGLE_ATTACHMENT:
                container.setBackground(getResources().getDrawable(R.drawable.chat_from));
                break;
            case AttachmentAdapter.ME_SINGLE:
            case AttachmentAdapter.ME_SINGLE_ATTACHMENT:
                if (isRead) {
                    container.setBackground(getResources().getDrawable(R.drawable.chat_me));
                } else {
                    container.setBackground(getResources().getDrawable(R.drawable.chat_me_unread));
                }

                break;
            case AttachmentAdapter.FROM_FIRST:
                container.setBackground(getResources().getDrawable(R.drawable.chat_from_first));
                break;
            case AttachmentAdapter.FROM_MID:
                container.setBackground(getResources().getDrawable(R.drawable.chat_from_mid));
                break;
            case AttachmentAdapter.FROM_LAST:
            case AttachmentAdapter.FROM_LAST_ATTACHMENT:
                container.setBackground(getResources().getDrawable(R.drawable.chat_from_last));
                break;
            case AttachmentAdapter.ME_FIRST:

                if (isRead) {
                    container.setBackground(getResources().getDrawable(R.drawable.chat_me_first));
                } else {
                    container.setBackground(getResources().getDrawable(R.drawable.chat_me_unread_first));
                }
                break;
            case AttachmentAdapter.ME_MID:

                if (isRead) {
                    container.setBackground(getResources().getDrawable(R.drawable.chat_me_mid));
                } else {
                    container.setBackground(getResources().getDrawable(R.drawable.chat_me_unread_mid));
                }
                break;
            case AttachmentAdapter.ME_LAST:
            case AttachmentAdapter.ME_LAST_ATTACHMENT:
                if (isRead) {
                    container.setBackground(getResources().getDrawable(R.drawable.chat_me_last));
                } else {
                    container.setBackground(getResources().getDrawable(R.drawable.chat_me_unread_last));
                }

                break;

        }


    }

    /**
     * isForward true gives dark and medium text with left gravity, false gives white and 60% white
     * text with right gravity; the gravity places the bubble within this LinearLayout.
     */
    protected void setColorProperties(boolean isForward) {
        if (isForward) {
            colorPrimary = getResources().getColor(R.color.text_dark);
            colorSecondary = getResources().getColor(R.color.text_medium);
            setGravity(Gravity.LEFT);
        } else {
            colorPrimary = getResources().getColor(android.R.color.white);
            colorSecondary = getResources().getColor(R.color.white_60);
            setGravity(Gravity.RIGHT);
        }
    }

    /**
     * Flattens a nested view by removing padding and the bubble drawable, and sets bottom and left
     * margins to half of margin_content_small. It casts the container's layout params to
     * MarginLayoutParams, so the container must already be attached with margin-capable params.
     * Example: 16px gives 8px, and 9px also ends up as 4 because of integer division.
     */
    public void setForward(){
        container.setPadding(0,0,0,0);
        container.setBackground(null);
        ((MarginLayoutParams) container.getLayoutParams()).bottomMargin = (int)getResources().getDimension(R.dimen.margin_content_small) / 2;
        ((MarginLayoutParams) container.getLayoutParams()).leftMargin = (int)getResources().getDimension(R.dimen.margin_content_small) / 2;
        setGravity(Gravity.LEFT);

    }

}
