package com.prilano.radio.library.ui;

/**
 * Receives each progress change as a percent value.
 */
interface UpdateProgressListener {
    void onProgressChanged(double percent);
}
