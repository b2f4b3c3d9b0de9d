/*
 * Plays one video page of the pager: a thumbnail over a player helper, opened on start or when its
 * page is selected and stopped on stop or when another page is selected. lastPosition is saved on
 * stop and on a network break, so reopening seeks back. While started, a connectivity receiver
 * breaks remote playback on no network or mobile data with an error message, and resumes on wifi
 * only if that break interrupted playback. Saving registers a file with the media store; a remote
 * video without a download is first requested by broadcast, and updateHeadState later supplies the
 * path.
 */
package com.zalrevio.plugin.imagebrowser;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.zalrevio.core.L;
import com.zalrevio.core.util.NetWorkUtils;
import com.zalrevio.core.util.ResourceUtils;

import java.io.File;
import java.net.URLConnection;

public class VideoFragment extends BaseLoadImageFragment implements VideoPlayerHelper.OnVideoPlayListener {
    private static final String TAG = "VideoFragment";

    /**
     * True between openVideo and the next stop or break; keeps openVideo from opening twice and
     * gates reading the position.
     */
    private boolean mOpened = false;
    /**
     * Playback position saved on stop and break; only values above 0 cause a seek after reopening.
     */
    private int lastPosition = 0;
    /**
     * True when the URL does not start with "http" (so "https" counts as remote); network changes
     * are then ignored.
     */
    private boolean mLocalPlayback;
    /**
     * Set when a network break hits a playing video; the next wifi event clears it and reopens.
     */
    private boolean autoBreak;

    private ImageView mVideoThumb;
    private ProgressBar mProgressBar;
    //video
    private VideoPlayerHelper mVideoHelper;

    public static VideoFragment create(MImageBrowser.MediaObj mediaObj, int position, int mediaCount){
        VideoFragment fragment = new VideoFragment();
        Bundle arguments = getBundle(mediaObj, position, mediaCount);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onVideoViewClick(View v) {
        toggleMediaController();
    }

    @Override
    public void onPlayButtonClick(boolean isVideoPlaying) {
        // Starting hides the thumbnail and any error message first, so the player surface is
        // visible.
        if (isVideoPlaying) {
            mVideoHelper.pause();
        } else {
            if (mVideoThumb.getVisibility() == View.VISIBLE) {
                mVideoThumb.setVisibility(View.GONE);
            }
            mVideoHelper.hideError();
            mVideoHelper.play();
        }
    }

    /**
     * After completion the helper returns to its initial state and the thumbnail shows again, but
     * mOpened stays true, so openVideo does not reopen until a stop or break clears it.
     */
    @Override
    public void onPlayComplete() {
        if (mVideoHelper != null) {
            mVideoHelper.resumeInitState();
        }
        mVideoThumb.setVisibility(View.VISIBLE);
    }

    @Override
    protected View onCreateMainView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceUtils.layout("item_pager_video"), null);
        mVideoThumb = (ImageView) view.findViewById(ResourceUtils.id(getContext(), "videoThumb"));
        mProgressBar = (ProgressBar) view.findViewById(ResourceUtils.id(getActivity(), "loading"));

