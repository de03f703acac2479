/*
 * Turns a past timestamp into a caller-supplied relative label. build() reads the current clock,
 * measures the gap, and returns the text of the first bracket the gap fits, formatting a count
 * into the minutes and hours texts. The builder holds the timestamp and every text until then.
 */
package com.prilano.library.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class Times {

    /**
     * Span lengths in milliseconds; the long literal keeps the products in long arithmetic.
     */
    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    private Times() {
    }

    public static RecentTimeBuilder recentTime() {
        return new RecentTimeBuilder();
    }

    /**
     * Says how long ago a timestamp was: under a minute "just now", then minutes, hours, days up
     * to one week; older times are written with the date-time pattern. The minutes and hours
     * texts are format strings that receive the count (e.g. "%d minutes ago").
     */
    public static final class RecentTimeBuilder {
        private long timestamp;
        private String justNow = "";
        private String oneMinuteAgo = "";
        private String minutesAgo = "";
        private String oneHourAgo = "";
        private String hoursAgo = "";
        private String yesterday = "";
        /**
         * Texts for two to six days ago, indexed by whole days minus two.
         */
        private final String[] daysAgo = {"", "", "", "", ""};
        private String oneWeekAgo = "";
        private String dateTimePattern = "";

        private RecentTimeBuilder() {
        }

        public RecentTimeBuilder timestamp(long epochMillis) {
            this.timestamp = epochMillis;
            return this;
        }

        public RecentTimeBuilder justNow(String text) {
            this.justNow = text;
            return this;
        }

        public RecentTimeBuilder oneMinuteAgo(String text) {
            this.oneMinuteAgo = text;
            return this;
        }

        public RecentTimeBuilder minutesAgo(String text) {
            this.minutesAgo = text;
            return this;
        }

        public RecentTimeBuilder oneHourAgo(String text) {
            this.oneHourAgo = text;
            return this;
        }

        public RecentTimeBuilder hoursAgo(String text) {
            this.hoursAgo = text;
            return this;
        }

        public RecentTimeBuilder yesterday(String text) {
            this.yesterday = text;
            return this;
        }

        public RecentTimeBuilder twoDaysAgo(String text) {
            daysAgo[0] = text;
            return this;
        }

        public RecentTimeBuilder threeDaysAgo(String text) {
            daysAgo[1] = text;
            return this;
        }

        public RecentTimeBuilder fourDaysAgo(String text) {
            daysAgo[2] = text;
            return this;
        }

        public RecentTimeBuilder fiveDaysAgo(String text) {
            daysAgo[3] = text;
            return this;
        }

        public RecentTimeBuilder sixDaysAgo(String text) {
            daysAgo[4] = text;
            return this;
        }

        public RecentTimeBuilder oneWeekAgo(String text) {
            this.oneWeekAgo = text;
            return this;
        }

        public RecentTimeBuilder dateTimePattern(String pattern) {
            this.dateTimePattern = pattern;
            return this;
        }

        public String build() {
            // A timestamp in the future gives a negative gap, which is clamped to zero and so
            // returns justNow.
            long elapsed = Math.max(0, System.currentTimeMillis() - timestamp);
            if (elapsed < MINUTE) {
                return justNow;
            } else if (elapsed < 2 * MINUTE) {
                return oneMinuteAgo;
            } else if (elapsed < HOUR) {
                // Whole minutes, rounded down: 150,000 ms gives 2 and 3,599,999 ms gives 59.
                return String.format(Locale.getDefault(), minutesAgo, elapsed / MINUTE);
            } else if (elapsed < 2 * HOUR) {
                return oneHourAgo;
            } else if (elapsed < DAY) {
                // Whole hours, rounded down: 5 h 30 min (19,800,000 ms) gives 5.
                return String.format(Locale.getDefault(), hoursAgo, elapsed / HOUR);
            } else if (elapsed < 2 * DAY) {
                return yesterday;
            } else if (elapsed < 7 * DAY) {
                // Here elapsed / DAY is 2 to 6, so the index runs 0 to 4. For example, 3.5 days
                // gives 3, which is index 1, the threeDaysAgo text.
                return daysAgo[(int) (elapsed / DAY) - 2];
            } else if (elapsed < 8 * DAY) {
                // Seven whole days up to just under eight still read as one week.
                return oneWeekAgo;
            }
            // At eight days or more, a new SimpleDateFormat in the default locale formats the
            // original timestamp, not the gap.
            return new SimpleDateFormat(dateTimePattern, Locale.getDefault()).format(new Date(timestamp));
        }
    }
}
