/*
 * Plays one video in an IjkVideoView with a MediaController and a ProgressBar as the buffering
 * indicator. onCreate reads the "path" and "vid" extras. A non-empty path is played as a URI,
 * otherwise the vid is handed to the view. When the controller reports a layout change, the view
 * switches to that layout and a short toast names it.
 */
package com.zaldanix.zaldanix;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.easefun.polyvsdk.ijk.IjkVideoView;
import com.easefun.polyvsdk.ijk.OnPreparedListener;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * 播放视频
 */
public class VideoActivity extends Activity {
    private MediaController mediaController;
    private IjkVideoView videoview;
    private ProgressBar progressBar;

    private String path;
    private String vid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);

        // With no extras, both path and vid stay null and the vid branch below runs with a null
        // vid.
        Bundle bundle=getIntent().getExtras();
        if(bundle!=null){
            path=bundle.getString("path");
            vid=bundle.getString("vid");
        }

        progressBar = (ProgressBar) findViewById(R.id.loadingprogress);
        videoview = (IjkVideoView) findViewById(R.id.videoview);
        mediaController = new MediaController(this, false);
        mediaController.setIjkVideoView(videoview);
        videoview.setMediaController(mediaController);
        videoview.setMediaBufferingIndicator(progressBar);

        // Path takes precedence over vid. Only this branch hides the buffering indicator before
        // playback starts.
        if(path!=null && path.length()>0){
            progressBar.setVisibility(View.GONE);
            videoview.setVideoURI(Uri.parse(path));
        }else{
            videoview.setVid(vid, 1);
        }

        // Starts in layout type 3, the same code as the last case of the change listener.
        videoview.setVideoLayout(3);
        videoview.setOnPreparedListener(new OnPreparedListener() {

            @Override
            public void onPrepared(IMediaPlayer mp) {
            }
        });
        mediaController
                .setOnVideoChangeListener(new MediaController.OnVideoChangeListener() {
                    @Override
                    public void onVideoChange(int type) {
                        // The layout is applied before the switch, so type codes outside 0 to 3
                        // still change the layout and only skip the toast.
                        videoview.setVideoLayout(type);
                        switch (type) {
                            case 0:
                                Toast.makeText(VideoActivity.this, "原始尺寸",
                                        Toast.LENGTH_SHORT).show();
                                break;
                            case 1:
                                Toast.makeText(VideoActivity.this, "缩放",
                                        Toast.LENGTH_SHORT).show();
                                break;
                            case 2:
                                Toast.makeText(VideoActivity.this, "拉伸",
                                        Toast.LENGTH_SHORT).show();
                                break;
                            case 3:
                                Toast.makeText(VideoActivity.this, "缩放",
                                        Toast.LENGTH_SHORT).show();
                                break;
                            default:
                                break;
                        }
                    }
                });

    }

}
