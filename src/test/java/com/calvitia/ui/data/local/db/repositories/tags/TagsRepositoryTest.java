/*
 * Checks the custom-tag store: tags are created, read back field by field, searched, replaced and
 * removed. Every repository call answers through a callback on the repository's thread, except
 * calls with nothing to do, which answer at once on the caller's thread. The answer helper turns
 * each callback into a blocking result with a 10-second limit. Each test gets the repository from
 * getInstance and releases it with the static onDestroy in tearDown.
 */
package com.calvitia.ui.data.local.db.repositories.tags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calvitia.corepositioning.cppObjects.swig.MercatorZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/** The custom tags' SQLite store (TagsRepository over TagsDbHelper): what it keeps, finds, replaces and removes. */
@RunWith(RobolectricTestRunner.class)
public class TagsRepositoryTest {
    private TagsRepository repository;

    @Before
    public void setUp() {
        // getInstance is paired with the static TagsRepository.onDestroy in tearDown.
        repository = TagsRepository.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        TagsRepository.onDestroy();
    }

    @Test
    public void aTagReadsBackWholeAndIsFoundByIdPropertyAndTitleInItsPropertyOnly() throws Exception {
        // The zone fields read back below as property 1, building 101 and floor 1011, followed by
        // x, y and z.
        Tag desk = new Tag(Tag.TAG_TYPE_2, "Café desk", new MercatorZone(1, 101, 1011, -8238310.123456789, 4970241.5, 2.0));
        desk.setTagIconId(4);
        desk.setTagIconSize(1.5f);
        // The explicit type argument lets the callback's Integer unbox into the int id.
        int deskId = this.<Integer>answer(consumer -> repository.createCustomTag(desk, consumer));
        int otherId = this.<Integer>answer(consumer -> repository.createCustomTag(
                new Tag(Tag.TAG_TYPE_1, "Cafe door", 2, 201, 2011, 1, 2, 0), consumer));
        // Ids are positive and grow in creation order.
        assertTrue(deskId > 0 && otherId > deskId);

        Tag stored = answer(consumer -> repository.fetchTagById(deskId, consumer));
        assertEquals(deskId, stored.getId());
        assertEquals("Café desk", stored.getTitle());
        assertEquals(Tag.TAG_TYPE_2, stored.getTagType());
        assertEquals(4, stored.getTagIcon());
        // Float fields and the icon id read back exactly, so the delta is 0.
        assertEquals(1.5f, stored.getTagIconSize(), 0);
        // coordinates are kept as text of 15 significant digits: to a few nanometres here
        assertEquals(-8238310.123456789, stored.getX(), 1e-6);
        assertEquals(4970241.5, stored.getY(), 0);
        assertEquals(2.0, stored.getZ(), 0);
        assertEquals(101, stored.getBuildingId());
        assertEquals(1011, stored.getFloorId());
        assertTrue(stored.getLastUpdatedTimeStamp() > 0);
        // An id that was never assigned reads back as null.
        assertNull(this.<Tag>answer(consumer -> repository.fetchTagById(otherId + 1, consumer)));

        // Only the tag of property 1 is returned; the tag of property 2 is left out.
        assertEquals(Collections.singletonList(deskId), ids(answer(consumer -> repository.fetchTagsByProperty(1, consumer))));
        assertEquals(2, this.<List<Tag>>answer(repository::fetchTags).size());
        // the title search is a case-insensitive part match within the property
        assertEquals(Collections.singletonList(deskId), ids(answer(consumer -> repository.searchTags(1, "CAF", consumer))));
        // "caf" matches "Cafe door" in property 2, while "Café desk" belongs to property 1 and is
        // not matched.
        assertEquals(Collections.singletonList(otherId), ids(answer(consumer -> repository.searchTags(2, "caf", consumer))));
        // An empty query returns no tags, not all of them.
        assertTrue(this.<List<Tag>>answer(consumer -> repository.searchTags(1, "", consumer)).isEmpty());
    }

    @Test
    public void anUpsertReplacesTheRowOfItsIdAndRemovalsTellWhetherTheRowsAreGone() throws Exception {
        Tag first = new Tag(Tag.TAG_TYPE_1, "First", 1, 101, 1011, 0, 0, 0);
        // The id is put back on the object, so the upsert below targets that row.
        first.setId(this.<Integer>answer(consumer -> repository.createCustomTag(first, consumer)));
        int second = this.<Integer>answer(consumer -> repository.createCustomTag(new Tag(Tag.TAG_TYPE_1, "Second", 1, 101, 1011, 0, 0, 0), consumer));
        int third = this.<Integer>answer(consumer -> repository.createCustomTag(new Tag(Tag.TAG_TYPE_1, "Third", 1, 101, 1012, 0, 0, 0), consumer));

        first.setTitle("First, renamed");
        // The count stays at 3, so the upsert replaced the row instead of adding one.
        Tag updated = answer(consumer -> repository.upsert(first, consumer));
        assertEquals(first.getId(), updated.getId());
        assertEquals("First, renamed", updated.getTitle());
        assertEquals(3, this.<List<Tag>>answer(repository::fetchTags).size());

        // Each removal answers true once its rows are gone; removeTags deletes only the listed id.
        assertTrue(answer(consumer -> repository.removeTag(first, consumer)));
        assertNull(this.<Tag>answer(consumer -> repository.fetchTagById(first.getId(), consumer)));
        assertTrue(answer(consumer -> repository.removeTags(new ArrayList<>(Arrays.asList(second)), consumer)));
        assertEquals(Collections.singletonList(third), ids(answer(repository::fetchTags)));
        assertTrue(answer(repository::removeAllTags));
        assertTrue(this.<List<Tag>>answer(repository::fetchTags).isEmpty());

        // nothing to store or remove is answered at once, on the caller's thread
        List<Object> answers = new ArrayList<>();
        // A plain list is safe here only because these answers arrive synchronously: -1 for a null
        // tag, false for a null removal and false for an empty list.
        repository.createCustomTag(null, answers::add);
        repository.removeTag(null, answers::add);
        repository.removeTags(new ArrayList<>(), answers::add);
        assertEquals(Arrays.asList(-1, false, false), answers);
    }

    /** The answer a repository call gives its consumer (on the repository's thread). */
    private <T> T answer(Consumer<Consumer<T>> call) throws Exception {
        // The future's complete method is the consumer; get throws a TimeoutException if the
        // repository never answers within 10 seconds.
        CompletableFuture<T> answer = new CompletableFuture<>();
        call.accept(answer::complete);
        return answer.get(10, TimeUnit.SECONDS);
    }

    /**
     * Keeps the repository's order, so equality checks compare order as well as ids.
     */
    private static List<Integer> ids(List<Tag> tags) {
        List<Integer> ids = new ArrayList<>();
        tags.forEach(tag -> ids.add(tag.getId()));
        return ids;
    }
}
