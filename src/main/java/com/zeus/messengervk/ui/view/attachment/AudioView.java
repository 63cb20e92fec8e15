/*
 * Shows an audio attachment as an artist line, a title line and a play icon. The constructor
 * inflates layout_audio into this view and binds its children, including the inherited container
 * that setUp needs before it can style the bubble.
 */
package com.zeus.messengervk.ui.view.attachment;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zeus.messengervk.R;
import com.zeus.messengervk.model.VKAudio;

public class AudioView extends AttachmentView<VKAudio> {

    private TextView title, name;
    private ImageView image;

    public AudioView(Context context) {
        super(context);
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.layout_audio, this, true);
        title = (TextView) findViewById(R.id.title);
        name = (TextView) findViewById(R.id.name);
        image = (ImageView) findViewById(R.id.image);
        container = (RelativeLayout) findViewById(R.id.container);
    }

    /**
     * setColorProperties must run before the setTextColor calls, which read the colours it fills;
     * the forward case swaps in the gray play icon to match the dark text.
     */
    @Override
    public void setUp(VKAudio audio, long date, int parentType, boolean isForward, boolean isRead) {
        title.setText(audio.artist);
        name.setText(audio.title);
        setBackgraund(date, parentType, isRead);
        setColorProperties(isForward);
        title.setTextColor(colorPrimary);
        name.setTextColor(colorSecondary);


        if (isForward) {
            image.setImageDrawable(getResources().getDrawable(R.drawable.ic_av_play_arrow_gray));
        } else {
            image.setImageDrawable(getResources().getDrawable(R.drawable.ic_av_play_arrow));
        }

    }
}
