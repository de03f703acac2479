package com.prilano.radio.library.ui;

/**
 * Receives each progress change as a fraction of the whole.
 */
interface UpdateProgressListener {
    void onProgressChanged(double progress);
}
