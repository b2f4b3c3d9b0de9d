/*
 * Shows a swipeable full-screen pager of images and videos and reports what the user does back to
 * the code that opened it. On creation, initData reads the media list, the start index and the
 * cache folder from the launching intent and sets up the shared ImageLoader. initView then builds
 * the pager from that list. The user's page changes go out to weakly held listeners that fragments
 * register through register and unregister. Fragment errors are sent as local broadcasts. A later
 * intent that carries a videoPath finds the matching video page and updates its header.
 */
package com.zalrevio.plugin.imagebrowser;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.animation.TranslateAnimation;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.zalrevio.core.L;
import com.zalrevio.core.util.ResourceUtils;
import com.zalrevio.core.util.StorageUtils;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ImagePagerActivity extends FragmentActivity implements BaseLoadImageFragment.OnFragmentInteractionListener {
    static String GROWINGIONAME = "com/zalrevio/plugin/imagebrowser/ImagePagerActivity";
    protected static final String TAG = "ImagePagerActivity";
    private static final String STATE_POSITION = "STATE_POSITION";

    private HackyViewPager viewPager;
    private int selectIndex = 0;
    private ImageFragmentPagerAdapter mImageFragmentPagerAdapter;
    private ArrayList<MImageBrowser.MediaObj> mediaObjList;
    /**
     * Holds listeners through weak references, so registering does not keep a fragment alive.
     * Entries whose referent has been collected stay in the set, and notifyPageSelected skips
     * them.
     */
    private Set<WeakReference<OnActivityInteractionListener>> mOnActivityInteractionListeners = new HashSet<WeakReference<OnActivityInteractionListener>>();

    private TranslateAnimation mHiddenAction;
    private TranslateAnimation mShowAction;




    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        int layoutId = ResourceUtils.layout(this, "activity_image_pager");
        setContentView(layoutId);

        initData();
        // This runs after initData, so a position saved before recreation replaces the selectIndex
        // taken from the intent.
        if (savedInstanceState != null) {
            selectIndex = savedInstanceState.getInt(STATE_POSITION);
        }
        initView();


    }

    private boolean isFromOutsideBrowser = false;

    private void initData() {
        Bundle bundle = getIntent().getExtras();
        // When this is true, the list arrives as plain strings under "picList", and each one
        // becomes an image-only MediaObj with a null video url. Otherwise it arrives as parcelled
        // MediaObj entries.
        isFromOutsideBrowser = bundle.getBoolean("isFromOutsideBrowser", false);

        if (isFromOutsideBrowser) {
            ArrayList<String> list = bundle.getStringArrayList("picList");
            mediaObjList = new ArrayList<MImageBrowser.MediaObj>();
            for (String url : list) {
                MImageBrowser.MediaObj imageObj = new MImageBrowser.MediaObj(url);
                mediaObjList.add(imageObj);
            }
        } else {
            mediaObjList = bundle.getParcelableArrayList("mediaObjList");
        }

        // An empty string means use the default images folder; initImageLoader makes that choice.
        String customCachePath = bundle.getString("customCacheDir", "");

        initImageLoader(this, ImageLoader.getInstance(), customCachePath);

        selectIndex = bundle.getInt("selectIndex", 0);
        // A negative index becomes 0. An index at or beyond the last item is wrapped. For example,
        // with 3 items, index 2 stays 2 (2 % 3) and index 5 becomes 2.
        if (selectIndex < 0) {
            selectIndex = 0;
        }else if (selectIndex + 1 >= mediaObjList.size()){
            selectIndex = selectIndex % mediaObjList.size();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        L.d(TAG, "onDestroy()");
        // Frees decoded bitmaps held in memory; the disc cache is not touched.
        ImageLoader.getInstance().clearMemoryCache();

    }

    private void initView() {
        int view_pager_id = ResourceUtils.id(this, "view_pager");
        viewPager = (HackyViewPager) findViewById(view_pager_id);

        mImageFragmentPagerAdapter = new ImageFragmentPagerAdapter(getSupportFragmentManager(), mediaObjList);

        viewPager.setAdapter(mImageFragmentPagerAdapter);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                L.i(TAG, "onPageSelected: " + position);
                // Forwards each selected position to every listener that is still alive.
                notifyPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Opens on the chosen item after the adapter is attached.
        viewPager.setCurrentItem(selectIndex);

        // Slides a view upward by its own full height over 300 ms; mShowAction reverses this,
        // moving from one height above back into place.
        mHiddenAction = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, -1.0f);
        mHiddenAction.setDuration(300);

        mShowAction = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, -1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
        mShowAction.setDuration(300);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the current page so onCreate can restore it after the activity is recreated.
        outState.putInt(STATE_POSITION, viewPager.getCurrentItem());
    }

    public void initImageLoader(Context context, ImageLoader imageLoader, String customPath) {
        String cacheDir = customPath;

        // TextUtils.isEmpty treats both null and "" as empty, so either one falls back to the
        // storage helper's images folder.
        if (TextUtils.isEmpty(cacheDir)) {
            cacheDir = StorageUtils.getAvaliableImagesDir(this.getApplicationContext());
        }

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.NORM_PRIORITY)
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .discCache(new UnlimitedDiscCache(new File(cacheDir), new CustomFileName()))
                .writeDebugLogs() // Remove for release app
                .build();
        // A loader that is already initialised does not take a new configuration, so it is
        // destroyed first so that this cache folder takes effect.
        if (imageLoader.isInited()) {
            imageLoader.destroy();
        }
        imageLoader.init(config);
    }

    private class CustomFileName implements FileNameGenerator {

        @Override
        public String generate(String imageUri) {
            String fileName = imageUri.substring(imageUri.lastIndexOf("/") + 1, imageUri.length());
            return new Md5FileNameGenerator().generate(imageUri) + "_" + fileName;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    @Instrumented
    protected void onNewIntent(Intent intent) {
        VdsAgent.onNewIntent(this, intent);
        super.onNewIntent(intent);
        String videoPath = intent.getStringExtra("videoPath");
        String downloadPath = intent.getStringExtra("downloadPath");
        L.i(TAG, "onNewIntent: " + videoPath);

        // The list size is used as a "not found" value; the loop replaces it with the first index
        // whose video url equals videoPath.
        int index = mediaObjList.size();
        for (int i = 0; i < mediaObjList.size(); i++) {
            MImageBrowser.MediaObj mediaObj = mediaObjList.get(i);
            if (videoPath.equals(mediaObj.getVideoUrl())) {
                index = i;
                break;
            }
        }

        if (index < mediaObjList.size()) {
            long fragmentId = mImageFragmentPagerAdapter.getItemId(index);
            // Finds the live fragment for that page using a tag built from the pager's view id and
            // the adapter's item id for the index.
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("android:switcher:" + viewPager.getId() + ":" + fragmentId);
            if (fragment instanceof VideoFragment) {
                VideoFragment videoFragment = (VideoFragment) fragment;
                // Only a VideoFragment page is updated, with its header progress turned off and
                // the saved download path passed in.
                videoFragment.updateHeadState(false, downloadPath);
            }
        }
    }

    @Override
    public void register(OnActivityInteractionListener l) {
        // WeakReference does not override equals, so registering the same listener twice adds two
        // entries.
        mOnActivityInteractionListeners.add(new WeakReference<OnActivityInteractionListener>(l));
    }

    @Override
    public void unregister(OnActivityInteractionListener l) {
        for (Iterator<WeakReference<OnActivityInteractionListener>> iterator = mOnActivityInteractionListeners.iterator();
             iterator.hasNext(); ) {
            // Removes only the first entry whose referent is the same object.
            if (l == iterator.next().get()) {
                iterator.remove();
                break;
            }
        }
    }

    @Override
    public void onError(int errorCode, String desc) {
        // MImageBrowser's receiver listens for this action and passes the code and message to the
        // JavaScript callback.
        sendErrorReceiver(errorCode, desc);
    }

    private void sendErrorReceiver(int code, String desc){
        Intent intent = new Intent();
        intent.putExtra("errorCode", code);
        intent.putExtra("errorMsg", desc);
        intent.setAction(MImageBrowser.ERROR_ACTION);
        //noinspection deprecation
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    public interface OnActivityInteractionListener {
        void onPageSelected(int selectedIndex);
    }

    private void notifyPageSelected(int selectedIndex) {
        for (WeakReference<OnActivityInteractionListener> l : mOnActivityInteractionListeners) {
            OnActivityInteractionListener listener = l.get();
            if (null != listener) {
                listener.onPageSelected(selectedIndex);
            }
        }
    }
}
