/*
 * Stand-in for the Akamai AMP Android SDK's ErrorType (not served here): why a resource could not
 * be prepared.
 */
package com.akamai.amp.media.errors;

public enum ErrorType {
    INVALID_URL
}
