package com.prilano.library.analytics.comscore;

/** Streaming labels of a piece of content. */
public class MediaParams extends Labels<MediaParams> {
}
