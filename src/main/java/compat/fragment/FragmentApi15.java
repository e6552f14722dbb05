package compat.fragment;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.os.Build;

/**
 * Called by Api15Impl and its subclasses, which are chosen from API 15 upward.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
class FragmentApi15 {
    public static void setUserVisibility(Fragment fragment, boolean visible) {
        fragment.setUserVisibleHint(visible);
    }
}
