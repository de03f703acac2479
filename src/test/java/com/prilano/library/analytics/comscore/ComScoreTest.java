/*
 * Checks that section changes and streaming labels reach comScore's Java API. Robolectric shadows
 * replace the API's two native entry points, and each shadow appends the label map it receives to
 * the shared handed list. Each test clears that list first, so its assertions see only the maps
 * that test produced.
 */
package com.prilano.library.analytics.comscore;

import static org.junit.Assert.assertEquals;

import com.comscore.Analytics;
import com.comscore.streaming.ContentMetadata;
import com.prilano.radio.library.util.ComScoreUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Labels reach comScore 6.5.0's Java API; its native part (no library for this machine) is
 * replaced at its boundary by shadows that keep what it was handed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ComScoreTest.ShadowAnalytics.class, ComScoreTest.ShadowContentMetadata.class})
public class ComScoreTest {

    // Shared by both shadows and both tests; it is static because the shadow methods are static,
    // so a test that does not clear it first would also see maps from another test.
    static final List<Map<String, String>> handed = new ArrayList<>();

    @Implements(value = Analytics.class, isInAndroidSdk = false)
    public static class ShadowAnalytics {
        @Implementation
        protected static void notifyViewEventNative(Map<String, String> labels) {
            handed.add(labels);
        }
    }

    @Implements(value = ContentMetadata.class, isInAndroidSdk = false)
    public static class ShadowContentMetadata {
        @Implementation
        protected static void customLabelsNative(long instance, Map<String, String> labels) {
            handed.add(labels);
        }
    }

    @Test
    public void sectionChangeIsAViewEvent() {
        handed.clear();
        // One view event is expected, carrying the section name under the ns_category key.
        ComScoreUtils.recordComScoreSectionChanges("more:legal");
        assertEquals(List.of(Map.of("ns_category", "more:legal")), handed);
    }

    @Test
    public void streamingLabelsGoIntoContentMetadata() {
        handed.clear();
        MediaParams media = new MediaParams().label(StreamingAnalyticsHelper.PROGRAM_ID, "morning")
                .label(StreamingAnalyticsHelper.C3, null);
        // create returns a map the test may change: adding c2 here must not alter the params, as
        // the second assertion below shows; the null C3 label is expected as the string *null.
        Map<String, String> labels = StreamingAnalyticsHelper.create(media);
        labels.put(StreamingAnalyticsHelper.C2, "1234");
        // Building the metadata is what hands the labels to the native customLabels call that the
        // shadow records.
        new ContentMetadata.Builder().customLabels(labels).build();
        assertEquals(List.of(Map.of("ns_st_tpr", "morning", "c3", "*null", "c2", "1234")), handed);

        // The map handed out is a copy: the params keep only their own labels.
        assertEquals(Map.of("ns_st_tpr", "morning", "c3", "*null"), StreamingAnalyticsHelper.create(media));
        // Ad params go through the same create path; AD_TYPE becomes the ns_st_ad key.
        assertEquals(Map.of("ns_st_ad", "1"),
                StreamingAnalyticsHelper.create(new AdParams().label(StreamingAnalyticsHelper.AD_TYPE, "1")));
    }
}
