/*
 * Checks Range.sort and Range.latest as plain functions, without Robolectric. sort takes the set
 * of indexes to order, the entries, a field number and a direction, and returns the indexes in
 * order. latest fills a selection set and must throw on bad arguments without touching it.
 */
package app.alrotia.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RangeTest {
    /** Entries 2 and 3 are equal in every field, so only their positions tell them apart. */
    static final List<Range.Entry> ENTRIES = List.of(
            new Range.Entry(1, 10, 2, 9, "a"),
            new Range.Entry(3, 10, 1, 7, "B"),
            new Range.Entry(2, 5, 3, 7, "c"),
            new Range.Entry(2, 5, 3, 7, "c"));

    static List<Integer> sort(int field, boolean descending) {
        return Range.sort(Set.of(0, 1, 2, 3), ENTRIES, field, descending);
    }

    /**
     * Entries 2 and 3 tie in every field, and in all six ascending orders 3 comes before 2. Ties
     * therefore fall back to a fixed positional order.
     */
    @Test public void eachFieldSortsWithItsTieBreaks() {
        assertEquals(List.of(3, 2, 1, 0), sort(0, false));
        assertEquals(List.of(3, 2, 0, 1), sort(1, false));
        assertEquals(List.of(1, 0, 3, 2), sort(2, false));
        assertEquals(List.of(0, 3, 2, 1), sort(3, false));
        assertEquals(List.of(3, 2, 1, 0), sort(4, false));
        assertEquals(List.of(0, 1, 3, 2), sort(5, false));
    }

    @Test public void descendingReversesTheFinishedOrderTiesIncluded() {
        // Field 0 descending is exactly the reverse of 3, 2, 1, 0, so the tie between 2 and 3
        // flips as well instead of being kept.
        assertEquals(List.of(0, 1, 2, 3), sort(0, true));
    }

    @Test public void latestSelectsUpToTheAnchorAndABadAnchorChangesNothing() {
        Set<Integer> selected = new HashSet<>(Set.of(7));
        // These three argument combinations must throw and leave the set holding only 7. The valid
        // call then leaves exactly 0, 1 and 2, so the earlier 7 is dropped.
        assertThrows(IllegalArgumentException.class, () -> Range.latest(selected, 5, 5, 10));
        assertThrows(IllegalArgumentException.class, () -> Range.latest(selected, 3, 10, 3));
        assertThrows(IllegalArgumentException.class, () -> Range.latest(selected, -1, 10, 10));
        assertEquals(Set.of(7), selected);
        Range.latest(selected, 2, 5, 5);
        assertEquals(Set.of(0, 1, 2), selected);
    }
}
