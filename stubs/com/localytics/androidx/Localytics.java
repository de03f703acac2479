/*
 * Stand-in for the Localytics Android SDK's Localytics facade (not served here). Nothing is sent
 * anywhere: it keeps what the app gives it (the integration, listener, push id, customer,
 * profile, dimensions, and every tag as one line of text) so that it can be read back.
 */
package com.localytics.androidx;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class Localytics {
    public enum ProfileScope {
        APPLICATION
    }

    private static Application application;
    private static boolean loggingEnabled;
    private static MessagingListenerV2 messagingListener;
    private static String pushRegistrationId;
    private static String customerId;
    private static final Map<String, String> profile = new HashMap<>();
    private static final Map<Integer, String> customDimensions = new HashMap<>();
    private static final List<String> tags = new ArrayList<>();

    private Localytics() {
    }

    public static void autoIntegrate(Application app) {
        application = app;
    }

    public static void setLoggingEnabled(boolean enabled) {
        loggingEnabled = enabled;
    }

    public static void setMessagingListener(MessagingListenerV2 listener) {
        messagingListener = listener;
    }

    public static void setPushRegistrationId(String registrationId) {
        pushRegistrationId = registrationId;
    }

    public static void triggerInAppMessage(String triggerName, Map<String, String> attributes) {
        tag("inApp", triggerName, attributes);
    }

    public static void tagScreen(String screen) {
        tag("screen", screen, null);
    }

    public static void tagCustomerLoggedIn(Customer customer, String methodName, Map<String, String> attributes) {
        tag("loggedIn", methodName, attributes);
    }

    public static void tagCustomerLoggedOut(Map<String, String> attributes) {
        tag("loggedOut", null, attributes);
    }

    public static void tagShared(String channel, String contentName, String contentId, String contentType, Map<String, String> attributes) {
        tag("shared", channel + "|" + contentName + "|" + contentId + "|" + contentType, attributes);
    }

    public static void tagEvent(String eventName, Map<String, String> attributes) {
        tag("event", eventName, attributes);
    }

    public static void setCustomDimension(int dimension, String value) {
        customDimensions.put(dimension, value);
    }

    public static void setProfileAttribute(String name, String value, ProfileScope scope) {
        profile.put(name, value);
    }

    public static void setCustomerId(String id) {
        customerId = id;
    }

    public static void onNewIntent(Activity activity, Intent intent) {
        tag("intent", intent == null ? null : intent.getAction(), null);
    }

    public static void displayPushNotification(Bundle data) {
        tag("push", data == null ? null : data.getString("ll"), null);
    }

    private static synchronized void tag(String kind, String name, Map<String, String> attributes) {
        tags.add(kind + " " + name + (attributes == null ? "" : " " + new TreeMap<>(attributes)));
    }

    // Reading back what was kept.

    public static Application getApplication() {
        return application;
    }

    public static boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    public static MessagingListenerV2 getMessagingListener() {
        return messagingListener;
    }

    public static String getPushRegistrationId() {
        return pushRegistrationId;
    }

    public static String getCustomerId() {
        return customerId;
    }

    public static String getProfileAttribute(String name) {
        return profile.get(name);
    }

    public static String getCustomDimension(int dimension) {
        return customDimensions.get(dimension);
    }

    /** Every tag so far, oldest first, as "kind name {attributes}". */
    public static synchronized List<String> getTags() {
        return new ArrayList<>(tags);
    }
}
