/*
 * Stand-in for the Localytics Android SDK's InAppCampaign (not served here); the app only names the type.
 */
package com.localytics.androidx;

public class InAppCampaign {
}
