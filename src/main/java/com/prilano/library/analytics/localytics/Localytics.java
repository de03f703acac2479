/*
 * Wraps the Localytics SDK behind static calls. init turns on auto-integration and the logging
 * flag, then registers a messaging listener that lets push and places campaigns through and
 * refuses in-app campaigns. It then optionally registers with Google Cloud Messaging and finally
 * triggers each queued in-app campaign. The other methods each forward one call to the SDK and
 * only log any exception. InitParams is a chained builder whose fields init reads directly.
 */
package com.prilano.library.analytics.localytics;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.localytics.androidx.Customer;
import com.localytics.androidx.InAppCampaign;
import com.localytics.androidx.InAppConfiguration;
import com.localytics.androidx.MessagingListenerV2;
import com.localytics.androidx.PlacesCampaign;
import com.localytics.androidx.PushCampaign;
import com.prilano.library.util.Logs;

import java.util.HashMap;
import java.util.Map;

public class Localytics {
    public static void init(InitParams params) {
        // Passes the application context rather than the caller's context, so the SDK is bound to
        // the app and not to an activity or service.
        com.localytics.androidx.Localytics.autoIntegrate((Application) params.context.getApplicationContext());
        com.localytics.androidx.Localytics.setLoggingEnabled(params.isLoggingEnabled);
        com.localytics.androidx.Localytics.setMessagingListener(new MessagingListenerV2() {
            @Override
            public boolean localyticsShouldShowPushNotification(PushCampaign campaign) {
                // Returning true lets every push campaign be shown.
                return true;
            }


            @Override
            public NotificationCompat.Builder localyticsWillShowPushNotification( NotificationCompat.Builder builder, PushCampaign campaign) {
                // The settings builder is built afresh for each push, only to read its small icon
                // and title. With no settings, the SDK's builder is returned unchanged.
                Notification notification = params.notificationSettings != null ? params.notificationSettings.build() : null;

                if (notification != null) {
                    // An icon id of 0 means none was set, so the SDK's own icon is kept.
                    if (notification.icon > 0) {
                        builder.setSmallIcon(notification.icon);
                    }
                    // The title comes from the built notification's extras. An empty or missing
                    // title leaves the SDK's title in place.
                    String titleText = notification.extras != null ? notification.extras.getString(Notification.EXTRA_TITLE, "") : "";
                    if (!TextUtils.isEmpty(titleText)) {
                        builder.setContentTitle(titleText);
                    }
                }
                return builder;
            }


            @Override
            public boolean localyticsShouldShowPlacesPushNotification(PlacesCampaign campaign) {
                return true;
            }


            @Override
            public NotificationCompat.Builder localyticsWillShowPlacesPushNotification( NotificationCompat.Builder builder, PlacesCampaign campaign) {
                // Places pushes are shown with the SDK's builder as is; notificationSettings is
                // not applied here.
                return builder;
            }


            @Override
            public boolean localyticsShouldShowInAppMessage(InAppCampaign campaign) {
                // Returning false refuses every in-app campaign.
                return false;
            }


            @Override
            public void localyticsWillDismissInAppMessage() {

            }


            @Override
            public void localyticsDidDismissInAppMessage() {

            }


            @Override
            public void localyticsDidDisplayInAppMessage() {

            }


            @Override
            public boolean localyticsShouldDelaySessionStartInAppMessages() {
                return false;
            }


            @Override
            public InAppConfiguration localyticsWillDisplayInAppMessage( InAppCampaign campaign, InAppConfiguration config) {
                return null;
            }
        });

        // Registration is skipped for a null or empty id, which is the default.
        // GoogleCloudMessaging.register blocks until it completes, so init then waits on it.
        if (!TextUtils.isEmpty(params.gcmAppId)) {
            try {
                String regId = GoogleCloudMessaging.getInstance(params.context).register(params.gcmAppId);
                com.localytics.androidx.Localytics.setPushRegistrationId(regId);
            } catch (Exception e) {
                Logs.printStackTrace(e);
            }
        }

        // Each queued campaign with a non-empty name is triggered with its attribute map, in
        // HashMap's unspecified order.
        for (Map.Entry<String, Map<String, String>> em : params.inAppMessages.entrySet()) {
            if (!TextUtils.isEmpty(em.getKey())) {
                com.localytics.androidx.Localytics.triggerInAppMessage(em.getKey(), em.getValue());
            }
        }
    }

