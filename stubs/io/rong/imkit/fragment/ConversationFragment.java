/*
 * Stand-in for the RongCloud IM kit's conversation screen (not served): getFragment() is the one
 * open now, onFinish() closes its screen, its view is empty; portraitUri is the user's own portrait.
 */
package io.rong.imkit.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ConversationFragment extends Fragment {

    public static String portraitUri;

    private static ConversationFragment sFragment;

    public static ConversationFragment getFragment() {
        return sFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sFragment = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new View(inflater.getContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (sFragment == this) {
            sFragment = null;
        }
    }

    public void onFinish() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }
}
