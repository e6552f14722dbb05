package platform;

import android.os.Build;

/**
 * Checks of the running platform's API level.
 */
public final class ApiFeatures {
    private ApiFeatures() {
    }

    public static boolean isAtLeastN() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }
}
