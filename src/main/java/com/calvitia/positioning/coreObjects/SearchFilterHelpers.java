package com.calvitia.positioning.coreObjects;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/** Filters searchables by a text the user typed and sorts them by how well they match. */
public class SearchFilterHelpers {
    private static final int NAME_PREFIX = 0;
    private static final int NAME_WORD = 1;
    private static final int NAME_PART = 2;
    private static final int OTHER = 3;

    /**
     * An empty text keeps every item, sorted by name. Otherwise an item is kept when its name,
     * category or keywords contain the text (ignoring case); names starting with the text come
     * first, then names with a word starting with it, then names containing it, then category
     * and keyword matches, each group by name. The matched text is set as the match word.
     */
    public static List<ISearchable> filterAndSortSearchables(String constraint, Collection<? extends ISearchable> items) {
        final String text = constraint == null ? "" : constraint.trim().toLowerCase(Locale.ROOT);
        List<Ranked> ranked = new ArrayList<>();
        for (ISearchable item : items) {
            if (item == null) continue;
            int rank = text.isEmpty() ? NAME_PREFIX : rank(item, text);
            if (rank < 0) continue;
            item.setMatchWord(text.isEmpty() ? null : constraint.trim());
            ranked.add(new Ranked(item, rank));
        }
        ranked.sort(Comparator.<Ranked>comparingInt(r -> r.rank).thenComparing(r -> lower(r.item.getName())));
        List<ISearchable> result = new ArrayList<>(ranked.size());
        for (Ranked r : ranked) result.add(r.item);
        return result;
    }

    private static final class Ranked {
        final ISearchable item;
        final int rank;

        Ranked(ISearchable item, int rank) {
            this.item = item;
            this.rank = rank;
        }
    }

    private static int rank(ISearchable item, String text) {
        String name = lower(item.getName());
        if (name.startsWith(text)) return NAME_PREFIX;
        if (name.contains(" " + text)) return NAME_WORD;
        if (name.contains(text)) return NAME_PART;
        if (lower(item.getCategoryName()).contains(text) || lower(item.getAggregateKeywords()).contains(text)) {
            return OTHER;
        }
        return -1;
    }

    private static String lower(String s) {
        return s == null ? "" : s.toLowerCase(Locale.ROOT);
    }
}
