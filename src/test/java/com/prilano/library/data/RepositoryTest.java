/*
 * Tests two cache-backed repositories through small subclasses whose load, disk read and disk
 * write all go to one Source object. Repository is set up with SetupParameters, including a
 * SharedPreferences name for its seconds timestamp, and reports whether data came from MEMORY,
 * DISK_CACHE or NETWORK. RepositoryOldOld is set up with init, a memory time and a disk time, and
 * returns a Boolean that is true only when load ran. Each test counts loads through Source to see
 * when a repository went past its caches.
 */
package com.prilano.library.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.util.Pair;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.ExecutionException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

/** Both repositories serve memory, then disk, then load(), each by its expiry rules. */
@RunWith(RobolectricTestRunner.class)
public class RepositoryTest {

    /** Loads "v1", "v2", ... or fails when told; its disk is a field. */
    static class Source {
        /**
         * Number of successful loads; it also numbers the returned value, so the first load gives
         * v1.
         */
        int loads;
        /**
         * When set, every load fails with this exception and loads is not raised.
         */
        IOException failure;
        /**
         * Acts as the disk cache: written by writeDataToDisk, read by readDataFromDisk; null means
         * nothing is stored.
         */
        String disk;

        Pair<String, Exception> load() {
            // The pre-increment raises loads before the string is built, so the first call returns
            // v1 and leaves loads at 1.
            return failure != null ? new Pair<>(null, failure) : new Pair<>("v" + ++loads, null);
        }
    }

    static class StringRepository extends Repository<String> {
        final Source source = new Source();

        @Override
        protected Pair<String, Exception> load() {
            return source.load();
        }

        @Override
        protected String cloneData(String data) {
            // new String makes the copy a separate object from the cached one; null stays null.
            return data == null ? null : new String(data);
        }

        @Override
        protected String readDataFromDisk() {
            return source.disk;
        }

        @Override
        protected void writeDataToDisk(String data) {
            source.disk = data;
        }
    }

    static class OldStringRepository extends RepositoryOldOld<String> {
        final Source source = new Source();

        @Override
        protected Pair<String, Exception> load() {
            return source.load();
        }

        @Override
        protected String readDataFromDisk() {
            return source.disk;
        }

        @Override
        protected String cloneData(String data) {
            return data == null ? null : new String(data);
        }

        @Override
        protected void writeDataToDisk(String data) {
            source.disk = data;
        }
    }

    @Test
    public void repositoryServesMemoryThenDiskThenLoadsWhenExpired() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StringRepository repository = new StringRepository();
        // Expiry of 60 seconds, with the timestamp kept under the name feedTimestamp.
        repository.setup(new SetupParameters(context, "http://127.0.0.1/feed", "feedTimestamp", 60));

        RepositoryResult<String> result = repository.getData().get();
        assertEquals("v1", result.data);
        assertEquals(DataType.NETWORK, result.dataType);
        // A network result is also written to disk.
        assertEquals("v1", repository.source.disk);

        result = repository.getDataRx().blockingGet();
        assertEquals(DataType.MEMORY, result.dataType);
        assertEquals("v1", result.data);

        // With memory dropped, the next read comes from disk and fills memory again, so the read
        // after it reports MEMORY.
        repository.destroyMemoryCache();
        assertEquals(DataType.DISK_CACHE, repository.getData().get().dataType);
        assertEquals(DataType.MEMORY, repository.getData().get().dataType);

        // Sixty seconds on, both caches have expired.
        context.getSharedPreferences(Repository.NAME, Context.MODE_PRIVATE).edit()
                .putInt("feedTimestamp", (int) (System.currentTimeMillis() / 1000) - 60).commit();
        // The stored timestamp now lies 60 seconds back, so both caches count as expired and load
        // runs a second time, giving v2.
        result = repository.getData().get();
        assertEquals("v2", result.data);
        assertEquals(DataType.NETWORK, result.dataType);

        // The network call skips fresh caches; a failed load reaches the caller and leaves the caches.
        assertEquals("v3", repository.getDataFromNetwork(context).get().data);
        repository.source.failure = new IOException("offline");
        try {
            // The IOException arrives wrapped twice: the future's ExecutionException holds an
            // exception whose cause is the one load returned.
            repository.getDataFromNetwork(context).get();
            fail();
        } catch (ExecutionException e) {
            assertSame(repository.source.failure, e.getCause().getCause());
        }
        // After the failed load the caches still hold a fresh v3; had load run, it would have
        // failed, so this read came from cache.
        assertEquals("v3", repository.getData().get().data);
    }

    @Test
    public void repositoryWithoutTimestampNameLoadsEveryTime() throws Exception {
        StringRepository repository = new StringRepository();
        // With an empty timestamp name, each getData loads from the network: two calls give two
        // loads.
        repository.setup(new SetupParameters(RuntimeEnvironment.getApplication(), "", "", 60));
        repository.getData().get();
        assertEquals(DataType.NETWORK, repository.getData().get().dataType);
        assertEquals(2, repository.source.loads);
    }

    /** RepositoryOldOld reads System.currentTimeMillis, which Robolectric's clock stands for once the package is instrumented. */
    @Test
    @Config(instrumentedPackages = "com.prilano.library.data.RepositoryOldOld")
    public void oldRepositoryKeepsMemoryAndDiskForTheirOwnTimes() {
        OldStringRepository repository = new OldStringRepository();
        try {
            // getData before init throws IllegalStateException.
            repository.getData();
            fail();
        } catch (IllegalStateException expected) {
        }
        // Memory time 30 and disk time 60, in seconds, as the clock steps below show.
        repository.init("http://127.0.0.1/feed", 30, 60);

        // second is true when load produced the data and false on a cache hit.
        Pair<String, Boolean> result = repository.getData().blockingGet();
        assertEquals("v1", result.first);
        assertTrue(result.second);
        result = repository.getData().blockingGet();
        assertEquals("v1", result.first);
        assertFalse(result.second);
        assertEquals(1, repository.source.loads);

        // Past the memory time the disk copy is read, past the disk time load() runs again.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        // At 30 seconds memory has expired but disk has not; changing the disk field shows the
        // value really comes from readDataFromDisk.
        repository.source.disk = "on disk";
        result = repository.getData().blockingGet();
        assertEquals("on disk", result.first);
        assertFalse(result.second);
        // At 60 seconds the disk copy has expired as well, so load runs and returns v2.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        result = repository.getData().blockingGet();
        assertEquals("v2", result.first);
        assertTrue(result.second);
        // After clear() the next read loads again.
        repository.clear();
        result = repository.getData().blockingGet();
        assertEquals("v3", result.first);
        assertTrue(result.second);

        repository.source.failure = new IOException("offline");
        // init again is expected to drop the fresh v3 caches, so the read loads and fails; the
        // error's cause is Source's exception.
        repository.init("http://127.0.0.1/feed", 30, 60);
        assertSame(repository.source.failure, repository.getData().test().errors().get(0).getCause());
    }
}
