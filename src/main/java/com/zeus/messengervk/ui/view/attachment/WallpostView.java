/*
 * Shows a wall-post attachment with the fixed wallpost title, a text line and an icon. The text
 * comes from getWallpostText, which walks the post's copy_history chain. It falls back to the
 * dialogs_attachment string when every level it visits has empty text.
 */
package com.zeus.messengervk.ui.view.attachment;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zeus.messengervk.R;
import com.zeus.messengervk.model.VKPost;

public class WallpostView extends AttachmentView<VKPost> {

    private TextView title, text;
    private ImageView image;

    public WallpostView(Context context) {
        super(context);
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.layout_wallpost, this, true);
        title = (TextView) findViewById(R.id.title);
        text = (TextView) findViewById(R.id.text);
        image = (ImageView) findViewById(R.id.image);
        container = (RelativeLayout) findViewById(R.id.container);
    }

    public WallpostView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WallpostView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The title is always the wallpost string. The text colours rely on setColorProperties having
     * run just before, and the forward case uses the gray icon.
     */
    @Override
    public void setUp(VKPost data, long date, int parentType, boolean isForward, boolean isRead) {
        title.setText(getResources().getString(R.string.wallpost));
        String t = getWallpostText(data);
        text.setText(t);
        setBackgraund(date, parentType, isRead);
        setColorProperties(isForward);
        title.setTextColor(colorPrimary);
        text.setTextColor(colorSecondary);
        if (isForward) {
            image.setImageDrawable(getResources().getDrawable(R.drawable.ic_wallpost_gray));
        } else {
            image.setImageDrawable(getResources().getDrawable(R.drawable.ic_wallpost));
        }

    }

    /**
     * post.text must not be null. Example: a repost with empty text whose first copy_history entry
     * has "Hi" yields "Hi". If that entry is also empty and has no history, the dialogs_attachment
     * string is returned.
     */
    private String getWallpostText(VKPost post) {
        String text = post.text;
        if (text.isEmpty()) {
            text = loopWallPost(text, post);
        }

        if (text.isEmpty()) {
            text = getResources().getString(R.string.dialogs_attachment);
        }

        return text;

    }

    /**
     * At each level only the first copy_history entry is followed, recursing while its text is
     * empty. copy_history, when not null, must hold at least one entry. A null copy_history
     * returns the text passed in unchanged.
     */
    private String loopWallPost(String text, VKPost post) {
        if (post.copy_history != null) {
            VKPost p = post.copy_history.get(0);
            text = p.text;
            if (text.isEmpty()) {
                text = loopWallPost(text, p);
            }
        }
        return text;
    }
}
