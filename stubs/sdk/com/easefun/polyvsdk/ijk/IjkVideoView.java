// Stand-in for the Polyv SDK's com.easefun.polyvsdk.ijk.IjkVideoView (not served by any registry).
// A renderer stand-in: it decodes and draws nothing. It records the Uri it is given and the layout
// type, "prepares" on the main looper (hides the buffering indicator, calls the OnPreparedListener,
// shows the controls, starts) and keeps a playing flag for start()/pause().
package com.easefun.polyvsdk.ijk;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.easefun.polyvsdk.PolyvSDKClient;

import java.io.File;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class IjkVideoView extends FrameLayout {
    public interface Controls {
        void show();
    }

    private Controls controls;
    private ProgressBar bufferingIndicator;
    private OnPreparedListener onPreparedListener;
    private Uri videoUri;
    private int videoLayout;
    private boolean playing;

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMediaController(Controls controls) {
        this.controls = controls;
    }

    public void setMediaBufferingIndicator(ProgressBar bufferingIndicator) {
        this.bufferingIndicator = bufferingIndicator;
    }

    public void setOnPreparedListener(OnPreparedListener l) {
        onPreparedListener = l;
    }

    public void setVideoURI(Uri uri) {
        videoUri = uri;
        playing = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (bufferingIndicator != null) {
                    bufferingIndicator.setVisibility(View.GONE);
                }
                if (onPreparedListener != null) {
                    onPreparedListener.onPrepared(new IMediaPlayer() {
                    });
                }
                if (controls != null) {
                    controls.show();
                }
                start();
            }
        });
    }

    // A downloaded MP4, else a completely downloaded M3U8, plays from its local Uri; else the vid
    // plays online.
    public void setVid(String vid, int bitrate) {
        File mp4 = IjkUtil.validateMP4Video(vid, bitrate);
        if (mp4 != null) {
            setVideoURI(IjkUtil.getLocalMP4Uri(mp4));
        } else if (IjkUtil.validateM3U8Video(vid, bitrate, PolyvSDKClient.getInstance().getUserId(), vid, "") == 1) {
            setVideoURI(IjkUtil.getLocalM3U8Uri(vid, bitrate));
        } else {
            setVideoURI(Uri.parse(vid + "_" + bitrate + ".m3u8"));
        }
    }

    public void setVideoLayout(int layout) {
        videoLayout = layout;
    }

    public void start() {
        playing = true;
    }

    public void pause() {
        playing = false;
    }

    public boolean isPlaying() {
        return playing;
    }

    public Uri getVideoUri() {
        return videoUri;
    }

    public int getVideoLayout() {
        return videoLayout;
    }
}