        mVideoHelper = new VideoPlayerHelper(view, this);
        mVideoThumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                L.i(TAG,"onClick() called with: v = [" + v + "]");
                toggleMediaController();
            }
        });
        mVideoThumb.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press so no other handler runs for it.
                return true;
            }
        });
        mLocalPlayback = !mMediaObj.getVideoUrl().startsWith("http");
        return view;
    }

    public void openVideo() {
        if (!mOpened) {
            L.i(TAG,"openVideo() called lastPosition:" + lastPosition);
            // The seek comes after open, because the position only applies to an opened source.
            mVideoHelper.open(mMediaObj.getVideoUrl());
            mOpened = true;
            if (lastPosition > 0)
                mVideoHelper.seekTo(lastPosition);
        }
    }

    private void toggleMediaController() {
        if (mVideoHelper.mediaControllerVisiblable()) {
            mVideoHelper.hideMediaController();
        } else {
            mVideoHelper.showMediaController();
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        L.i(TAG,"onStart: " + mMediaObj.isShowHeadProgress());
        // A download still running from an earlier save shows the head progress again in place of
        // the save button.
        if (mMediaObj.isShowHeadProgress()) {
            mHeadLoading.setVisibility(View.VISIBLE);
            mSaveImg.setVisibility(View.GONE);
        }

        openVideo();
        // Registered on each start and unregistered on each stop, so network changes are handled
        // only while the page is visible.
        if (mActivity != null)
            mActivity.registerReceiver(mNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onStop() {
        super.onStop();
        L.i(TAG,"onStop() called");
        // The position is read only while opened and before stopVideo resets the helper, which
        // would lose it.
        if (mOpened)
            lastPosition = mVideoHelper.getCurrentPosition();
        L.i(TAG,"onPause() called lastPosition:" + lastPosition);
        stopVideo();
        if (mActivity != null)
            mActivity.unregisterReceiver(mNetworkReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy: ");
    }

    /**
     * No-op unless opened; clearing mOpened lets the next openVideo reopen and seek to
     * lastPosition.
     */
    public void stopVideo() {
        if (mOpened) {
            if (mVideoHelper != null) {
                mOpened = false;
                mVideoHelper.stop();
                mVideoHelper.resumeInitState();
            }
            mVideoThumb.setVisibility(View.VISIBLE);
        }
    }

    private final BroadcastReceiver mNetworkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            L.i(TAG,"mNetworkReceiver onReceive, LocalPlayback="+mLocalPlayback);
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                // Checks run in order: local playback ignores the change, then no network, then
                // mobile data, and anything else counts as wifi.
                if (mLocalPlayback) {
                    // do nothing
                } else if (NetWorkUtils.noNetwork(context)) {
                    onNoNetwork();
                } else if (NetWorkUtils.isMobile(context)) {
                    onNetworkMobile();
                } else {// wifi
                    onNetworkWifi();
                }
            }
        }
    };

    /**
     * 更新头部轮函状态
     */
    public void updateHeadState(boolean showHeadProgress, String localPath) {
        // Records the download path so the next save registers that file instead of requesting the
        // download again.
        mMediaObj.setShowHeadProgress(showHeadProgress);
        mMediaObj.setDownloadPath(localPath);
        if (!showHeadProgress) {
            mHeadLoading.setVisibility(View.GONE);
            mSaveImg.setVisibility(View.VISIBLE);
        } else {
            mHeadLoading.setVisibility(View.VISIBLE);
            mSaveImg.setVisibility(View.GONE);
        }
    }

    /**
     * @param showControl 是否显示大的播放按钮
     */
    private void breakVideo(boolean showControl) {
        // Unlike stopVideo, this keeps the thumbnail hidden and lets breakPlay show the error
        // state over the player.
        if (mVideoHelper != null) {
            lastPosition = mVideoHelper.getCurrentPosition();
            mOpened = false;
            mVideoHelper.stop();
            mVideoHelper.breakPlay(showControl);
            if (mVideoThumb.getVisibility() == View.VISIBLE) {
                mVideoThumb.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onPageSelectedImpl(int selectedIndex) {
        // Only the page whose position equals the selected index plays; every other page stops and
        // shows its thumbnail.
        if (mPosition != selectedIndex) {
            stopVideo();
        } else {
            openVideo();
        }
    }

    @Override
    public ImageView getImageView() {
        return mVideoThumb;
    }

    @Override
    public ProgressBar getProgressBar() {
        return mProgressBar;
    }

    private void onNetworkWifi() {
        mVideoHelper.hideError();
        // Only an automatic break reopens on wifi; a video that was paused when the break happened
        // stays stopped.
        if (autoBreak) {
            autoBreak = false;
            mVideoThumb.setVisibility(View.GONE);
            openVideo();
        }
    }

    private void onNoNetwork() {
        // autoBreak is only ever set here and never cleared, so an earlier flag survives a break
        // of a paused video.
        if (mVideoHelper.isPlaying()) {
            autoBreak = true;
        }
        breakVideo(false);
        mVideoHelper.showError("网络未连接, 请检查网络设置");
    }

    private void onNetworkMobile() {
        if (mVideoHelper.isPlaying()) {
            autoBreak = true;
        }
        // A mobile-data break shows the big play button so the user can continue on data; a
        // no-network break does not.
        breakVideo(true);
        mVideoHelper.showError("您正在使用非wifi网络，播放将产生流量费用");
    }

    @Override
    protected void onSaveImpl(MImageBrowser.MediaObj mediaObj) {
        if (mLocalPlayback) {
            updateSystemVideo(mediaObj.getVideoUrl());
        } else {
            // A remote video with no local copy shows the head progress. It then broadcasts
            // "com.zalrevio.image.save.before" with the URL, and the path arrives later through
            // updateHeadState.
            if(TextUtils.isEmpty(mMediaObj.getDownloadPath())){
                mMediaObj.setShowHeadProgress(true);
                mHeadLoading.setVisibility(View.VISIBLE);
                mSaveImg.setVisibility(View.GONE);

                Intent intent = new Intent();
                intent.setAction("com.zalrevio.image.save.before");
                intent.putExtra("videoPath", mMediaObj.getVideoUrl());
                LocalBroadcastManager.getInstance(mActivity.getApplicationContext()).sendBroadcast(intent);

            } else {
                updateSystemVideo(mediaObj.getDownloadPath());
            }
        }
    }

    private void updateSystemVideo(String downloadPath) {
        try {
            File file = new File(downloadPath);
            ContentValues values = new ContentValues();
            values.put(MediaStore.Video.Media.DATA, file.getAbsolutePath());
            values.put(MediaStore.Video.Media.DISPLAY_NAME, file.getName());
            values.put(MediaStore.Video.Media.TITLE, file.getName());
            // The media store expects seconds for these two dates but milliseconds for DATE_TAKEN,
            // so a lastModified of 5000 stores 5, 5 and 5000.
            values.put(MediaStore.Video.Media.DATE_ADDED, file.lastModified() / 1000);
            values.put(MediaStore.Video.Media.DATE_MODIFIED, file.lastModified() / 1000);
            values.put(MediaStore.Video.Media.DATE_TAKEN, file.lastModified());
            values.put(MediaStore.Video.Media.SIZE, file.length());
            // The MIME type follows the file name; video/3gp when the name gives none.
            String mimeType = URLConnection.guessContentTypeFromName(file.getName());
            values.put(MediaStore.Video.Media.MIME_TYPE, mimeType != null ? mimeType : "video/3gp");
            // The insert rows the file under the external video collection using the values above.
            getContext().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            // The scanner broadcast makes the gallery index the file. On any exception no toast or
            // save broadcast is sent; the error is reported instead.
            getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + downloadPath)));

            // The save broadcast carries no extras, so receivers learn that a save finished but
            // not which file.
            LocalBroadcastManager.getInstance(mActivity.getApplicationContext()).sendBroadcast(new Intent("com.zalrevio.image.save"));
            Toast.makeText(mActivity, "已保存到系统相册", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
            // The error goes out through notifyError with code -1 and the exception message.
            notifyError(-1, "save fail :" + e.getMessage());
        }
    }
}
