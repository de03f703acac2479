/*
 * Abstract cache for data of type T. getData answers from memory, then disk, then load(), while
 * getDataFromNetwork always calls load(). Both levels share one creation timestamp, kept in
 * private SharedPreferences under a name from SetupParameters; that timestamp and the configured
 * duration decide whether either cache is valid. Subclasses supply loading, cloning and disk I/O,
 * and callers get cloneData results rather than the cached object. Until setup provides a context,
 * no preferences exist, the timestamp reads 0, and both caches count as expired whenever the
 * duration is below the current epoch second.
 */
package com.prilano.library.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import com.prilano.library.util.Logs;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java9.util.Objects;
import java9.util.Optional;
import java9.util.concurrent.CompletableFuture;

import org.threeten.bp.Instant;

public abstract class Repository<T> {
    public static final String NAME = Repository.class.getSimpleName();

    private T memoryCache;
    private SetupParameters setupParameters = SetupParameters.empty();
    private Optional<SharedPreferences> privateSharedPreferences = Optional.empty();

    public void setup(SetupParameters setupParameters) {
        this.setupParameters = setupParameters;

        // Opens a private preferences file named after this class. Without a context, the Optional
        // stays empty and timestamps are neither read nor written.
        privateSharedPreferences = setupParameters.getAppContext()
                .flatMap(appContext -> Optional.of(appContext.getSharedPreferences(NAME, Context.MODE_PRIVATE))
                        .or(Optional::empty));
    }

    public void destroyMemoryCache() {
        memoryCache = null;
    }

    public void destroyDiskCache() {
        // Hands null to the subclass writer. The stored timestamp is left as is, so validity still
        // depends on it.
        writeDataToDisk(null);
    }

    public CompletableFuture<RepositoryResult<T>> getData() {
        // Runs the lookup on CompletableFuture's default async executor. A load error completes
        // the future exceptionally with a RuntimeException.
        return CompletableFuture.supplyAsync(this::doGetData);
    }

    public Single<RepositoryResult<T>> getDataRx() {
        // Runs on RxJava's computation scheduler; a load error is delivered as onError.
        return Single.fromCallable(this::doGetData).subscribeOn(Schedulers.computation());
    }

    public CompletableFuture<RepositoryResult<T>> getDataFromNetwork(Context context) {
        // Always loads and refreshes both caches, skipping both cache checks.
        return CompletableFuture.supplyAsync(this::doGetDataFromNetwork);
    }

    public Single<RepositoryResult<T>> getDataFromNetworkRx(Context context) throws RuntimeException {
        // No scheduler is set, so load() runs on whatever thread subscribes.
        return Single.fromCallable(this::doGetDataFromNetwork);
    }

    protected abstract Pair<T, Exception> load();

    protected abstract T cloneData(T data);

    protected abstract T readDataFromDisk();

    protected abstract void writeDataToDisk(T data);

    public Optional<T> getMemoryCache() {
        long nowSeconds = Instant.now().getEpochSecond();
        // Example: timestamp 1000 and duration 300 give a valid cache at now 1200 (200 < 300) but
        // not at now 1300 (300 is not < 300).
        boolean isValid = nowSeconds - getCacheCreatedTimestamp() < getCacheDurationInSeconds();
        return isValid ? Optional.ofNullable(memoryCache) : Optional.empty();
    }

    public Optional<T> getDiskCache() {
        long nowSeconds = Instant.now().getEpochSecond();
        boolean isValid = nowSeconds - getCacheCreatedTimestamp() < getCacheDurationInSeconds();
        // readDataFromDisk runs only while the shared timestamp is fresh, so disk data expires at
        // the same moment as memory data.
        return isValid ? Optional.ofNullable(readDataFromDisk()) : Optional.empty();
    }

    public String getUrl() {
        return setupParameters.getUrl();
    }

    public int getCacheCreatedTimestamp() {
        // Reads 0 when there are no preferences or the key was never written.
        return privateSharedPreferences.map(sp -> sp.getInt(setupParameters.getCacheTimestampName(), 0)).orElse(0);
    }

    public int getCacheDurationInSeconds() {
        return setupParameters.getCacheDurationInSeconds();
    }

    protected Optional<Context> getAppContext() {
        return setupParameters.getAppContext();
    }

    private RepositoryResult<T> doGetData() {
        String className = getClass().getSimpleName();
        RepositoryResult<T> result = null;

        if (getMemoryCache().isPresent()) {
            // isPresent guarantees memoryCache is non-null here.
            T data = cloneData(memoryCache);
            result = new RepositoryResult<>(data, DataType.MEMORY);
            Logs.w(className + ".doGetData() :: from memory cache :: thread=" + Thread.currentThread()
                    .getName() + " : url=" + getUrl() + " : data=" + data);
        } else {
            T data = getDiskCache().orElse(null);
            if (Objects.nonNull(data)) {
                T clonedData = cloneData(data);
                // A disk hit refills memory with a clone, but the timestamp is not renewed, so
                // both levels still expire together.
                memoryCache = clonedData;
                result = new RepositoryResult<>(clonedData, DataType.DISK_CACHE);
                Logs.w(className + ".doGetData() :: from disk cache :: thread=" + Thread.currentThread()
                        .getName() + " : url=" + getUrl() + " : data=" + clonedData);
            }
        }

        if (Objects.isNull(result)) {
            final Pair<T, Exception> loadPair = load();
            final T newData = loadPair.first;
            final Exception error = loadPair.second;

            if (error != null) {
                // On a load error, both caches and the timestamp are left untouched.
                throw new RuntimeException(error);
            } else {
                // The timestamp is written only when preferences exist and the name is non-empty.
                // It is stored in whole seconds, and apply() writes it to disk in the background.
                privateSharedPreferences.filter(sharedPreferences -> !setupParameters.getCacheTimestampName().isEmpty())
                        .ifPresent(sharedPreferences -> {
                            sharedPreferences.edit().putInt(setupParameters.getCacheTimestampName(),
                                    (int) (System.currentTimeMillis() / 1000)).apply();
                        });

                // Memory keeps the loaded object itself, while the caller gets a clone of it.
                memoryCache = newData;
                writeDataToDisk(newData);
                final T data = cloneData(newData);

                result = new RepositoryResult<>(data, DataType.NETWORK);

                Logs.w(className + ".doGetData() :: from network :: thread=" + Thread.currentThread()
                        .getName() + " : url=" + getUrl() + " : data=" + data);
            }
        }

        return result;
    }

    private RepositoryResult<T> doGetDataFromNetwork() {
        String className = getClass().getSimpleName();
        RepositoryResult<T> result = null;

        // Takes the same path as the load branch of doGetData. result stays null only when there
        // is an error, and in that case the method throws.
        final Pair<T, Exception> loadPair = load();
        final T newData = loadPair.first;
        final Exception error = loadPair.second;

        if (error == null) {
            privateSharedPreferences.filter(sharedPreferences -> !setupParameters.getCacheTimestampName().isEmpty())
                    .ifPresent(sharedPreferences -> {
                        sharedPreferences.edit().putInt(setupParameters.getCacheTimestampName(),
                                (int) (System.currentTimeMillis() / 1000)).apply();
                    });
            memoryCache = newData;
            writeDataToDisk(newData);
            final T data = cloneData(newData);
            result = new RepositoryResult<>(data, DataType.NETWORK);

            Logs.w(className + ".doGetDataFromNetwork() :: from network :: thread=" + Thread.currentThread()
                    .getName() + " : url=" + getUrl() + " : data=" + data);
        }


        if (error != null) {
            throw new RuntimeException(error);
        }
        return result;
    }
}
