/*
 * Shows a document attachment with its title, a readable size and a file icon. Only the
 * single-argument constructor inflates layout_document and binds the children that setUp writes to
 * and styles.
 */
package com.zeus.messengervk.ui.view.attachment;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zeus.messengervk.R;
import com.zeus.messengervk.model.VKDocument;
import com.zeus.messengervk.utils.SizeConverter;

public class DocumentView extends AttachmentView<VKDocument> {

    private TextView title, size;
    private ImageView image;

    public DocumentView(Context context) {
        super(context);
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.layout_document, this, true);
        title = (TextView) findViewById(R.id.title);
        size = (TextView) findViewById(R.id.size);
        image = (ImageView) findViewById(R.id.image);
        container = (RelativeLayout) findViewById(R.id.container);
    }

    public DocumentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DocumentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setUp(VKDocument data, long date, int parentType, boolean isForward, boolean isRead) {
        title.setText(data.title);
        // The size line is the doc_size string, one space, then SizeConverter.readableFileSize of
        // data.size.
        size.setText(getResources().getString(R.string.doc_size) + " " + SizeConverter.readableFileSize(data.size));
        setBackgraund(date, parentType, isRead);
        // Colours must be fixed here, before the two setTextColor calls below read them.
        setColorProperties(isForward);
        title.setTextColor(colorPrimary);
        size.setTextColor(colorSecondary);
        // Forwarded documents use the gray icon to go with the dark text scheme.
        if (isForward) {
            image.setImageDrawable(getResources().getDrawable(R.drawable.ic_editor_insert_drive_file_gray));
        } else {
            image.setImageDrawable(getResources().getDrawable(R.drawable.ic_editor_insert_drive_file));
        }
    }
}
