/*
 * Static device and window helpers: unit conversion, screen measurements and classification, a
 * persisted per-installation id, soft-keyboard control, full-screen switching and
 * notification-channel setup. Each method reads what it needs from the Context or Activity it is
 * given, and the only kept state is the id in a private preferences file. toFullScreen and
 * toRegularScreen pair up, and both change the action bar through showActionBar, which prefers the
 * AppCompat bar.
 */
package com.prilano.library.util;

import android.app.ActionBar;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;

import java.util.UUID;

public final class Devices {

    /**
     * Name of the private preferences file that holds the installation id under KEY_USER_ID.
     */
    private static final String PREFERENCES = "com.prilano.library.util.Devices";
    private static final String KEY_USER_ID = "userId";

    private Devices() {
    }

    /** Density-independent pixels to pixels on this device's screen, rounded. */
    public static int dipsToPixels(int dips) {
        // Uses the system resources' density rather than a Context; for example, 10 dips at
        // density 2.625 gives 26.25, which rounds to 26.
        return Math.round(dips * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Reads the default display twice: metrics is the area the app gets, and realMetrics is the
     * full screen. The reported sizes come from the real metrics.
     */
    public static ScreenDetails screenDetails(Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = new DisplayMetrics();
        DisplayMetrics realMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager != null ? windowManager.getDefaultDisplay() : null;
        if (display != null) {
            display.getMetrics(metrics);
            display.getRealMetrics(realMetrics);
        } else {
            // Without a display both readings are the app's resource metrics, so the comparison
            // below finds no difference and isNavigationBarInScreen is false.
            metrics.setTo(resources.getDisplayMetrics());
            realMetrics.setTo(metrics);
        }

        ScreenDetails details = new ScreenDetails();
        details.widthPixels = realMetrics.widthPixels;
        details.heightPixels = realMetrics.heightPixels;
        details.statusBarHeightPixels = androidDimen(resources, "status_bar_height");
        // Example: a real height of 2340 px against an app height of 2214 px sets
        // isNavigationBarInScreen to true.
        details.navigationBarHeightPixels = androidDimen(resources, "navigation_bar_height");
        // The navigation bar takes part of the screen when the app's area is smaller than the screen.
        details.isNavigationBarInScreen = realMetrics.heightPixels > metrics.heightPixels
                || realMetrics.widthPixels > metrics.widthPixels;
        return details;
    }

    private static int androidDimen(Resources resources, String name) {
        // getIdentifier returns 0 for a missing resource, and the check turns that into a height
        // of 0.
        int id = resources.getIdentifier(name, "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    public static boolean isPortrait(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /** Tablets are screens whose smallest width is 600dp or more. */
    public static boolean isTabletScreen(Context context) {
        // Smallest width does not change with rotation: 411dp gives false and 800dp gives true.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean hasTelephonySupport(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /** One of Configuration.SCREENLAYOUT_SIZE_SMALL, _NORMAL, _LARGE, _XLARGE or _UNDEFINED. */
    public static int getScreenSizeType(Context context) {
        // The mask keeps only the size bits of screenLayout and drops the other fields packed into
        // the same int.
        return context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    /** An id made once for this installation and kept in the app's preferences. */
    public static String getUserId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // A null read means no id is stored yet; the first call saves a random UUID with apply,
        // and later calls read it back.
        String userId = preferences.getString(KEY_USER_ID, null);
        if (userId == null) {
            userId = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_USER_ID, userId).apply();
        }
        return userId;
    }

    public static String getAppName(Context context) {
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }

    public static void showKeyboard(Context context, View view) {
        // Focus is requested first because the input method shows the keyboard for the focused
        // view.
        view.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /** Hides the soft keyboard shown for the view; clearFocus also takes the focus from it. */
    public static void hideKeyboard(Context context, View view, boolean clearFocus) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        if (clearFocus) {
            view.clearFocus();
        }
    }

    /**
     * Full screen: hides the action bar, the status bar and the navigation bar as asked; immersive
     * keeps them hidden until the user swipes them in.
     */
    public static void toFullScreen(Activity activity, boolean hideActionBar, boolean hideStatusBar,
                                    boolean hideNavigationBar, boolean immersive) {
        Window window = activity.getWindow();
        // LAYOUT_STABLE is always set so the content layout does not jump as bars hide and show.
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        if (hideStatusBar) {
            // The LAYOUT_ variants let content draw into the space the hidden bar leaves, and
            // FLAG_FULLSCREEN hides the status bar at the window level as well.
            flags |= View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        if (hideNavigationBar) {
            flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        }
        if (immersive) {
            flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        // This replaces any visibility flags the decor view had, so each call sets the whole
        // state.
        window.getDecorView().setSystemUiVisibility(flags);
        if (hideActionBar) {
            showActionBar(activity, false);
        }
    }

    /** Undoes toFullScreen; showActionBar shows the action bar again. */
    public static void toRegularScreen(Activity activity, boolean showActionBar) {
        Window window = activity.getWindow();
        // Clearing the window flag and setting SYSTEM_UI_FLAG_VISIBLE, which is 0, drops every
        // flag that toFullScreen set, LAYOUT_STABLE included.
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        if (showActionBar) {
            showActionBar(activity, true);
        }
    }

    private static void showActionBar(Activity activity, boolean show) {
        // The AppCompat bar is handled first and the method returns, so the platform bar is
        // touched only when there is no support action bar.
        if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null) {
            if (show) {
                ((AppCompatActivity) activity).getSupportActionBar().show();
            } else {
                ((AppCompatActivity) activity).getSupportActionBar().hide();
            }
            return;
        }
        // getActionBar may be null, for example under a theme without an action bar, and then
        // nothing changes.
        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
            if (show) {
                actionBar.show();
            } else {
                actionBar.hide();
            }
        }
    }

    /** The notification manager, with the channel made on Android O and later. */
    public static NotificationManager getNotificationManager(Context context, NotificationChannelCompat channel) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O. Below it, or with a null channel or manager, the
        // manager is returned without a channel being made, and it may be null.
        if (notificationManager != null && channel != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(channel.id, channel.name, channel.importance));
        }
        return notificationManager;
    }

    /**
     * Filled by screenDetails: whole-screen pixel sizes, bar heights that are 0 when the resource
     * is missing, and whether the navigation bar takes screen space.
     */
    public static class ScreenDetails {
        public int heightPixels;
        public int widthPixels;
        public int statusBarHeightPixels;
        public int navigationBarHeightPixels;
        public boolean isNavigationBarInScreen;
    }

    /** A notification channel's id, name and importance, usable below Android O. */
    public static final class NotificationChannelCompat {
        /**
         * On Android O and later, importance goes unchanged into NotificationChannel, so it should
         * be one of NotificationManager's IMPORTANCE_ values.
         */
        public final String id;
        public final CharSequence name;
        public final int importance;

        public NotificationChannelCompat(String id, CharSequence name, int importance) {
            this.id = id;
            this.name = name;
            this.importance = importance;
        }
    }
}
