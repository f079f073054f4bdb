package com.zaldanix.zaldanix;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.easefun.polyvsdk.ijk.IjkVideoView;

/**
 * VideoActivity's control bar: play/pause and a button that steps the picture layout through
 * 0 original, 1 scale, 2 stretch, 3 zoom. It sits at the bottom of the IjkVideoView and shows
 * once the player is prepared.
 */
public class MediaController extends LinearLayout implements IjkVideoView.Controls {
    private IjkVideoView videoView;
    private OnVideoChangeListener onVideoChangeListener;
    private Button playBtn;
    /**
     * VideoActivity starts the view at layout 3, so the first tap goes to 0.
     */
    private int type = 3;

    /**
     * The flag is taken as VideoActivity passes it; the bar is the same either way.
     */
    public MediaController(Context context, boolean fromXml) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.media_controller, this);
        setBackgroundColor(0x99000000);
        setVisibility(View.GONE);
        playBtn = (Button) findViewById(R.id.id_media_play);
        playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoView.isPlaying()) {
                    videoView.pause();
                } else {
                    videoView.start();
                }
                updatePlayButton();
            }
        });
        Button layoutBtn = (Button) findViewById(R.id.id_media_layout);
        layoutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                type = (type + 1) % 4;
                if (onVideoChangeListener != null) {
                    onVideoChangeListener.onVideoChange(type);
                }
            }
        });
    }

    public void setIjkVideoView(IjkVideoView videoView) {
        this.videoView = videoView;
        videoView.addView(this, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    public void setOnVideoChangeListener(OnVideoChangeListener onVideoChangeListener) {
        this.onVideoChangeListener = onVideoChangeListener;
    }

    @Override
    public void show() {
        setVisibility(View.VISIBLE);
        // The player may start right after calling show(), so the label is read after that.
        post(new Runnable() {
            @Override
            public void run() {
                updatePlayButton();
            }
        });
    }

    private void updatePlayButton() {
        playBtn.setText(videoView.isPlaying() ? "暂停" : "播放");
    }

    public interface OnVideoChangeListener {
        void onVideoChange(int type);
    }
}
