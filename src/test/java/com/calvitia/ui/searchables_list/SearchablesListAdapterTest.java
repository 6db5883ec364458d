/*
 * Checks how SearchablesListAdapter counts rows as groups open and close. The item count is the
 * number of groups plus the children of each open group: with groups of 2, 3 and 2 children it
 * goes 3 closed, 5 with the first open, 7 with the third open too, then 5 once the first closes.
 * toggleGroup returns whether the group was open before the toggle. A group the adapter was not
 * given returns false and leaves the count unchanged.
 */
package com.calvitia.ui.searchables_list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvitia.ui.data.local.db.repositories.tags.Tag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The searchables list's groups open and close one by one, whatever the groups above them show. */
@RunWith(RobolectricTestRunner.class)
public class SearchablesListAdapterTest {

    @Test
    public void aGroupTogglesItselfWhateverIsOpenAboveIt() {
        SearchablesListAdapter.ExpandableGroupData first = group("First", 2);
        SearchablesListAdapter.ExpandableGroupData second = group("Second", 3);
        SearchablesListAdapter.ExpandableGroupData third = group("Third", 2);
        SearchablesListAdapter adapter = new SearchablesListAdapter(Arrays.asList(first, second, third), null);
        assertEquals(3, adapter.getItemCount());

        assertFalse("it was closed", adapter.toggleGroup(first));
        assertTrue(adapter.isGroupExpanded(first));
        assertEquals(5, adapter.getItemCount());
        // with the first group's rows above it, the third group is still the one that opens
        adapter.toggleGroup(third);
        assertTrue(adapter.isGroupExpanded(third));
        assertFalse(adapter.isGroupExpanded(second));
        assertEquals(7, adapter.getItemCount());
        assertTrue("it was open", adapter.toggleGroup(first));
        assertFalse(adapter.isGroupExpanded(first));
        assertTrue(adapter.isGroupExpanded(third));
        assertEquals(5, adapter.getItemCount());

        // An unknown group is not opened and adds no rows.
        assertFalse(adapter.toggleGroup(group("Elsewhere", 2)));
        assertEquals(5, adapter.getItemCount());
    }

    private static SearchablesListAdapter.ExpandableGroupData group(String name, int zones) {
        List<SearchablesListAdapter.BuildingInfoData> children = new ArrayList<>();
        // Each child sits on its own level, 1011 plus its floor index, with the floor index as its
        // floor.
        for (int floor = 0; floor < zones; floor++) {
            children.add(new SearchablesListAdapter.BuildingInfoData(1, 101, 1011 + floor, floor, name + " " + floor));
        }
        return new SearchablesListAdapter.ExpandableGroupData(new Tag(Tag.TAG_TYPE_DEFAULT, name, 1, 101, 1011, 0, 0, 0), children);
    }
}
