/*
 * Runs the app's screens under Robolectric as the system would start them, then prints what each
 * screen ends up showing. If the query property is set, SearchableActivity is started with a
 * search intent, each requested nav button is pressed, and the screen is printed after every step.
 * If the screen property is categories, SelectCategoriesActivity has its options checked from the
 * categories property and is confirmed. CategoriesActivity is then built from the intent that
 * confirmation started. Background tasks run inline so that each print sees finished results.
 */
package com.dalnoro.android.common;

import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnoro.android.common.activities.BaseFeedActivity;
import com.dalnoro.android.common.activities.CategoriesActivity;
import com.dalnoro.android.common.activities.SearchableActivity;
import com.dalnoro.android.common.activities.SelectCategoriesActivity;
import com.jalvolin.pu.entities.Feed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Plays the host's part: starts the screens in Robolectric as Android would, lets their tasks
 * finish, and prints what they show. Not a test; the README gives the commands. Its input:
 * -Dquery: a search, as Android's search hands it to SearchableActivity;
 * -Dprovider with -Dcategories: the provider in the search's app data, and its categories;
 * -Dpress: the nav buttons to press in turn, as next,previous;
 * -Dscreen=categories: then SelectCategoriesActivity, confirmed with -Dcategories checked,
 * and CategoriesActivity as that choice opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    /**
     * How many toasts have already been printed, so that print reports only a toast shown since
     * its last call.
     */
    private int toastsShown;

    @Test
    public void launch() {
        // Runs each AsyncTask's background work directly on the calling thread instead of on a
        // pool, so the loaders' requests are done by the time the screen is printed.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Serves twice: as the categories in the search's app data, and as the options to check on
        // the select screen.
        ArrayList<String> categories = list("categories");
        String query = System.getProperty("query");
        if(query != null) {
            Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query)
                .setClass(RuntimeEnvironment.getApplication(), SearchableActivity.class);
            // App data is attached only when a provider is named; without it the intent carries
            // the query alone.
            if(System.getProperty("provider") != null) {
                Bundle appData = new Bundle();
                appData.putString(SearchableActivity.feedFilterClassName, System.getProperty("provider"));
                appData.putStringArrayList(CategoriesActivity.EXTRA_CATEGORIES, categories);
                intent.putExtra(SearchManager.APP_DATA, appData);
            }
            SearchableActivity activity = Robolectric.buildActivity(SearchableActivity.class, intent).setup().get();
            print(activity);
            for(String button : list("press")) {
                // Any word other than "next" presses the previous button; for example,
                // press=next,next,back presses next twice and then previous.
                activity.findViewById("next".equals(button) ? R.id.searchresults_next : R.id.searchresults_previous).performClick();
                // Runs whatever the click posted to the main looper, such as a task's
                // onPostExecute, before the screen is printed again.
                shadowOf(Looper.getMainLooper()).idle();
                System.out.println("Pressed " + button);
                print(activity);
            }
        }
        if("categories".equals(System.getProperty("screen"))) {
            SelectCategoriesActivity select = Robolectric.buildActivity(SelectCategoriesActivity.class).setup().get();
            ListView options = select.findViewById(android.R.id.list);
            System.out.println("== SelectCategoriesActivity: " + ((TextView)select.findViewById(R.id.selectoptions_title)).getText());
            for(int i = 0; i < options.getCount(); i++) {
                // Overrides the checks the screen restored from its preferences: an option is
                // checked exactly when its text is among the listed categories.
                options.setItemChecked(i, categories.contains(options.getItemAtPosition(i)));
                System.out.println((options.isItemChecked(i) ? "  [x] " : "  [ ] ") + options.getItemAtPosition(i));
            }
            select.findViewById(android.R.id.button1).performClick();
            // Null when confirming started no activity; the screen may then be finishing instead.
            Intent started = shadowOf(select).getNextStartedActivity();
            if(started == null) {
                System.out.println("Confirmed; finishing: " + select.isFinishing());
            }else{
                System.out.println("Confirmed; starts " + started.getComponent().getClassName() + " with "
                    + CategoriesActivity.EXTRA_CATEGORIES + "=" + started.getStringArrayListExtra(CategoriesActivity.EXTRA_CATEGORIES));
                // Builds CategoriesActivity from the very intent the select screen started, extras
                // included.
                print(Robolectric.buildActivity(CategoriesActivity.class, started).setup().get());
            }
        }
    }

    private static ArrayList<String> list(String property) {
        String value = System.getProperty(property, "");
        // A missing or empty property gives an empty list instead of a list holding one empty
        // entry; "next,previous" gives [next, previous].
        return new ArrayList<>(value.isEmpty() ? Arrays.<String>asList() : Arrays.asList(value.split(",")));
    }

    private void print(BaseFeedActivity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        System.out.println("Message: " + ((TextView)activity.findViewById(R.id.searchresults_message)).getText());
        // Lists only the feeds the provider's adapter holds, which are those its data provider
        // accepted.
        for(Feed feed : activity.getProvider().getFeeds().getItems()) {
            System.out.println("  " + feed.getFeedid() + " " + feed.getTitle() + " [" + feed.getCategory() + "]");
        }
        // A nav button is printed only while it is visible; CategoriesActivity hides both of them.
        for(int id : new int[]{R.id.searchresults_previous, R.id.searchresults_next}) {
            if(activity.findViewById(id).getVisibility() == View.VISIBLE) {
                System.out.println("Shows button: " + ((TextView)activity.findViewById(id)).getText());
            }
        }
        // shownToastCount counts every toast shown so far in the run, so comparing it with the
        // last printed count reports only a toast that is new.
        if(ShadowToast.shownToastCount() > toastsShown) {
            toastsShown = ShadowToast.shownToastCount();
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
