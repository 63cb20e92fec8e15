/*
 * Renders one forwarded message: sender avatar and name, date, body, its attachments and,
 * recursively, its own forwarded messages. The five-argument setUp takes colours and read state
 * from the enclosing parent message and looks up the sender in users by user_id. It picks a bubble
 * position through AttachmentAdapter.getAttachmentType unless parentType is 0. Nested forwards are
 * built as new ForwardView instances called with parentType 0 and then passed to setForward, which
 * removes their bubble background.
 */
package com.zeus.messengervk.ui.view.attachment;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.zeus.messengervk.MessengerApp;
import com.zeus.messengervk.R;
import com.zeus.messengervk.model.VKMessage;
import com.zeus.messengervk.model.VKUser;
import com.zeus.messengervk.ui.adapter.AttachmentAdapter;
import com.zeus.messengervk.ui.transformation.CircleTransformation;
import com.zeus.messengervk.utils.TimeHelper;

import java.util.List;

public class ForwardView extends AttachmentView<VKMessage> {

    private TextView name, body, date;
    private View divider;
    private ImageView photo;
    private LinearLayout attachmentContainer, forwardContainer;

    private AttachmentAdapter attachmentAdapter;

    public ForwardView(Context context) {
        super(context);
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.layout_forward, this, true);
        // Each ForwardView owns its own adapter, which lays this message's attachments into
        // attachmentContainer.
        attachmentAdapter = new AttachmentAdapter(context);
        container = (RelativeLayout) findViewById(R.id.container);
        photo = (ImageView) findViewById(R.id.photo);
        name = (TextView) findViewById(R.id.name);
        date = (TextView) findViewById(R.id.date);
        body = (TextView) findViewById(R.id.body);
        divider = findViewById(R.id.divider);
        attachmentContainer = (LinearLayout) findViewById(R.id.attachmentContainer);
        forwardContainer = (LinearLayout) findViewById(R.id.forwardContainer);
    }

    public ForwardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ForwardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    public void setUp(VKMessage data, long date, int parentType, boolean isForward, boolean isRead) {

    }

    /**
     * currentPosition only matters when parentType is non-zero; parent.fwd_messages and
     * parent.body must not be null, since both are dereferenced immediately.
     */
    public void setUp(VKMessage message, VKMessage parent, List<VKUser> users, int parentType, int currentPosition){

        int forwardsCount = parent.fwd_messages.size();

        // isForward is true when parent's from_id differs from getActiveUserId(). isRead carries
        // parent.read_state.
        boolean isForward = isOut(parent) ? false : true;
        boolean hasParentBody = !parent.body.isEmpty();
        boolean isRead = parent.read_state;

        setColorProperties(isForward);

        VKUser user = getUser(message, users);

        // A parentType of 0 marks a nested call from this class and is passed straight to
        // setBackgraund instead of being mapped to a position.
        if (parentType != 0){
            int forwardType = AttachmentAdapter.getAttachmentType(parentType, currentPosition, forwardsCount, hasParentBody);
            setBackgraund(message.date, forwardType, isRead);
        } else {
            setBackgraund(message.date, parentType, isRead);
        }

        date.setText(TimeHelper.getPostDate(message.date,context));
        date.setTextColor(colorSecondary);
        // The divider takes the secondary colour on the dark-text scheme and the primary colour on
        // the white-text scheme.
        if (isForward){
            divider.setBackgroundColor(colorSecondary);
        } else {
            divider.setBackgroundColor(colorPrimary);
        }

        if (user != null) {
            name.setText(user.getFullName());
            // Picasso loads photo_100 into photo, cropped to a circle, and shows the account icon
            // both while loading and on failure.
            Picasso.with(context).load(user.photo_100)
                    .placeholder(R.drawable.ic_action_account_circle)
                    .error(R.drawable.ic_action_account_circle)
                    .transform(new CircleTransformation())
                    .into(photo);
        } else {
            name.setText("Name");
        }
        name.setTextColor(colorPrimary);

        // message.body must not be null; an empty body hides the text view.
        if (!message.body.isEmpty()) {
            body.setText(message.body);
            body.setTextColor(colorPrimary);
            body.setLinkTextColor(colorSecondary);
        } else {
            body.setVisibility(GONE);
        }

        if (message.attachments != null) {
            attachmentContainer.setVisibility(VISIBLE);
            attachmentAdapter.setUpAttachments(parentType, true, message, attachmentContainer, isForward);
        }

        if (message.fwd_messages != null) {
            forwardContainer.setVisibility(VISIBLE);
            // Each nested message gets its own ForwardView sharing the same parent and users, so
            // colours and read state come from the outer parent at every depth.
            for (VKMessage m : message.fwd_messages) {
                ForwardView forwardView = new ForwardView(context);
                forwardView.setUp(m, parent, users, 0 ,0);
                forwardView.setForward();
                forwardContainer.addView(forwardView);
            }
        }

    }

    /**
     * Linear scan matching VKUser.id against the message's user_id: the first match wins, and null
     * is returned when none matches. users must not be null.
     */
    private VKUser getUser(VKMessage m, List<VKUser> users){
        for (VKUser u :
                users) {
            if (u.id == m.user_id) {
                return u;
            }
        }
        return null;
    }

    /**
     * On top of the base flattening, adds top padding and a top margin of half
     * margin_content_small each.
     */
    @Override
    public void setForward(){
        super.setForward();
        int p = (int)getResources().getDimension(R.dimen.margin_content_small) / 2;
        container.setPadding(0,p,0,0);
        ((MarginLayoutParams) container.getLayoutParams()).topMargin = (int)getResources().getDimension(R.dimen.margin_content_small) / 2;
    }

    /**
     * Compares from_id with the active user id held by MessengerApp; true means the active user
     * sent the message.
     */
    private boolean isOut(VKMessage message) {

        long userId = MessengerApp.getInstance().getActiveUserId();

        if (message.from_id == userId) return true;

        return false;
    }


}
