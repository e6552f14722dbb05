/*
 * Calls Fragment.setMenuVisibility, kept in a class marked for API 14 and reached through
 * FragmentCompat's Api14Impl.
 */
package compat.fragment;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
class FragmentApi14 {
    public static void setMenuVisibility(Fragment fragment, boolean visible) {
        fragment.setMenuVisibility(visible);
    }
}