    /**
     * This and the wrappers below catch any Exception from the SDK and only log it, so analytics
     * errors don't reach the caller.
     */
    public static void screen(String scrName) {
        try {
            com.localytics.androidx.Localytics.tagScreen(scrName);
        } catch (Exception e) {
            Logs.printStackTrace(e);
        }
    }

    public static void login(Customer customer, Map<String, String> params) {
        try {
            // Passes "Android" as the login method string.
            com.localytics.androidx.Localytics.tagCustomerLoggedIn(customer, "Android", params);
        } catch (Exception e) {
            Logs.printStackTrace(e);
        }
    }

    public static void logout(Map<String, String> params) {
        try {
            com.localytics.androidx.Localytics.tagCustomerLoggedOut(params);
        } catch (Exception e) {
            Logs.printStackTrace(e);
        }
    }

    public static void shareContent(String channel, String caption, String url) {
        try {
            com.localytics.androidx.Localytics.tagShared(channel, caption, url, "Android", null);
        } catch (Exception e) {
            Logs.printStackTrace(e);
        }
    }

    public static void event(String name, Map<String, String> params) {
        try {
            com.localytics.androidx.Localytics.tagEvent(name, params);
        } catch (Exception e) {
            Logs.printStackTrace(e);
        }
    }

    public static void customDimension(int dimNumber, String value) {
        try {
            com.localytics.androidx.Localytics.setCustomDimension(dimNumber, value);
        } catch (Exception e) {
            Logs.printStackTrace(e);
        }
    }

    public static void setUserProfileAttribute(String name, String value) {
        try {
            // Stores the attribute with application scope.
            com.localytics.androidx.Localytics.setProfileAttribute(name, value, com.localytics.androidx.Localytics.ProfileScope.APPLICATION);
        } catch (Exception e) {
            Logs.printStackTrace(e);
        }
    }

    public static void setUserId(String userId) {
        try {
            com.localytics.androidx.Localytics.setCustomerId(userId);
        } catch (Exception e) {
            Logs.printStackTrace(e);
        }
    }

    public static void onNewIntent(Activity activity, Intent intent) {
        try {
            com.localytics.androidx.Localytics.onNewIntent(activity, intent);
        } catch (Exception e) {
            Logs.printStackTrace(e);
        }
    }

    public static void showPushNotification(Intent data) {
        // Only intents carrying the "ll" extra are passed on. hasExtra runs before the try, so a
        // null intent throws to the caller.
        if (data.hasExtra("ll")) {
            try {
                com.localytics.androidx.Localytics.displayPushNotification(data.getExtras());
            } catch (Exception e) {
                Logs.printStackTrace(e);
            }
        }
    }

    /**
     * Collects init options. Each setter returns this so calls can be chained, and the collected
     * values take effect only when passed to init.
     */
    public static final class InitParams {
        private final Context context;
        private final String key;
        /**
         * Defaults to empty, so GCM registration is skipped unless an id is set.
         */
        private String gcmAppId = "";
        private boolean isLoggingEnabled;
        private NotificationCompat.Builder notificationSettings;
        /**
         * Campaign name to attributes. Adding the same name twice keeps only the last map.
         */
        private final Map<String, Map<String, String>> inAppMessages;

        public InitParams(Context context, String key) {
            this.context = context;
            this.key = key;
            this.inAppMessages = new HashMap<>();
        }

        public InitParams setLoggingEnabled(boolean isEnabled) {
            this.isLoggingEnabled = isEnabled;
            return this;
        }

        public InitParams setGcmAppId(String gcmAppId) {
            this.gcmAppId = gcmAppId;
            return this;
        }

        public InitParams setNotificationSettings(NotificationCompat.Builder settings) {
            this.notificationSettings = settings;
            return this;
        }

        public InitParams addInAppMessage(String cmpName, Map<String, String> cmpMessage) {
            this.inAppMessages.put(cmpName, cmpMessage);
            return this;
        }
    }
}
