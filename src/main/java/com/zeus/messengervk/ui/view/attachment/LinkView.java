/*
 * Shows a link attachment as a title, a URL and an optional description. The single-argument
 * constructor inflates layout_link and binds the text views and the container that setUp fills and
 * styles.
 */
package com.zeus.messengervk.ui.view.attachment;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zeus.messengervk.R;
import com.zeus.messengervk.model.VKLink;

public class LinkView extends AttachmentView<VKLink> {

    private TextView title, url, description;

    public LinkView(Context context) {
        super(context);
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.layout_link, this, true);
        title = (TextView) findViewById(R.id.title);
        url = (TextView) findViewById(R.id.url);
        description = (TextView) findViewById(R.id.description);
        container = (RelativeLayout) findViewById(R.id.container);
    }

    public LinkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LinkView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setUp(VKLink data, long date, int parentType, boolean isForward, boolean isRead) {
        title.setText(data.title);
        url.setText(data.url);
        // A null description hides its view; an empty but non-null description is set rather than
        // hidden.
        if (data.description != null) {
            description.setText(data.description);
        } else {
            description.setVisibility(GONE);
        }
        // Background and colours are applied after the text; the three setTextColor calls need
        // setColorProperties to have run first.
        setBackgraund(date, parentType, isRead);
        setColorProperties(isForward);
        title.setTextColor(colorPrimary);
        url.setTextColor(colorSecondary);
        description.setTextColor(colorPrimary);


    }
}
