package com.prilano.library.analytics.comscore;

/** Streaming labels of an ad. */
public class AdParams extends Labels<AdParams> {
}
