/*
 * Stand-in for the RongCloud IM kit's conversation screen (not served): getFragment() is the one
 * open now, onFinish() closes its screen; portraitUri is the user's own portrait.
 */
package io.rong.imkit.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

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
