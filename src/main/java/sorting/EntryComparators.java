package sorting;

import java.util.Comparator;
import java.util.Map;

public final class EntryComparators {
    /** Orders counted entries by count, largest first. */
    public static final Comparator<Map.Entry<String, Integer>> COUNT_DESCENDING =
            (a, b) -> Integer.compare(b.getValue(), a.getValue());
}
