package com.prilano.library.data;

/** Where a Repository's data came from. */
public enum DataType {
    MEMORY,
    DISK_CACHE,
    NETWORK
}
