/*
 * Application subclass that holds the process-wide context in a static field and offers static
 * helpers used across the app: server feature checks that show their own refusal dialog, dp, inch
 * and screen-share to pixel conversions, a network check, and a family of alert dialogs that all
 * end in showDialog or showDialogWithCancel. onCreate must run before any helper that takes no
 * Context, because those read appContext. The shared image loader is configured once in onCreate,
 * and its caches are cleared at start, on a company change and under memory pressure.
 */
package net.pelvera.geniosomobile;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Html;
import android.util.DisplayMetrics;
import android.widget.TextView;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import app.util.AuthConnectionFactory;
import app.util.StringUtils;

import app.server.ServerSession;

import exceptions.ServerMessageException;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class PelveraMobile extends Application {

    public static final int[] PALETTE = {-1080721, -12345124, -796311, -6101895, -3609857, -285848, -5600047, -1842205,
            -9380370, -12456288, -1784687, -2380576, -2333874, -13990722, -1131206, -8008103, -7353100, -1407935,
            -7245384, -5460820, -11158053, -13641823, -3757442, -3308602};

    /**
     * @param c the context (an Activity, for example)
     * @param version the required version of the app to handle the request
     * @return true if service is available, false otherwise
     */
    public static boolean isServiceAvailable(Context c, String version) {
        // The check and the message go together: on an unsupported version the user already sees a
        // dialog filled with the version the feature needs and the server's engine version, so a
        // caller only has to stop when this returns false.
        if (ServerSession.getInstance().isVersionSupported(version)) {
            return true;
        } else {
            PelveraMobile.showErrorDialog(c, "Funzione non disponibile",
                    "" + String.format(c.getResources().getString(R.string.unavailable_service_message),
                            ServerSession.getInstance().getVersionFor(version),
                            ServerSession.getInstance().getEngineVersion()));
            return false;
        }
    }

    /**
     * @param c the context (an Activity, for example)
     * @param action the action to check
     * @return true if the action is allowed, false otherwise
     */
    public static boolean isAllowedInDemo(Context c, String action) {
        // Same pattern as the version check: a refused demo action shows the demo message here,
        // and the caller just stops on false.
        if (ServerSession.getInstance().isAvailableInDemo(action)) {
            return true;
        } else {
            PelveraMobile.showErrorDialog(c, "Funzione non disponibile",
                    "" + c.getResources()
                            .getString(R.string.unavailable_service_in_demo_message));
            return false;
        }
    }

    /**
     * Converts the specified dp value in pixels, considering the current application context.
     * @param dp the value in dp to be converted
     * @return the input value converted in pixel depending on the device screen density
     */
    public static float dpToPx(float dp) {
        return dpToPx(dp, appContext);
    }

    public static float dpToPx(float dp, Context context) {
        Resources r = context.getResources();
        // densityDpi divided by 160 gives the scale factor; for example 10 dp on a 480 dpi screen
        // is 10 * 3 = 30 px.
        float px = dp * (r.getDisplayMetrics().densityDpi / 160f);
        return px;
    }

    public static float inchesToPx(float inches) {
        return inchesToPx(inches, appContext);
    }

    public static float inchesToPx(float inches, Context context) {
        // One inch is taken as 160 dp, so the result is inches * densityDpi; for example 0.5 inch
        // at 320 dpi is 80 dp, which is 160 px.
        return dpToPx(inches * 160, context);
    }

    /**
     * @param fraction the share of the screen's shorter side
     * @return that share of the shorter side, in pixels
     */
    public static float screenFraction(float fraction) {
        DisplayMetrics metrics = appContext.getResources().getDisplayMetrics();
        // Uses the shorter side so the result does not change with orientation; for example 0.25
        // on a 1080 x 1920 screen gives 270 px.
        return fraction * Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    public static String getAppName() {
        return appContext.getResources().getString(R.string.app_name);
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Called when the session's company changes, possibly from a background thread: the open
     * screens rebuild their menus and the cached images of the old company are dropped.
     */
    public static void onCompanyChanged() {
        // The broadcast goes out before the caches are cleared, so receivers start rebuilding at
        // once while the images of the previous company are being dropped.
        appContext.sendBroadcast(new Intent(ACTION_AZIENDA_CHANGED));
        initImageLoader();
    }

    public static void initImageLoader() {
        // Only empties both caches of the shared loader and sets no configuration;
        // ImageLoader.init must already have run, which onCreate ensures by calling it first.
        ImageLoader.getInstance().clearDiskCache();
        ImageLoader.getInstance().clearMemoryCache();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when no network is active, which yields false here; a
        // network still connecting counts as available.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    public static void showExceptionDialog(Context context, String title, String intro, Exception exception) {
        // Builds an HTML message; for example intro "Errore" with an IOException whose message is
        // "x" gives "Errore<br/><br/>[IOException]<br/>x". With an empty intro the leading breaks
        // are left out, and a blank exception message leaves only the class name.
        StringBuilder sb = new StringBuilder();
        sb.append(intro);
        if (exception != null) {
            if (sb.length() > 0) sb.append("<br/><br/>");
            sb.append("[").append(exception.getClass().getSimpleName()).append("]");
            if (!StringUtils.isBlank(exception.getLocalizedMessage())) {
                if (sb.length() > 0) sb.append("<br/>");
                sb.append(exception.getLocalizedMessage());
            }
        }
        showErrorDialog(context, title, sb.toString());
    }

    public static void showError(Context context, Exception exception) {
        // ConnectException is a subclass of SocketException, so it must be tested first or it
        // would never reach showConnectionError.
        if (exception instanceof ConnectException) {
            showConnectionError(context, (ConnectException) exception);
        } else if (exception instanceof SocketException) {
            showSocketError(context, (SocketException) exception);
        } else if (exception instanceof SocketTimeoutException) {
            showTimeoutError(context, (SocketTimeoutException) exception);
        } else if (exception instanceof ServerMessageException) {
            showServerMessageError(context, (ServerMessageException) exception);
        } else {
            // The empty-string prefix turns a null message into the text "null" instead of an
            // empty body.
            showErrorDialog(context, "Errore", "" + exception.getLocalizedMessage());
        }
    }

    public static void showConnectionError(Context context, ConnectException exception) {
        // Connection and socket failures show the same resource text; the exception's own details
        // are not displayed.
        showErrorDialog(context, "Errore connessione", "" +
                context.getResources().getString(R.string.connection_exception_message));
    }

    public static void showSocketError(Context context, SocketException exception) {
        showErrorDialog(context, "Errore connessione", "" +
                context.getResources().getString(R.string.connection_exception_message));
    }

    public static void showTimeoutError(Context context, SocketTimeoutException exception) {
        StringBuilder sb = new StringBuilder();
        sb.append("Il server non ha risposto nel tempo consentito.");

        showErrorDialog(context, "Errore timeout", sb.toString());
    }

    public static void showServerMessageError(Context context, ServerMessageException exception) {
        // The server's message is shown as-is and, like every error dialog, parsed as HTML.
        showErrorDialog(context, "Accesso negato", "" + exception.getLocalizedMessage());
    }

    public static void showAlert(Context context, String title, String message) {
        showErrorDialog(context, title, message);
    }

    public static void showErrorDialog(Context context, String title, String message) {
        // isPlainText is false, so the message goes through Html.fromHtml: the "<br/>" tags from
        // showExceptionDialog render as line breaks, and any literal angle brackets in a message
        // may be read as markup.
        showDialog(context, title, message, context.getResources()
                .getDrawable(android.R.drawable.ic_dialog_alert), false, null);
    }

    public static void showErrorDialogWithListener(Context context, String title, String message, DialogInterface.OnClickListener listener) {
        showDialogWithCancel(context, title, message, context.getResources()
                .getDrawable(android.R.drawable.ic_dialog_alert), false, listener);
    }

    public static void showInfoDialog(Context context, String title, String message) {
        showDialog(context, title, message, context.getResources()
                .getDrawable(android.R.drawable.ic_dialog_info), false, null);
    }

    public static void showDialog(Context context, String title, String message, Drawable icon, boolean isPlainText, DialogInterface.OnClickListener listener) {
        TextView tv = new TextView(context);
        // The text sits in a padded TextView set as the dialog's view rather than in setMessage,
        // which lets it carry HTML formatting.
        tv.setText(!isPlainText ? Html.fromHtml(message) : message);
        tv.setPadding(20, 20, 20, 20);

        // A null listener is replaced by a no-op, so the OK button only closes the dialog.
        if (listener == null) {
            listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Do nothing
                }
            };
        }

        new AlertDialog
                .Builder(context)
                .setTitle(title)
                .setView(tv)
                .setPositiveButton(android.R.string.ok, listener)
                .setIcon(icon)
                .show();
    }

    public static void showDialogWithCancel(Context context, String title, String message, Drawable icon, boolean isPlainText, DialogInterface.OnClickListener listener) {
        TextView tv = new TextView(context);
        tv.setText(!isPlainText ? Html.fromHtml(message) : message);
        tv.setPadding(20, 20, 20, 20);

        if (listener == null) {
            listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Do nothing
                }
            };
        }

        new AlertDialog
                .Builder(context)
                .setTitle(title)
                .setView(tv)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setIcon(icon)
                .show();
    }

    /**
     * Null until onCreate runs; the helpers without a Context parameter (dpToPx, screenFraction,
     * getAppName, onCompanyChanged and others) read it.
     */
    private static Context appContext;

    /**
     * Action strings for broadcasts between screens; ACTION_AZIENDA_CHANGED is the one sent by
     * onCompanyChanged.
     */
    public static String ACTION_LOGOUT = "net.pelvera.geniosomobile.ACTION_LOGOUT";
    public static String ACTION_CART_UPDATED = "net.pelvera.geniosomobile.CART_UPDATED";
    public static String ACTION_CART_INVALIDATED = "net.pelvera.geniosomobile.CART_INVALIDATED";
    public static String ACTION_AZIENDA_CHANGED = "net.pelvera.geniosomobile.AZIENDA_CHANGED";
    public static String ACTION_INVENTORY_UPDATED = "net.pelvera.geniosomobile.INVENTORY_UPDATED";
    public static String ACTION_INVENTORY_INVALIDATED = "net.pelvera.geniosomobile.INVENTORY_INVALIDATED";
    public static String ACTION_CLOSE = "net.pelvera.geniosomobile.CLOSE";
    public static String ACTION_FINISH = "net.pelvera.geniosomobile.FINISH";
    public static String ACTION_RETRY_CONNECTION = "net.pelvera.geniosomobile.RETRY_CONNECTION";
    public static String BACKGROUND_SERVICE_ENABLED = "net.pelvera.geniosomobile.BACKGROUND_SERVICE_ENABLED";

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before anything else in startup so the static helpers work as soon as the loader or
        // any screen calls them.
        appContext = getApplicationContext();

        // Every image download goes through AuthConnectionFactory, so image requests are made by
        // that class rather than by the loader's default downloader.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .imageDownloader(new AuthConnectionFactory(this, 5000, 5000))
                .build();
        ImageLoader.getInstance().init(config);

        // Clearing right after init means no image cached by an earlier run, possibly for another
        // company, is shown after a restart.
        initImageLoader();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        // Only the memory cache is dropped; the disk cache stays so images can be reloaded without
        // the network.
        ImageLoader.getInstance().clearMemoryCache();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        // The memory cache is cleared at every trim level, not only the severe ones.
        ImageLoader.getInstance().clearMemoryCache();
    }
}
