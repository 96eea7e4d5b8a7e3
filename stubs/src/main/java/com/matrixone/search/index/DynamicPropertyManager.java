// Stand-in for the PLM search-indexing library: not the real product. The date ranges offered to
// refine on dates.
package com.matrixone.search.index;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import matrix.util.Pair;

public class DynamicPropertyManager {

    /** Ranges ending tomorrow at 00:00 and starting so many days before today at 00:00. */
    public enum DateRanges {
        TODAY("today", 0), LAST_7_DAYS("last7days", 7), LAST_30_DAYS("last30days", 30), LAST_365_DAYS("last365days", 365);

        /** The sample world's date format. */
        private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
        private final String title;
        private final int days;

        DateRanges(String title, int days) {
            this.title = title;
            this.days = days;
        }

        /** The range of a title (any case); an unknown title throws IllegalArgumentException. */
        public static DateRanges fromTitle(String title) {
            for (DateRanges r : values()) {
                if (r.title.equalsIgnoreCase(title)) {
                    return r;
                }
            }
            throw new IllegalArgumentException("Unknown date range: " + title);
        }

        /** Lower bound (included) and upper bound (excluded). */
        public Pair<String, String> toRefineBounds() {
            LocalDate today = LocalDate.now();
            return new Pair<>(today.minusDays(days).atStartOfDay().format(DATE), today.plusDays(1).atStartOfDay().format(DATE));
        }
    }
}
