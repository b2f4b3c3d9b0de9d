/*
 * Base fragment for one page of an image browser. It reads the media object, page index and page
 * count from its arguments and builds ImageLoader display options. After the subclass inflates its
 * layout, it wires the shared back, title and save controls and starts loading the image URL into
 * the subclass's ImageView. Load success or failure is reported by a local broadcast carrying the
 * URL or an error text. While started, it registers a page-selection listener with the host
 * activity when that activity implements OnFragmentInteractionListener, and saving and
 * page-selection behaviour are left to subclass hooks.
 */
package com.zalrevio.plugin.imagebrowser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.zalrevio.core.L;
import com.zalrevio.core.util.ResourceUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

@Instrumented
public abstract class BaseLoadImageFragment extends Fragment {

    /**
     * Argument keys written by getBundle and read back in onAttach; subclasses add their own keys
     * to the same bundle.
     */
    public static final String PARAM_MEDIA = "MediaObj";
    public static final String PARAM_POSITION = "position";
    public static final String PARAM_TOTAL = "total";
    private static final String TAG = "BaseLoadImageFragment";
    protected OnFragmentInteractionListener mOnFragmentInteractionListener;
    protected int mPosition;
    private int mTotal;
    protected MImageBrowser.MediaObj mMediaObj;
    private DisplayImageOptions options;
    protected Activity mActivity;

    protected ProgressBar mHeadLoading;


    private TextView tv_title;
    protected TextView mSaveImg;


    /**
     * One fixed instance, so the object passed to unregister in onStop is the same one passed to
     * register in onStart.
     */
    private final OnActivityInteractionListenerImpl mOnActivityInteractionListener = new OnActivityInteractionListenerImpl();


    /**
     * Builds the argument bundle every subclass factory starts from; position is zero-based and
     * total is the page count shown in the title.
     */
    @NonNull
    public static Bundle getBundle(MImageBrowser.MediaObj mediaObj, int position, int total) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(PARAM_MEDIA, mediaObj);
        bundle.putInt(PARAM_POSITION, position);
        bundle.putInt(PARAM_TOTAL, total);
        return bundle;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = getActivity();
        // The host activity is used as the listener only when it implements
        // OnFragmentInteractionListener; otherwise error and page-selection callbacks are skipped.
        if (mActivity instanceof OnFragmentInteractionListener) {
            mOnFragmentInteractionListener = (OnFragmentInteractionListener) mActivity;
        }
        // Arguments must have been set from getBundle before the fragment is attached, because
        // they are read here without a null check.
        Bundle args = getArguments();
        mMediaObj = args.getParcelable(PARAM_MEDIA);
        mPosition = args.getInt(PARAM_POSITION);
        mTotal = args.getInt(PARAM_TOTAL);

        // Must run after mMediaObj is read, because the options depend on whether its image URL is
        // local.
        setDisplayImageOptions();
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i(TAG, "onStart: ");
        // Registration lasts from onStart to onStop, so page-selection callbacks reach this
        // fragment only while it is started.
        if (mOnFragmentInteractionListener != null) {
            mOnFragmentInteractionListener.register(mOnActivityInteractionListener);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i(TAG, "onStop: ");
        if (mOnFragmentInteractionListener != null) {
            mOnFragmentInteractionListener.unregister(mOnActivityInteractionListener);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference after detach makes notifyError and the start/stop registration do
        // nothing until the next attach.
        if (mOnFragmentInteractionListener != null) {
            mOnFragmentInteractionListener = null;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView: " + this);

        // The subclass layout is inflated first. It must contain views with the ids btn_back,
        // tv_title, tv_save and head_loading, which are looked up below without null checks.
        View view = onCreateMainView(inflater, container, savedInstanceState);
        int btn_back_id = ResourceUtils.id(mActivity, "btn_back");
        View btn_back = view.findViewById(btn_back_id);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                if (mActivity != null) {
                    mActivity.finish();
                }
            }
        });

