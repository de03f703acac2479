/*
 * Stand-in for the Akamai AMP Android SDK's MediaResource (not served here): a resource that a
 * VideoPlayerContainer prepared for a URL.
 */
package com.akamai.amp.media.elements;

public class MediaResource {
    private final String url;

    public MediaResource(String url) {
        this.url = url;
    }
}
