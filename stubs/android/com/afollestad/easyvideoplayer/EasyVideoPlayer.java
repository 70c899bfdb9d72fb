/*
 * Stand-in for afollestad's EasyVideoPlayer (easyvideoplayer, pre-0.3.0), which no registry here
 * serves: a FrameLayout around a VideoView with playback controls. A source starts playing once
 * prepared; the player's events go to the EasyVideoCallback.
 */
package com.afollestad.easyvideoplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

public class EasyVideoPlayer extends FrameLayout implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener {

    private final VideoView video;
    private EasyVideoCallback callback;

    public EasyVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        video = new VideoView(context);
        video.setMediaController(new MediaController(context));
        video.setOnPreparedListener(this);
        video.setOnErrorListener(this);
        video.setOnCompletionListener(this);
        addView(video, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void setCallback(EasyVideoCallback callback) {
        this.callback = callback;
    }

    public void setSource(Uri source) {
        if (callback != null) {
            callback.onPreparing(this);
        }
        video.setVideoURI(source);
    }

    public void pause() {
        video.pause();
    }

    /** Stops playback. */
    public void reset() {
        video.stopPlayback();
    }

    /** Releases the media player. */
    public void release() {
        video.suspend();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.setOnBufferingUpdateListener(this);
        video.start();
        if (callback != null) {
            callback.onPrepared(this);
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        if (callback != null) {
            callback.onBuffering(percent);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (callback != null) {
            callback.onError(this, new Exception("Media player error " + what + " (" + extra + ")"));
        }
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (callback != null) {
            callback.onCompletion(this);
        }
    }
}
