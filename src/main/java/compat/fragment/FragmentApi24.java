/*
 * Calls Fragment.setUserVisibleHint, kept in a class marked for API 24 and reached through
 * FragmentCompat's Api24Impl.
 */
package compat.fragment;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.N)
class FragmentApi24 {
    public static void setUserVisibility(Fragment fragment, boolean visible) {
        fragment.setUserVisibleHint(visible);
    }
}
