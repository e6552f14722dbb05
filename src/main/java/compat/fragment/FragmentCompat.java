/*
 * Routes fragment menu-visibility and user-visibility calls to the version-specific helper that
 * fits the running device. One Impl is picked when the class loads and is kept in IMPL, and the
 * public static methods forward to it. Each Impl subclass inherits from the level below and
 * overrides only the call that changes. BaseImpl does nothing for either call.
 */
package compat.fragment;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.os.Build;

import platform.ApiFeatures;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
public class FragmentCompat {
    interface Impl {
        void setMenuVisibility(Fragment fragment, boolean visible);

        void setUserVisibility(Fragment fragment, boolean visible);
    }

    static class BaseImpl implements Impl {
        @Override public void setMenuVisibility(Fragment fragment, boolean visible) { }
        @Override public void setUserVisibility(Fragment fragment, boolean visible) { }
    }

    static class Api14Impl extends BaseImpl {
        @Override public void setMenuVisibility(Fragment fragment, boolean visible) {
            FragmentApi14.setMenuVisibility(fragment, visible);
        }
    }

    static class Api15Impl extends Api14Impl {
        @Override public void setUserVisibility(Fragment fragment, boolean visible) {
            FragmentApi15.setUserVisibility(fragment, visible);
        }
    }

    /**
     * Adds no overrides, so on SDK 23 it behaves exactly like Api15Impl.
     */
    static class Api23Impl extends Api15Impl
    {
    }

    static class Api24Impl extends Api23Impl
    {
        @Override public void setUserVisibility(Fragment fragment, boolean visible) {
            FragmentApi24.setUserVisibility(fragment, visible);
        }
    }

    static final Impl IMPL;
    static {
        // Checks from the highest level down, so the first match wins. For example, SDK 22 gets
        // Api15Impl, which sends menu calls to FragmentApi14 and user visibility to FragmentApi15.
        // Below 14, both calls are ignored.
        if (ApiFeatures.isAtLeastN()) {
            IMPL = new Api24Impl();
        } else if (android.os.Build.VERSION.SDK_INT >= 23) {
            IMPL = new Api23Impl();
        } else if (android.os.Build.VERSION.SDK_INT >= 15) {
            IMPL = new Api15Impl();
        } else if (android.os.Build.VERSION.SDK_INT >= 14) {
            IMPL = new Api14Impl();
        } else {
            IMPL = new BaseImpl();
        }
    }

    public static void setMenuVisibility(Fragment fragment, boolean visible) {
        IMPL.setMenuVisibility(fragment, visible);
    }

    public static void setUserVisibility(Fragment fragment, boolean visible) {
        IMPL.setUserVisibility(fragment, visible);
    }
}
