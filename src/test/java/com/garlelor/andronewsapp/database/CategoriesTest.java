/*
 * Checks the category store built on a Robolectric application context. Rows go in through a
 * helper, then the child query, the string of derived ids and the name lookup are asserted. The
 * second test clears the update flag between two rounds of inserts and expects only the categories
 * inserted again to be listed, each with its latest title.
 */
package com.garlelor.andronewsapp.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.garlelor.andronewsapp.struct.CategoryStruct;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CategoriesTest {
    private final Categories mCategories = new Categories(RuntimeEnvironment.getApplication());

    /**
     * Each row gets the current time as its publication date; the parent id is what links it into
     * the tree.
     */
    private void insert(int id, int parentId, String title) {
        CategoryStruct category = new CategoryStruct();
        category.setId(id);
        category.setParent_id(parentId);
        category.setTitle(title);
        category.setPub_date(new Date());
        mCategories.insertCategories(category);
    }

    @Test
    public void treeOfChildrenDerivedIdsAndNames() {
        insert(10, 1, "NEWS");
        insert(78, 10, "ASIA");
        insert(79, 10, "EUROPE");
        insert(90, 78, "JAPAN");

        // Only the direct children of 10 count here: 78 and 79, not 90.
        assertEquals(2, mCategories.getCursorChildCategories("10").getCount());
        // The expected string is a depth-first walk: 10, then its child 78, then 78's child 90,
        // and only then 79. A category with no children, such as 79, yields just its own id.
        assertEquals("10-78-90-79", mCategories.getStringAllCategoriesIDDerived("10", "-"));
        assertEquals("79", mCategories.getStringAllCategoriesIDDerived("79", "-"));
        assertEquals("JAPAN", mCategories.getCategoriesName(90));
        assertNull(mCategories.getCategoriesName(5));
    }

    @Test
    public void onlyCategoriesOfTheLastFetchAreListed() {
        insert(10, 1, "NEWS");
        insert(78, 10, "ASIA");
        insert(79, 10, "EUROPE");
        mCategories.clearCategoriesUpdateFlag();
        insert(10, 1, "NEWS");
        insert(78, 10, "ASIA REGION");

        // 79 was not inserted again after the flag was cleared, so it is expected to drop out of
        // the tree.
        assertEquals("10-78", mCategories.getStringAllCategoriesIDDerived("10", "-"));
        assertEquals("ASIA REGION", mCategories.getCategoriesName(78));
    }
}
