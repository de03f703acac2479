/*
 * Stand-in for the Localytics Android SDK's MessagingListenerV2Adapter (not served here): a
 * listener that lets every message show unchanged.
 */
package com.localytics.androidx;

import androidx.core.app.NotificationCompat;

public class MessagingListenerV2Adapter implements MessagingListenerV2 {
    @Override
    public boolean localyticsShouldShowPushNotification(PushCampaign campaign) {
        return true;
    }

    @Override
    public NotificationCompat.Builder localyticsWillShowPushNotification(NotificationCompat.Builder builder, PushCampaign campaign) {
        return builder;
    }

    @Override
    public boolean localyticsShouldShowPlacesPushNotification(PlacesCampaign campaign) {
        return true;
    }

    @Override
    public NotificationCompat.Builder localyticsWillShowPlacesPushNotification(NotificationCompat.Builder builder, PlacesCampaign campaign) {
        return builder;
    }

    @Override
    public boolean localyticsShouldShowInAppMessage(InAppCampaign campaign) {
        return true;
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
    public InAppConfiguration localyticsWillDisplayInAppMessage(InAppCampaign campaign, InAppConfiguration configuration) {
        return configuration;
    }
}
