/*
 * Stores recently chosen search results per property in shared preferences, each property's
 * results held as one JSON map under its id. putRecentSearchItem reads the map, adds or replaces
 * the item and writes it back. getRecentSearchItems reads the map, keeps the store items and sorts
 * them newest first.
 */
package com.calvitia.ui.search;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.calvitia.ui.LibraryInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class RecentSearchResultsRepository {
    private final SharedPreferences preferences;

    public RecentSearchResultsRepository(Context context) {
        preferences = Objects.requireNonNull(context).getSharedPreferences("recent_search_results", Context.MODE_PRIVATE);
        // Older library versions clear all stored recent searches
        if (LibraryInfo.VERSION_CODE <= 4068900L) {
            // Putting null for a key removes it, so every stored property entry is dropped on each
            // construction while the condition holds.
            preferences.getAll()
                .keySet()
                .forEach(this::clearKey);
        }
    }

    private void clearKey(String key) {
        preferences.edit().putString(key, null).apply();
    }

    /**
     * Returns only items of type OUTDOOR_STORE or STORE_INSIDE_PROPERTY, newest first. A missing or
     * unreadable entry gives an empty list.
     */
    public List<SearchResultItem> getRecentSearchItems(int propertyId) {
        List<SearchResultItem> result = loadItems(String.valueOf(propertyId)).values()
            .stream()
            .filter(RecentSearchResultsRepository::isRecentType)
            .collect(Collectors.toList());
        // Copied into an ArrayList because Collectors.toList makes no promise that its list can be
        // sorted in place.
        final ArrayList<SearchResultItem> items = new ArrayList<>(result);

        items.sort(RecentSearchResultsRepository::compareByTimestamp);

        return items;
    }

    private static boolean isRecentType(SearchResultItem item) {
        return item.type == SearchResultItemType.OUTDOOR_STORE || item.type == SearchResultItemType.STORE_INSIDE_PROPERTY;
    }

    // Newest first
    private static int compareByTimestamp(SearchResultItem lhs, SearchResultItem rhs) {
        // Example: timestamps 5 and 9 give Long.compare(9, 5) = 1, so the item at 9 sorts first.
        return Long.compare(rhs.getTimestamp(), lhs.getTimestamp());
    }

    private Map<String, SearchResultItem> loadItems(String propertyId) {
        TypeToken<Map<String, SearchResultItem>> mapTypeToken = new TypeToken<Map<String, SearchResultItem>>() {
        };
        String recentSearchItemRaw = preferences.getString(propertyId, null);
        // A missing entry returns an empty map; malformed JSON also does, so the next put
        // overwrites the unreadable entry.
        if (TextUtils.isEmpty(recentSearchItemRaw)) {
            return new HashMap<>();
        }
        
        try {
            return new Gson().fromJson(recentSearchItemRaw, mapTypeToken.getType());
        } catch (JsonSyntaxException ex) {
            return new HashMap<>();
        }
    }

    public void putRecentSearchItem(int propertyId, SearchResultItem item) {
        // Items of other types are ignored without writing anything.
        if (item.type == SearchResultItemType.OUTDOOR_STORE || item.type == SearchResultItemType.STORE_INSIDE_PROPERTY) {
            Map<String, SearchResultItem> recentSearchItems = loadItems(String.valueOf(propertyId));
            String type = SearchResultItemType.asString(item.type);
            // Putting an item again with the same text and type replaces the earlier one, keeping
            // a single entry per pair.
            recentSearchItems.put(new MapKey(type, item.text).toString(), item);
            // apply updates the in-memory preferences at once and writes to disk later, so a
            // following put reloads a map that already holds this item.
            preferences.edit()
                .putString(
                    String.valueOf(propertyId),
                    new Gson().toJson(recentSearchItems)
                )
                .apply();
        }
    }

    static final class MapKey {
        private final String type;
        private final String text;

        MapKey(String type, String text) {
            this.type = type;
            this.text = text;
        }

        @NonNull
        @Override
        public final String toString() {
            // Example: text "Cafe" with type string T gives the key "Cafe:T".
            return text + ":" + type;
        }
    }
}
