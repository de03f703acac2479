/*
 * Stand-in for the Urban Airship SDK's AirshipConfigOptions (not served here); the app only hands
 * it on to AirshipNotificationProvider.
 */
package com.urbanairship;

public class AirshipConfigOptions {
}
