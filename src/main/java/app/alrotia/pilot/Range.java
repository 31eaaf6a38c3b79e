/*
 * Orders and reshapes selections, which are sets of positions in an entry list rather than Entry
 * ids. sort orders selected positions by one Entry field with fixed tie-breaks, latest replaces a
 * selection with the first positions up to an anchor, and ordered lists a selection from the
 * highest position down.
 */
package app.alrotia.pilot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/** 范围选择与排序规则。 */
class Range {
    static class Entry {
        final long id, added, generation, modified;
        final String name;
        Entry(long id, long added, long generation, long modified, String name) {
            this.id = id; this.added = added; this.generation = generation; this.modified = modified;
            // Null names become empty, so name sorting never meets null.
            this.name = name == null ? "" : name;
        }
    }

    /**
     * field 1 is added, 2 generation, 3 id, 4 modified and 5 name ignoring case; any other value
     * sorts by added, then generation. Ties fall to id, then to the larger position first, so the
     * order is total. descending reverses the finished list, ties included: equal entries at 2 and
     * 5 give 5, 2 ascending and 2, 5 descending.
     */
    static List<Integer> sort(Set<Integer> selected, List<Entry> entries, int field, boolean descending) {
        List<Integer> list = new ArrayList<>(selected);
        list.sort((left, right) -> {
            Entry a = entries.get(left), b = entries.get(right);
            int compare;
            switch (field) {
                case 1: compare = Long.compare(a.added, b.added); break;
                case 2: compare = Long.compare(a.generation, b.generation); break;
                case 3: compare = Long.compare(a.id, b.id); break;
                case 4: compare = Long.compare(a.modified, b.modified); break;
                case 5: compare = a.name.compareToIgnoreCase(b.name); break;
                default:
                    compare = Long.compare(a.added, b.added);
                    if (compare == 0) compare = Long.compare(a.generation, b.generation);
                    break;
            }
            if (compare == 0) compare = Long.compare(a.id, b.id);
            if (compare == 0) compare = Integer.compare(right, left);
            return compare;
        });
        if (descending) Collections.reverse(list);
        return list;
    }

    static void latest(Set<Integer> selected, int anchor, int selectionCount, int totalCount) {
        // The anchor is checked before clearing, so a bad anchor throws and leaves the selection
        // as it was; anchor 2 yields {0, 1, 2}.
        if (anchor < 0 || anchor >= selectionCount || anchor >= totalCount) throw new IllegalArgumentException();
        selected.clear();
        for (int index = 0; index <= anchor; index++) selected.add(index);
    }

    static List<Integer> ordered(Set<Integer> selected) {
        List<Integer> list = new ArrayList<>(selected);
        Collections.sort(list, Collections.reverseOrder());
        return list;
    }
}
