/*
 * Drives a VideoView and its overlay controls inside a given root view: a play button, a large
 * play icon, a seek bar, elapsed and total time labels, a loading spinner, an error label and a
 * bottom bar. Callers open a URL and then call play, pause, stop or the reset methods. Button
 * clicks, touches and completion go back through OnVideoPlayListener, so the owner decides what to
 * do with them. One main-thread Handler carries both the delayed bottom-bar hide and the
 * once-a-second progress task, and clearing it in completion, pause and stop ends both.
 */
package com.zalrevio.plugin.imagebrowser;

import android.annotation.TargetApi;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.zalrevio.core.L;
import com.zalrevio.core.util.ResourceUtils;

import java.util.Formatter;
import java.util.Locale;

public class VideoPlayerHelper {
    private static final String TAG = "VideoPlayerHelper";

    /**
     * Callbacks to the owner; the click handlers only report through these and never start or
     * pause playback themselves.
     */
    public interface OnVideoPlayListener {
        void onPlayButtonClick(boolean isPlaying);
        void onPlayComplete();
        void onVideoViewClick(View v);
    }

    private static final int HIDE_CONTROLLER = 1;
    /**
     * Runs on the main looper, so hide messages and progress tasks touch views on the UI thread;
     * removeCallbacksAndMessages(null) on it cancels both kinds at once.
     */
    public Handler mMainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HIDE_CONTROLLER:
                    hideMediaController();
                    break;
            }
        }
    };

    private VideoView mVideoView;
    private TextView mTextProgress, mTextTotal, mTextError;
    private ImageView mImagePlayView, mBigPlayImageView;
    private SeekBar mProgressbar;
    private ProgressBar mLoadingBar;

    private View mRootView;
    private View mBottombar;

    private StringBuilder mFormatBuilder;
    private Formatter mFormatter;

    /**
     * The seek bar range, so progress is in thousandths of the duration.
     */
    private static final int MAX = 1000;

    /**
     * True from play until pause, stop or completion; handed to the listener on a play-button
     * click so it can choose between play and pause.
     */
    private boolean mVideoPlaying = false;
    private boolean mPrepared = false;//是否已经初始化播放
    /**
     * While true, showMediaController does nothing; set by showError and cleared by hideError.
     */
    private boolean showError;

    private OnVideoPlayListener mListener;

    public VideoPlayerHelper(View view, OnVideoPlayListener listener) {
        mRootView = view;
        mListener = listener;
        init(view);
    }

    /**
     * Looks views up by resource name through ResourceUtils, so the layout must contain every
     * listed id. The seek bar stays disabled until the media is prepared, and the bottom bar
     * starts hidden.
     */
    public void init(View view) {
        mVideoView = (VideoView) view.findViewById(ResourceUtils.id(view.getContext(), "videoview"));
        mProgressbar = (SeekBar) view.findViewById(ResourceUtils.id(view.getContext(), "seekbar"));
        mLoadingBar = (ProgressBar) view.findViewById(ResourceUtils.id(view.getContext(), "loading"));
        mBottombar = view.findViewById(ResourceUtils.id(view.getContext(), "bottombar"));
        mTextError = (TextView) view.findViewById(ResourceUtils.id(view.getContext(), "text_error"));
        mImagePlayView = (ImageView) view.findViewById(ResourceUtils.id(view.getContext(), "image_play"));
        mTextProgress = (TextView) view.findViewById(ResourceUtils.id(view.getContext(), "text_progress"));
        mTextTotal = (TextView) view.findViewById(ResourceUtils.id(view.getContext(), "text_total"));
        mBigPlayImageView = (ImageView) view.findViewById(ResourceUtils.id(view.getContext(), "image_play_big"));

        mProgressbar.setMax(MAX);
        mFormatBuilder = new StringBuilder();
        mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());

        mProgressbar.setEnabled(false);
        hideMediaController();

        registerEvent();
    }

    public void registerEvent(){
        // On completion, pending hide messages and the progress task are dropped and the playing
        // flag is cleared before the listener hears of it.
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mMainHandler.removeCallbacksAndMessages(null);
                mVideoPlaying = false;
                if(mListener != null){
                    mListener.onPlayComplete();
                }
            }
        });

        registerInfoEvent();

        // Once prepared, seeking becomes possible and the total length is shown; until then play
        // keeps the spinner up.
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mPrepared = true;
                mLoadingBar.setVisibility(View.GONE);
                mProgressbar.setEnabled(true);
                mTextTotal.setText(stringForTime(mVideoView.getDuration()));
            }
        });

        mImagePlayView.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                // Reports the current state, so the listener sees true when this click should
                // pause.
                if(mListener != null){
                    mListener.onPlayButtonClick(mVideoPlaying);
                }
            }
        });

        mBigPlayImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                if(mListener != null){
                    // The large icon always reports false, so the listener treats its click as a
                    // request to start.
                    mListener.onPlayButtonClick(false);
                }
            }
        });

        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Fires on every touch event, not only taps; returning false leaves the event to
                // the VideoView.
                if(mListener != null){
                    mListener.onVideoViewClick(v);
                }
                return false;
            }
        });

        mProgressbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            @Instrumented
            public void onStopTrackingTouch(SeekBar bar) {
                VdsAgent.onStopTrackingTouch(this, bar);
                // Converts thousandths back to milliseconds: a duration of 120,000 ms and progress
                // 250 seek to 30,000. The long cast keeps duration × progress within range.
                mVideoView.seekTo((int) ((long) mVideoView.getDuration() * bar.getProgress() / MAX));
            }
        });
    }

    /**
     * Buffering start and end show and hide the spinner. Returning false leaves other info codes
     * unhandled.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void registerInfoEvent(){
        mVideoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                L.d(TAG, "onInfo() called with: mp = [" + mp + "], what = [" + what + "], extra = [" + extra + "]");
                switch (what){
                    case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                        mLoadingBar.setVisibility(View.VISIBLE);
                        break;
                    case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                        mLoadingBar.setVisibility(View.GONE);
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Clears mPrepared so the next play shows the spinner until onPrepared fires for the new
     * source.
     */
    public void open(String url){
        mPrepared = false;
        mVideoView.setVideoURI(Uri.parse(url));
    }

    /**
     * Each call posts a fresh progress task, first run one second later, and switches the button
     * to its pause image.
     */
    public void play(){
        if(mVideoView.getVisibility() != View.VISIBLE){
            mVideoView.setVisibility(View.VISIBLE);
        }

        if(mBigPlayImageView.getVisibility() == View.VISIBLE){
            mBigPlayImageView.setVisibility(View.GONE);
        }

        if(!mPrepared){
            mLoadingBar.setVisibility(View.VISIBLE);
        }

        mVideoPlaying = true;
        mVideoView.start();
        mVideoView.requestFocus();
        updatePlayState();
        updateVideoProgress();
    }

    public void seekTo(int msec){
        mVideoView.seekTo(msec);
    }

    public int getCurrentPosition() {
        return mVideoView.getCurrentPosition();
    }

    /**
     * Cancels the progress task and any pending controller hide, so the seek bar and elapsed time
     * stop updating.
     */
    public void pause(){
        mVideoPlaying = false;
        mVideoView.pause();
        updatePauseState();
        mMainHandler.removeCallbacksAndMessages(null);
    }

    public boolean isPlaying() {
        return mVideoPlaying;
    }

    /**
     * Unlike pause, leaves the play button image unchanged.
     */
    public void stop(){
        mVideoPlaying = false;
        mVideoView.stopPlayback();
        mMainHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Returns the views to their start state. Hiding the VideoView also ends a running progress
     * task at its next run, since the task reschedules only while the view is visible.
     */
    public void resumeInitState(){
        mProgressbar.setProgress(0);
        mTextProgress.setText("00:00");
        updatePauseState();
        mBigPlayImageView.setVisibility(View.VISIBLE);
        mVideoView.setVisibility(View.GONE);
    }

    /**
     * Changes views only: the player is not paused and mVideoPlaying is left as is. The button
     * shows the play image and the large icon follows showBigPlayIcon.
     */
    public void breakPlay(boolean showBigPlayIcon){
        updatePauseState();
        mVideoView.setVisibility(View.GONE);
        mBigPlayImageView.setVisibility(showBigPlayIcon?View.VISIBLE:View.GONE);
    }

    private void updatePlayState(){
        mImagePlayView.setImageResource(ResourceUtils.drawable(mRootView.getContext(), "imagebrowser_video_pause"));
    }

    private void updatePauseState(){
        mImagePlayView.setImageResource(ResourceUtils.drawable(mRootView.getContext(), "imagebrowser_video_play"));
    }

    /**
     * Progress updater that reschedules itself on mMainHandler; it stops once the VideoView is
     * hidden or the handler is cleared.
     */
    private class VideoProgressUpdateTask implements Runnable {
        @Override
        public void run() {
            if(mVideoView.getVisibility() == View.VISIBLE){
                int position = mVideoView.getCurrentPosition();
                int duration =  mVideoView.getDuration();
                L.d(TAG, "VideoProgressUpdateTask called=" + position + " / " + duration);

                // Example: position 7,500 of 30,000 ms gives progress 250. The long cast keeps
                // position × 1000 from overflowing int. A duration of 0 or less gives progress 0.
                int prog = duration > 0 ? (int) ((long) position * MAX / duration) : 0;
                mProgressbar.setProgress(prog);
                mTextProgress.setText(stringForTime(position));

                // Aligns the next run to the next whole second of playback: at position 7,300 the
                // delay is 700 ms, and at 8,000 it is a full 1000.
                mMainHandler.postDelayed(this, 1000 - position % 1000);
            }
        }
    }

    private void updateVideoProgress() {
        mMainHandler.postDelayed(new VideoProgressUpdateTask(), 1000);
    }

    /**
     * Queues a hide after five seconds. Each call adds another queued hide, and
     * hideMediaController removes them all.
     */
    public void showMediaController() {
        if (!showError) {
            mBottombar.setVisibility(View.VISIBLE);
            mMainHandler.sendEmptyMessageDelayed(HIDE_CONTROLLER, 5000);
        }
    }

    public void hideMediaController() {
        mBottombar.setVisibility(View.GONE);
        mMainHandler.removeMessages(HIDE_CONTROLLER);
    }

    public boolean mediaControllerVisiblable(){
        return mBottombar.getVisibility() == View.VISIBLE;
    }

    /**
     * Formats milliseconds as mm:ss, or h:mm:ss once an hour is reached: 65,000 gives 01:05 and
     * 3,725,000 gives 1:02:05. The formatter writes into mFormatBuilder, so the builder is emptied
     * first or text would pile up across calls.
     */
    private String stringForTime(int timeMs) {
        int totalSeconds = timeMs / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        mFormatBuilder.setLength(0);
        if (hours > 0) {
            return mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
        } else {
            return mFormatter.format("%02d:%02d", minutes, seconds).toString();
        }
    }

    /**
     * Blocks showMediaController until hideError; a bottom bar already shown is not hidden here.
     */
    public void showError(String errMsg) {
        showError = true;
        mTextError.setVisibility(View.VISIBLE);
        mTextError.setText(errMsg);
    }

    public void hideError() {
        if(showError){
            showError = false;
            mTextError.setText("");
            mTextError.setVisibility(View.GONE);
        }
    }
}
