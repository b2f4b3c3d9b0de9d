/*
 * Pager adapter that creates one fragment per media object: a VideoFragment when the object has a
 * video URL, otherwise an ImageFragment, or a ToolbarImageFragment when global toolbar parameters
 * are set. Each fragment receives its index and the list size for its page counter.
 */
package com.zalrevio.plugin.imagebrowser;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.zalrevio.core.L;

import java.util.ArrayList;
import java.util.List;

public class ImageFragmentPagerAdapter extends FragmentPagerAdapter {

    private static final String TAG = "ImagePagerAdapter";
    /**
     * Filled from a copy in the constructor, so later changes to the caller's list do not change
     * the page count.
     */
    private List<MImageBrowser.MediaObj> mMediaObjs = new ArrayList<>();

    public ImageFragmentPagerAdapter(FragmentManager fm, List<MImageBrowser.MediaObj> mediaObjs) {
        super(fm);
        mMediaObjs.addAll(mediaObjs);
    }

    @Override
    public Fragment getItem(int position) {
        MImageBrowser.MediaObj mediaObj = mMediaObjs.get(position);
        L.i(TAG, "getItem: mediaObj.head=" + mediaObj.isShowHeadProgress());
        BaseLoadImageFragment baseLoadImageFragment;
        // A video URL takes precedence; the toolbar setting only decides between the two image
        // fragment types.
        if (!TextUtils.isEmpty(mediaObj.getVideoUrl())) {
            baseLoadImageFragment = VideoFragment.create(mediaObj, position, mMediaObjs.size());
        } else if(GlobalImageBrowserParams.getInstance()
                .getToolbarParams() == null){
            baseLoadImageFragment = ImageFragment.create(mediaObj, position, mMediaObjs.size());
        }else{
            L.i(TAG, "getItem() called with: ToolbarImageFragment = [" + position + "]");
            baseLoadImageFragment = ToolbarImageFragment.create(mediaObj, position, mMediaObjs.size());
        }
        return baseLoadImageFragment;
    }

    @Override
    public int getCount() {
        return mMediaObjs.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        L.i(TAG, "destroyItem: ");
        super.destroyItem(container, position, object);
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting every page as no longer present makes the pager destroy and re-instantiate
        // each current page on notifyDataSetChanged instead of keeping it.
        return POSITION_NONE;
    }
}
