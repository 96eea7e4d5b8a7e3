// Stand-in for the PLM recent-content service: not the real product. The sample world's objects
// most recently modified, among those the user may read.
package com.matrixone.search.recentcontent;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

import stubs.plm.PlmWorld;
import stubs.world.SampleWorld;

public class RecentBusinessObjects {
    /** The sample world's date format. */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");

    private long deltaSecs;
    private int pageSize;

    /** Only objects modified in the last so many seconds; 0 or less for no limit. */
    public void setDeltaTimeIntervalInSecs(long deltaSecs) {
        this.deltaSecs = deltaSecs;
    }

    /** At most so many objects; 0 or less for no limit. */
    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    /**
     * Readable objects, newest modification first, of the given types or their subtypes (all types
     * when the list is null or empty). The predicates name what the caller reads on each object.
     */
    public List<RecentObject> getRecentContent(Context context, List<String> predicates, List<String> types)
            throws MatrixException {
        context.checkOpen();
        LocalDateTime since = deltaSecs > 0 ? LocalDateTime.now().minusSeconds(deltaSecs) : LocalDateTime.MIN;
        List<String> tokens = PlmWorld.tokens(context);
        return PlmWorld.world().objects.stream()
                .filter(o -> o.readableBy(tokens))
                .filter(o -> types == null || types.isEmpty() || types.contains(o.type)
                        || PlmWorld.parents(o.type).stream().anyMatch(types::contains))
                .filter(o -> !o.modified.isEmpty() && !LocalDateTime.parse(o.modified, DATE).isBefore(since))
                .sorted(Comparator.comparing((SampleWorld.BusObject o) -> LocalDateTime.parse(o.modified, DATE)).reversed())
                .limit(pageSize > 0 ? pageSize : Long.MAX_VALUE)
                .map(RecentObject::new)
                .toList();
    }
}
