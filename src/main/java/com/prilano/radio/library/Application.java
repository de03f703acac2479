package com.prilano.radio.library;

import com.prilano.advertising.AdvertisingManager;
import com.prilano.advertising.config.DeviceType;
import com.prilano.advertising.config.Environment;
import com.prilano.library.util.Devices;
import com.prilano.radio.library.util.CustomNotificationFactory;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

/**
 * The app's Application: it gives the icons of the app's notifications, and at start initialises
 * the ads (the feed comes from the ad_feed_url setting) and the push service.
 */
public class Application extends android.app.Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Environment.BaseEndPoint.PRODUCTION.setUrl(getString(R.string.ad_feed_url));
        DeviceType deviceType = Devices.isTabletScreen(this) ? DeviceType.TABLET : DeviceType.PHONE;
        AdvertisingManager.INSTANCE.initialize(this, getPackageName(), deviceType, new Continuation<Unit>() {
            @Override
            public CoroutineContext getContext() {
                return EmptyCoroutineContext.INSTANCE;
            }

            @Override
            public void resumeWith(Object result) {
            }
        });
        UAirship.takeOff(this);
        UAirship.shared().getPushManager().setNotificationProvider(new CustomNotificationFactory(this, new AirshipConfigOptions(), this));
    }

    /** The small icon of the app's notifications. */
    public int getNotificationIcon() {
        return R.drawable.ic_notification;
    }

    /** The small icon of the app's notifications from Lollipop on (a plain silhouette). */
    public int getNotificationLollipopIcon() {
        return R.drawable.ic_notification_lollipop;
    }
}
