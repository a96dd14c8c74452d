/*
 * Checks that choosing categories in SelectCategoriesActivity opens CategoriesActivity with those
 * categories, and that the choice is remembered for the next launch. It also checks that
 * CategoriesActivity lists only the saved feeds in its categories, together with a matching
 * message.
 */
package com.dalnoro.android.common.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnoro.android.common.R;
import com.dalnoro.android.common.feeds.FeedStore;
import com.jalvolin.pu.entities.Feed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SelectCategoriesActivityTest {

    static ListView options(SelectCategoriesActivity activity) {
        return (ListView)activity.findViewById(android.R.id.list);
    }

    @Test
    public void theChoiceOpensCategoriesActivityAndIsCheckedNextTime() {
        SelectCategoriesActivity activity = Robolectric.buildActivity(SelectCategoriesActivity.class).setup().get();
        assertEquals("Select categories", ((TextView)activity.findViewById(R.id.selectoptions_title)).getText().toString());
        // Five category options are shown. Positions 2 and 4 are Sports and Science, as the
        // started intent shows.
        assertEquals(5, options(activity).getCount());
        options(activity).setItemChecked(2, true);
        options(activity).setItemChecked(4, true);
        activity.findViewById(android.R.id.button1).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CategoriesActivity.class.getName(), started.getComponent().getClassName());
        // The extra holds the checked choices in the order they appear in the list.
        assertEquals(Arrays.asList("Sports", "Science"), started.getStringArrayListExtra(CategoriesActivity.EXTRA_CATEGORIES));

        SelectCategoriesActivity again = Robolectric.buildActivity(SelectCategoriesActivity.class).setup().get();
        // A new instance starts with the same two options checked, so the choice outlived the
        // first activity.
        assertEquals(Arrays.asList(false, false, true, false, true), checked(options(again)));
        options(again).setItemChecked(2, false);
        options(again).setItemChecked(4, false);
        again.findViewById(android.R.id.button1).performClick();
        // Confirming with nothing checked starts no activity and only finishes this one.
        assertNull(shadowOf(again).getNextStartedActivity());
        assertTrue(again.isFinishing());
    }

    static ArrayList<Boolean> checked(ListView list) {
        ArrayList<Boolean> checked = new ArrayList<>();
        for(int i = 0; i < list.getCount(); i++) {
            checked.add(list.isItemChecked(i));
        }
        return checked;
    }

    static CategoriesActivity open(String... categories) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CategoriesActivity.class)
            .putStringArrayListExtra(CategoriesActivity.EXTRA_CATEGORIES, new ArrayList<>(Arrays.asList(categories)));
        return Robolectric.buildActivity(CategoriesActivity.class, intent).setup().get();
    }

    static String message(CategoriesActivity activity) {
        return ((TextView)activity.findViewById(R.id.searchresults_message)).getText().toString();
    }

    @Test
    public void categoriesActivityListsTheSavedFeedsOfItsCategories() {
        Feed world = new Feed(1);
        world.setCategory("World");
        Feed sports = new Feed(3);
        sports.setCategory("Sports");
        // replace is true, so these copies overwrite any saved feeds with ids 1 and 3.
        new FeedStore().store(Arrays.asList(world, sports), true);

        CategoriesActivity activity = open("Sports", "Science");
        // Only feed 3 is in Sports or Science. The message joins the requested categories with a
        // comma and a space.
        assertEquals(Arrays.asList(sports), activity.getProvider().getFeeds().getItems());
        assertEquals("Sports, Science", message(activity));
        CategoriesActivity none = open("Business");
        assertTrue(none.getProvider().getFeeds().getItems().isEmpty());
        // With no saved feed in the category, the list is empty and the message says so, naming
        // the category.
        assertEquals("No saved feeds in Business", message(none));
    }
}
