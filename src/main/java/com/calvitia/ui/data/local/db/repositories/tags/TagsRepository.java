/*
 * Exposes tag storage as one shared instance that runs its database work on a single background
 * thread and reports results through Consumer callbacks. Because the executor is single-threaded,
 * tasks run one at a time in the order they were submitted, so a fetch submitted after a create
 * sees the created tag. Callbacks fire on that worker thread. The exception is the early rejection
 * of null or empty input, which fires synchronously on the caller's thread. onDestroy shuts the
 * executor down, which drops any queued tasks, and clears the instance so the next getInstance
 * builds a new helper.
 */
package com.calvitia.ui.data.local.db.repositories.tags;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public class TagsRepository {

    private static TagsRepository instance;
    private final TagsDbHelper tagsDbHelper;
    /**
     * Created lazily by getExecutorService and recreated after it has been shut down.
     */
    private ExecutorService mExecutorService;


    /**
     * Synchronized so that concurrent first calls can't create two helpers. The context is used
     * only on the first call; later contexts are ignored until onDestroy clears the instance.
     */
    public static synchronized TagsRepository getInstance(final Context context) {
        if (instance == null) {
            instance = new TagsRepository(context);
        }
        return instance;
    }

    private TagsRepository(Context context) {
        tagsDbHelper = new TagsDbHelper(context);
    }

    /**
     * A caller that still holds the old instance can keep using it: its next call makes
     * getExecutorService create a fresh executor.
     */
    public static void onDestroy() {
        if (instance != null) {
            if (instance.mExecutorService != null && !instance.mExecutorService.isShutdown()) {
                instance.mExecutorService.shutdownNow();
            }
            instance.mExecutorService = null;
        }
        instance = null;
    }


    public void createTag(final Tag tag, final Consumer<Boolean> consumer) {
        getExecutorService().execute(() -> {
            // Success only means the insert did not return -1; the new id is dropped, and
            // createCustomTag is the variant that passes it on.
            final boolean success = tagsDbHelper.insertTag(tag) != -1;
            if (consumer != null) {
                consumer.accept(success);
            }
        });
    }

    /**
     * The consumer gets the new row id, or -1 if the insert failed or the tag is null.
     */
    public void createCustomTag(final Tag tag, final Consumer<Integer> consumer) {
        if (tag == null) {
            if (consumer != null) {
                consumer.accept(-1);
            }
            return;
        }
        getExecutorService().execute(() -> {
            final int tagId = tagsDbHelper.insertTag(tag);
            if (consumer != null) {
                consumer.accept(tagId);
            }
        });
    }

    /**
     * Unlike insertTag, this puts ID explicitly. An existing row with that id is therefore
     * replaced, and its creation timestamp is reset to now. For example, a tag with id 12
     * overwrites row 12, and the consumer gets row 12 as it is re-read.
     */
    public void upsert(final Tag tag, final Consumer<Tag> consumer) {
        getExecutorService().execute(() -> {
            // Insert with the tag's own id, replacing any existing row
            final SQLiteDatabase db = tagsDbHelper.getWritableDatabase();
            final ContentValues values = new ContentValues();
            // These keys repeat the column names that TagsDbHelper keeps private, so they must be
            // changed together.
            values.put("ID", tag.getId());
            values.put("TITLE", tag.getTitle());
            values.put("ICON", tag.getTagIcon());
            values.put("ICON_SIZE", tag.getTagIconSize());
            values.put("PROPERTY_ID", tag.getPropertyId());
            values.put("BUILDING_ID", tag.getBuildingId());
            values.put("FLOOR_ID", tag.getFloorId());
            values.put("X", tag.getX());
            values.put("Y", tag.getY());
            values.put("Z", tag.getZ());
            values.put("TAG_TYPE", tag.getTagType());
            values.put("CREATION_TIMESTAMP", System.currentTimeMillis());
            final int tagId = (int) db.insertWithOnConflict(
                    "tags", null, values, SQLiteDatabase.CONFLICT_REPLACE);

            // -1 means the insert failed, and the consumer gets null. A re-read row that can't be
            // parsed also comes back as null.
            if (tagId != -1) {
                // Reload the stored tag
                final Tag updateCustomTag = tagsDbHelper.queryTagById(tagId);
                if (consumer != null) {
                    consumer.accept(updateCustomTag);
                }
            } else {
                if (consumer != null) {
                    consumer.accept(null);
                }
            }
        });
    }

    public void fetchTagById(int id, final Consumer<Tag> consumer) {
        getExecutorService().execute(() -> {
            // The consumer gets null when no row has this id.
            final Tag tag = tagsDbHelper.queryTagById(id);
            if (consumer != null) {
                consumer.accept(tag);
            }
        });
    }


    public void fetchTags(final Consumer<List<Tag>> consumer) {
        getExecutorService().execute(() -> {
            final List<Tag> tagsList = tagsDbHelper.queryAllTags();
            if (consumer != null) {
                consumer.accept(tagsList);
            }
        });
    }

    public void fetchTagsByProperty(final int propertyId, final Consumer<List<Tag>> consumer) {
        getExecutorService().execute(() -> {
            final List<Tag> tagsList = tagsDbHelper.queryTagsByProperty(propertyId);
            if (consumer != null) {
                consumer.accept(tagsList);
            }
        });
    }

    public void removeTag(final Tag tag, final Consumer<Boolean> consumer) {
        if (tag == null) {
            if (consumer != null) {
                consumer.accept(false);
            }
            return;
        }

        getExecutorService().execute(() -> {
            tagsDbHelper.delete(tag);

            // Success is judged by re-reading: it is true whenever no row with that id remains,
            // including when none existed before the delete.
            final Tag tag1 = tagsDbHelper.queryTagById(tag.getId());
            if (consumer != null) {
                consumer.accept(tag1 == null);
            }
        });
    }


    public void removeTags(final ArrayList<Integer> ids, final Consumer<Boolean> consumer) {
        if (ids == null || ids.isEmpty()) {
            if (consumer != null) {
                consumer.accept(false);
            }
            return;
        }

        getExecutorService().execute(() -> {
            tagsDbHelper.delete(ids);
            // Reports true only when none of the given ids can be found after the delete.
            final List<Tag> tags = tagsDbHelper.queryTagsByIds(ids);
            if (consumer != null) {
                consumer.accept(tags.isEmpty());
            }
        });
    }


    public void removeAllTags(final Consumer<Boolean> consumer) {
        getExecutorService().execute(() -> {
            tagsDbHelper.deleteAll();
            // Emptiness is checked through queryAllTags, which skips rows it can't parse, so such
            // rows don't count as left over.
            final List<Tag> tagsList = tagsDbHelper.queryAllTags();
            if (consumer != null) {
                consumer.accept(tagsList.isEmpty());
            }
        });
    }


    public void searchTags(final int propertyId, final String query, final Consumer<List<Tag>> consumer) {
        getExecutorService().execute(() -> {
            // A null or empty query gives the consumer an empty list.
            final List<Tag> tags = tagsDbHelper.searchTagsByQuery(propertyId, query);
            if (consumer != null) {
                consumer.accept(tags);
            }
        });
    }

    private ExecutorService getExecutorService() {
        // Replaces an executor that onDestroy or anything else shut down, so tasks submitted
        // afterwards still run.
        if (mExecutorService == null || mExecutorService.isShutdown()) {
            mExecutorService = Executors.newSingleThreadExecutor();
        }
        return mExecutorService;
    }
}
