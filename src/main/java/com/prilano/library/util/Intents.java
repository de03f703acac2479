package com.prilano.library.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public final class Intents {

    public enum PlayStorePlace {
        APP_PAGE
    }

    private Intents() {
    }

    /** True when some activity on the device handles the intent. */
    public static boolean isSupported(Context context, Intent intent) {
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    /**
     * A chooser over the given intents: the first is the chooser's target, the others are offered
     * beside it. Null entries are skipped; null when none is left.
     */
    public static Intent chooser(Context context, String title, Intent... intents) {
        List<Intent> targets = new ArrayList<>();
        if (intents != null) {
            for (Intent intent : intents) {
                if (intent != null) {
                    targets.add(intent);
                }
            }
        }
        if (targets.isEmpty()) {
            return null;
        }
        Intent chooser = Intent.createChooser(targets.remove(0), title);
        if (!targets.isEmpty()) {
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, targets.toArray(new Parcelable[0]));
        }
        return chooser;
    }

    /** One dial intent for each app that can dial the number. */
    public static List<Intent> phoneApps(Context context, String number) {
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
        return targeted(context, intent);
    }

    /** One intent for each app that can text the number, with the body filled in. */
    public static List<Intent> smsApps(Context context, String number, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
        intent.putExtra("sms_body", body);
        return targeted(context, intent);
    }

    /**
     * One plain-text share intent for each app whose package or activity name contains one of
     * the given names. Never null; the list can be added to.
     */
    public static List<Intent> socialApps(Context context, String subject, String text, String... packageNames) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return targeted(context, intent, packageNames);
    }

    /**
     * One e-mail intent for each mail app whose package or activity name contains one of the
     * given names; recipients and attachment may be null.
     */
    public static List<Intent> emailApps(Context context, String subject, String text, String[] recipients,
                                         Uri attachment, String... packageNames) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        if (recipients != null) {
            intent.putExtra(Intent.EXTRA_EMAIL, recipients);
        }
        if (attachment != null) {
            intent.putExtra(Intent.EXTRA_STREAM, attachment);
        }
        return targeted(context, intent, packageNames);
    }

    /**
     * The Play Store page asked for (arg is the package; empty means this app): the store app
     * when installed, else the store web page; null when nothing handles either.
     */
    public static Intent playStore(Context context, PlayStorePlace place, String arg) {
        String packageName = TextUtils.isEmpty(arg) ? context.getPackageName() : arg;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        if (isSupported(context, intent)) {
            return intent;
        }
        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
        return isSupported(context, intent) ? intent : null;
    }

    private static List<Intent> targeted(Context context, Intent intent, String... names) {
        List<Intent> intents = new ArrayList<>();
        for (ResolveInfo resolveInfo : context.getPackageManager().queryIntentActivities(intent, 0)) {
            ActivityInfo activityInfo = resolveInfo.activityInfo;
            if (names.length == 0 || matches(activityInfo, names)) {
                Intent target = new Intent(intent);
                target.setClassName(activityInfo.packageName, activityInfo.name);
                intents.add(target);
            }
        }
        return intents;
    }

    private static boolean matches(ActivityInfo activityInfo, String[] names) {
        for (String name : names) {
            if (activityInfo.packageName.contains(name) || activityInfo.name.contains(name)) {
                return true;
            }
        }
        return false;
    }
}
