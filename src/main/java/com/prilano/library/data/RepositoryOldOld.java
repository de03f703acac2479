/*
 * Older cache base for type T that keeps all expiry state in fields instead of preferences. init
 * sets the URL and separate memory and disk lifetimes, and getData returns a Single that reads
 * memory, then disk, then load(). The source is picked when getData is called, but reading,
 * cloning and loading happen only on subscription. The Boolean in each pair is true only for
 * freshly loaded data. getData throws IllegalStateException until init has run.
 */
package com.prilano.library.data;

import android.util.Pair;

import com.prilano.library.util.Logs;

import io.reactivex.Single;
import io.reactivex.exceptions.Exceptions;

import java.util.concurrent.Callable;

public abstract class RepositoryOldOld<T> {
    private String url = "";
    private int dataInMemoryExpiresIn;
    private int dataOnDiskExpiresIn;
    private T dataInMemory;
    private boolean isDataOnDiskValid;
    /**
     * Epoch seconds of the last successful load; one value is shared by both cache levels.
     */
    private int cacheCreatedAt;
    private boolean wasInitCalled;

    public void init(String url, int dataInMemoryExpiresIn, int dataOnDiskExpiresIn) {
        this.url = url;
        // Zero or negative lifetimes become 0. Both validity checks require a lifetime above 0, so
        // a 0 disables that level.
        this.dataInMemoryExpiresIn = dataInMemoryExpiresIn <= 0 ? 0 : dataInMemoryExpiresIn;
        this.dataOnDiskExpiresIn = dataOnDiskExpiresIn <= 0 ? 0 : dataOnDiskExpiresIn;
        this.cacheCreatedAt = 0;
        // Disk data left by an earlier run is ignored until this instance loads again.
        this.isDataOnDiskValid = false;
        this.wasInitCalled = true;
    }

    public void clear() {
        dataInMemory = null;
        writeDataToDisk(null);
        // cacheCreatedAt is kept, but both levels now test invalid: memory is null and the disk
        // flag is false.
        isDataOnDiskValid = false;
    }

    public Single<Pair<T, Boolean>> getData() throws IllegalArgumentException {
        requireInit();

        final String tag = getClass().getSimpleName();

        Single<Pair<T, Boolean>> single = null;

        // dataInMemory is read again inside the callable, so the clone reflects its value at
        // subscription time.
        if (dataInMemory != null && isDataInMemoryValid()) {
            single = Single.fromCallable(new Callable<Pair<T, Boolean>>() {
                @Override
                public Pair<T, Boolean> call() throws Exception {
                    final T newData = cloneData(dataInMemory);
                    Logs.w(tag + ".getData() :: from memory cache :: thread=" + Thread.currentThread()
                            .getName() + " : url=" + url + " : data=" + newData);
                    return new Pair<>(newData, false);
                }
            });
        } else if (isDataOnDiskValid()) {
            single = Single.fromCallable(new Callable<Pair<T, Boolean>>() {
                @Override
                public Pair<T, Boolean> call() throws Exception {
                    // A disk hit does not refill dataInMemory, so each later call reads from disk
                    // again until a load.
                    final T diskData = readDataFromDisk();
                    final T data = cloneData(diskData);
                    Logs.w(tag + ".getData() :: from disk cache :: thread=" + Thread.currentThread()
                            .getName() + " : url=" + url + " : data=" + data);
                    return new Pair<>(data, false);
                }
            });
        }

        if (single == null) {
            single = Single.fromCallable(new Callable<Pair<T, Boolean>>() {
                @Override
                public Pair<T, Boolean> call() throws Exception {
                    final Pair<T, Exception> loadPair = load();
                    final T newData = loadPair.first;
                    final Exception error = loadPair.second;

                    if (error != null) {
                        // Exceptions.propagate rethrows runtime exceptions as they are and wraps
                        // checked ones, so the Single fails with the load error.
                        throw Exceptions.propagate(error);
                    } else {
                        // The timestamp is set before the data is stored, and it restarts the
                        // lifetimes of both levels.
                        cacheCreatedAt = (int) (System.currentTimeMillis() / 1000);
                        dataInMemory = newData;
                        writeDataToDisk(newData);
                        // A null load result leaves the disk level marked invalid.
                        isDataOnDiskValid = newData != null;
                        final T data = cloneData(newData);
                        Logs.w(tag + ".getData() :: from network :: thread=" + Thread.currentThread()
                                .getName() + " : url=" + url + " : data=" + data);
                        return new Pair<>(data, true);
                    }
                }
            });
        }

        return single;
    }

    public String getUrl() {
        return url;
    }

    protected void requireInit() throws IllegalStateException {
        if (!wasInitCalled) {
            throw new IllegalStateException("'init()' was not called");
        }
    }

    protected abstract Pair<T, Exception> load();

    protected abstract T readDataFromDisk();

    protected abstract T cloneData(T data);

    protected abstract void writeDataToDisk(T data);

    public boolean isDataInMemoryValid() {
        // Example: with cacheCreatedAt 1000 and a lifetime of 60, now 1059 is valid (59 < 60) and
        // now 1060 is not.
        int nowSeconds = (int) (System.currentTimeMillis() / 1000);
        return dataInMemoryExpiresIn > 0 && dataInMemory != null && (nowSeconds - cacheCreatedAt) < dataInMemoryExpiresIn;
    }

    public int getCacheCreatedAt() {
        return cacheCreatedAt;
    }

    public boolean isDataOnDiskValid() {
        int nowSeconds = (int) (System.currentTimeMillis() / 1000);
        // Also requires the flag set by a non-null load, so disk is never used right after init or
        // clear.
        return isDataOnDiskValid && dataOnDiskExpiresIn > 0 && (nowSeconds - cacheCreatedAt) < dataOnDiskExpiresIn;
    }

    public int getDataInMemoryExpiresIn() {
        return dataInMemoryExpiresIn;
    }

    public int getDataOnDiskExpiresIn() {
        return dataOnDiskExpiresIn;
    }
}