        int tv_title_id = ResourceUtils.id(mActivity, "tv_title");
        tv_title = (TextView) view.findViewById(tv_title_id);
        mSaveImg = (TextView) view.findViewById(
                ResourceUtils.id("tv_save"));
        mHeadLoading = (ProgressBar) view.findViewById(
                ResourceUtils.id("head_loading"));
        // The save control is made visible only when toolbar parameters are configured; otherwise
        // it keeps the visibility set in the layout.
        if (GlobalImageBrowserParams.getInstance()
                .getToolbarParams() != null) {
            mSaveImg.setVisibility(View.VISIBLE);
        }
        // Shows a one-based counter; for example, position 2 with total 5 gives "3/5".
        tv_title.setText((mPosition + 1) + "/" + mTotal);
        // 保存图片
        mSaveImg.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                onSaveImpl(mMediaObj);
            }
        });


        // getImageView and getProgressBar are called after onCreateMainView, so subclasses must
        // have assigned both views there.
        final ProgressBar spinner = getProgressBar();
        ImageLoader.getInstance().displayImage(mMediaObj.getImgUrl(), getImageView(), options, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                spinner.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                String message = null;
                switch (failReason.getType()) {
                    case IO_ERROR:
                        message = "Input/Output error";
                        break;
                    case DECODING_ERROR:
                        message = "Image can't be decoded";
                        break;
                    case NETWORK_DENIED:
                        message = "Downloads are denied";
                        break;
                    case OUT_OF_MEMORY:
                        message = "Out Of Memory error";
                        break;
                    case UNKNOWN:
                        message = "Unknown error";
                        break;
                }
                L.w(TAG,"message:" + message);
                spinner.setVisibility(View.GONE);
                if (mActivity != null) {
                    Intent intent = new Intent();
                    intent.putExtra("url", "error://"+message);
                    intent.setAction("com.zalrevio.image.browser");
                    LocalBroadcastManager.getInstance(
                            mActivity.getApplicationContext()).sendBroadcast(intent);
                }
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                spinner.setVisibility(View.GONE);
                // On success the url extra carries the loaded image URI unchanged.
                if (mActivity != null) {
                    Intent intent = new Intent();
                    intent.putExtra("url", imageUri);
                    intent.setAction("com.zalrevio.image.browser");
                    LocalBroadcastManager.getInstance(
                            mActivity.getApplicationContext()).sendBroadcast(intent);
                }
            }
        });
        return view;
    }

    private boolean isLocal;

    /**
     * Starts from a builder with disc caching on, then overrides it per source: local images are
     * cached only in memory, while network images are also cached on disc. Both kinds use the same
     * placeholder for empty URIs and failures, stretch to fill exactly, decode as RGB_565 and fade
     * in over 300 ms.
     */
    private void setDisplayImageOptions() {
        isLocal = !isNetworkImages(mMediaObj.getImgUrl());
        int placeHolder_id = ResourceUtils.drawable(mActivity, "mimagebrowser_photo");
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(placeHolder_id)
                .showImageOnFail(placeHolder_id)
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new FadeInBitmapDisplayer(300));

        if (isLocal) {
            options = builder
                    .cacheOnDisc(false)
                    .build();
        } else {
            options = builder
                    .cacheOnDisc(true)
                    .build();
        }
    }

    private boolean isNetworkImages(String url) {
        return (url.startsWith("http") || url.startsWith("ftp"));
    }


    protected abstract View onCreateMainView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    /**
     * Forwards to the host activity's onError while attached; does nothing if the activity is not
     * a listener or the fragment is detached.
     */
    public void notifyError(int code, String msg) {
        if (mOnFragmentInteractionListener != null) {
            mOnFragmentInteractionListener.onError(code, msg);

        }
    }

    /**
     * Hook run when the save control is clicked; the default does nothing.
     */
    protected void onSaveImpl(MImageBrowser.MediaObj mediaObj) {

    }

    /**
     * Hook run for each page selection the activity reports while this fragment is started; the
     * default ignores it.
     */
    protected void onPageSelectedImpl(int position) {

    }

    public interface OnFragmentInteractionListener {
        void onError(int code, String msg);

        void register(ImagePagerActivity.OnActivityInteractionListener l);

        void unregister(ImagePagerActivity.OnActivityInteractionListener l);
    }

    /**
     * Turns the activity's page-selection callback into a call on onPageSelectedImpl of the
     * enclosing fragment.
     */
    private class OnActivityInteractionListenerImpl implements
            ImagePagerActivity.OnActivityInteractionListener {


        @Override
        public void onPageSelected(int position) {
            onPageSelectedImpl(position);
        }
    }

    public abstract ImageView getImageView();

    public abstract ProgressBar getProgressBar();

    /**
     * These lifecycle and visibility overrides only report the state change to VdsAgent after the
     * normal Fragment handling.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        VdsAgent.onFragmentHiddenChanged(this,hidden);
    }

    @Override
    public void onPause() {
        super.onPause();
        VdsAgent.onFragmentPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        VdsAgent.onFragmentResume(this);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        VdsAgent.setFragmentUserVisibleHint(this,isVisibleToUser);
    }
}
