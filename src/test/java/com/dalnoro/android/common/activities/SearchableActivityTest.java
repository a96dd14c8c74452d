/*
 * Drives SearchableActivity through Robolectric against a feed server process that is started once
 * for the whole class. It checks listing, paging, the offline fallback to feeds saved on the
 * device, the choice of provider through the search's app data, the page cache, and the progress
 * bars and messages. Background tasks run in place and the helpers idle the main looper, so each
 * search or button press has finished before its asserts run. Later searches see the feeds that
 * earlier searches in the same test saved, and several expectations depend on that.
 */
package com.dalnoro.android.common.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dalnoro.android.common.R;
import com.dalnoro.android.common.feeds.DefaultFeedIndex;
import com.dalnoro.android.common.feeds.FeedStore;
import com.dalnoro.android.common.providers.ArticleProvider;
import com.dalnoro.android.common.providers.CategoryProvider;
import com.dalnoro.android.common.providers.DownloadProvider;
import com.jalvolin.pu.entities.Feed;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchableActivityTest {

    private static Process server;

    /** Starts the stand-in feed server on the port of feedServerUrl */
    @BeforeClass
    public static void startServer() throws Exception {
        // inheritIO sends the server's output to the test run's console.
        server = new ProcessBuilder("python3", "stubs/feed_server.py", "8347").inheritIO().start();
        // Polls the port up to 100 times, 100 ms apart, and returns on the first connection. If
        // the port never opens, setup carries on and the searches reach no server.
        for(int i = 0; i < 100; i++) {
            try(Socket socket = new Socket("localhost", 8347)) {
                return;
            }catch(java.io.IOException e) {
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    @Before
    public void runTasksInPlace() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static SearchableActivity search(String query, Bundle appData) {
        // ACTION_SEARCH with SearchManager.QUERY is the form in which the platform hands a search
        // to an activity. setup takes the activity through create, start and resume, so the first
        // search has run by the time it returns.
        Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query)
            .setClass(RuntimeEnvironment.getApplication(), SearchableActivity.class);
        if(appData != null) {
            intent.putExtra(SearchManager.APP_DATA, appData);
        }
        return Robolectric.buildActivity(SearchableActivity.class, intent).setup().get();
    }

    static List<Integer> listed(BaseFeedActivity activity) {
        // Reads the ids of what the provider lists at the moment, which is the current page.
        return ids(activity.getProvider().getFeeds().getItems());
    }

    static String message(SearchableActivity activity) {
        return ((TextView)activity.findViewById(R.id.searchresults_message)).getText().toString();
    }

    static int visibility(SearchableActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    static void press(SearchableActivity activity, int buttonId) {
        activity.findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void searchListsServerFeedsAndFindsThemLaterOffline() {
        SearchableActivity activity = search("space climate", null);
        // While online, the server's hits for the two words are listed, and both bars end up
        // hidden.
        assertEquals(Arrays.asList(5, 10), listed(activity));
        assertEquals(" Results for: space climate", message(activity));
        assertEquals(View.GONE, visibility(activity, R.id.searchresults_progressbar_linear));
        assertEquals(View.GONE, visibility(activity, R.id.searchresults_progressbar_indeterminate));

        ConnectivityManager cm = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network makes the second search treat the device as offline. It
        // still lists 5 and 10 from what the first search saved, and it toasts that the internet
        // is unavailable.
        shadowOf(cm).setActiveNetworkInfo(null);
        SearchableActivity offline = search("space climate", null);
        assertEquals(Arrays.asList(5, 10), listed(offline));
        assertEquals("Internet unavailable", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pagesGoForwardToNewFeedsAndBackToThoseShown() {
        SearchableActivity activity = search("report", null);
        // Pages hold five feeds. "report" yields 12 feeds, so page three holds only 11 and 12. On
        // page one, previous is invisible but can still be clicked, which gives a toast.
        assertEquals(Arrays.asList(1, 2, 3, 4, 5), listed(activity));
        assertEquals(View.VISIBLE, visibility(activity, R.id.searchresults_next));
        assertEquals(View.INVISIBLE, visibility(activity, R.id.searchresults_previous));
        press(activity, R.id.searchresults_previous);
        assertEquals("No more results that way", ShadowToast.getTextOfLatestToast());

        press(activity, R.id.searchresults_next);
        assertEquals(Arrays.asList(6, 7, 8, 9, 10), listed(activity));
        assertEquals("Page 2 for: report", message(activity));
        assertEquals(View.VISIBLE, visibility(activity, R.id.searchresults_previous));
        press(activity, R.id.searchresults_next);
        assertEquals(Arrays.asList(11, 12), listed(activity));
        assertEquals(View.INVISIBLE, visibility(activity, R.id.searchresults_next));
        // Resetting clears the earlier toast, so the next assert proves that this press made a new
        // one.
        ShadowToast.reset();
        press(activity, R.id.searchresults_next);
        assertEquals("No more results that way", ShadowToast.getTextOfLatestToast());

        // Going back shows the pages already seen, and page one's message returns to its first
        // form.
        press(activity, R.id.searchresults_previous);
        assertEquals(Arrays.asList(6, 7, 8, 9, 10), listed(activity));
        assertEquals(View.VISIBLE, visibility(activity, R.id.searchresults_next));
        press(activity, R.id.searchresults_previous);
        assertEquals(Arrays.asList(1, 2, 3, 4, 5), listed(activity));
        assertEquals(" Results for: report", message(activity));

        // A progress of 50 marks a load as running, so next is refused with a toast and the page
        // stays as it was.
        activity.updateProgressBars(50);
        press(activity, R.id.searchresults_next);
        assertEquals("Please wait.", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(1, 2, 3, 4, 5), listed(activity));
    }

    static Bundle appData(Class providerClass, String... categories) {
        Bundle bundle = new Bundle();
        // The provider is named by its class name, and the categories travel alongside it for
        // CategoryProvider.
        bundle.putString(SearchableActivity.feedFilterClassName, providerClass.getName());
        bundle.putStringArrayList(CategoriesActivity.EXTRA_CATEGORIES, new ArrayList<>(Arrays.asList(categories)));
        return bundle;
    }

    @Test
    public void theProviderNamedInTheAppDataKeepsTheList() {
        // Only feed 10 is saved on the device before the first search.
        search("space", null);
        assertEquals(Arrays.asList(10), listed(search("report", appData(DownloadProvider.class))));
        // Now 10 and 1 to 5 are saved, and they fill the page of each search.
        assertEquals(Arrays.asList(10, 3), listed(search("report", appData(CategoryProvider.class, "Sports", "Science"))));
        // Only feeds 1 and 3 among the saved feeds carry content. String.class is not a provider,
        // and with it every saved feed passes. The page of five then shows 10 first, because 10
        // was saved first.
        assertEquals(Arrays.asList(1, 3), listed(search("report", appData(ArticleProvider.class))));
        assertEquals(Arrays.asList(10, 1, 2, 3, 4), listed(search("report", appData(String.class))));
    }

    @Test
    public void addFeedsListsTheOthersOnlyWhenAskedAndElsePopsThemUp() {
        SearchableActivity activity = search("nothing", appData(CategoryProvider.class, "Sports"));
        Feed sports = new Feed(3);
        sports.setCategory("Sports");
        Feed world = new Feed(1);
        world.setTitle("World report");
        // Feed 3 fits the Sports filter, so it is listed. Feed 1 does not fit, so with these flags
        // it appears by its title in a popup instead.
        activity.getProvider().addFeeds(Arrays.asList(sports, world), true, true);
        assertEquals(Arrays.asList(3), listed(activity));
        AlertDialog popup = (AlertDialog)ShadowDialog.getLatestDialog();
        assertEquals(Arrays.asList("World report"), Arrays.asList(shadowOf(popup).getItems()));
        // With the first flag false, feed 1 is not listed. With both flags false, it is listed
        // after 3 even though it does not fit the filter.
        activity.getProvider().addFeeds(Arrays.asList(world), false, true);
        assertEquals(Arrays.asList(3), listed(activity));
        activity.getProvider().addFeeds(Arrays.asList(world), false, false);
        assertEquals(Arrays.asList(3, 1), listed(activity));
    }

    @Test
    public void aSearchThatFindsNothingEndsWithNoFeedsAndNoProgress() {
        SearchableActivity activity = search("nothing", null);
        assertTrue(listed(activity).isEmpty());
        // A search with no hits leaves the message empty and both bars hidden, so no load appears
        // unfinished.
        assertEquals("", message(activity));
        assertEquals(View.GONE, visibility(activity, R.id.searchresults_progressbar_linear));
        assertEquals(View.GONE, visibility(activity, R.id.searchresults_progressbar_indeterminate));
    }

    static List<Feed> feeds(int from, int to) {
        List<Feed> feeds = new ArrayList<>();
        for(int id = from; id < to; id++) {
            feeds.add(new Feed(id));
        }
        return feeds;
    }

    @Test
    public void addToCacheKeepsToItsBoundsAndCapacity() {
        SearchableActivity activity = search("nothing", null);
        // An offset past the end or below zero adds nothing and returns 0, while offset 0 adds all
        // three. The next call puts 3 at position 1 and skips 2, which is already cached, giving
        // 0, 3, 1, 2 and a return value of 1.
        assertEquals(0, activity.addToCache(1, feeds(0, 3)));
        assertEquals(0, activity.addToCache(-1, feeds(0, 3)));
        assertEquals(3, activity.addToCache(0, feeds(0, 3)));
        assertEquals(1, activity.addToCache(1, feeds(2, 4)));
        assertEquals(Arrays.asList(0, 3, 1, 2), ids(activity.getCachedFeeds(0)));
        // The capacity is ten pages of five: 4 cached and 50 added drop the first 4.
        assertEquals(46, activity.addToCache(4, feeds(100, 150)));
        // After trimming, the cache starts at 100, and offset 50 lies past its end, so that page
        // is empty.
        assertEquals(Arrays.asList(100, 101, 102, 103, 104), ids(activity.getCachedFeeds(0)));
        assertTrue(activity.getCachedFeeds(50).isEmpty());
    }

    static List<Integer> allPages(String query, int pages) {
        // Gathers the ids across the given number of pages, pressing next after each page except
        // the last.
        SearchableActivity activity = search(query, null);
        List<Integer> listed = new ArrayList<>(listed(activity));
        for(int page = 1; page < pages; page++) {
            press(activity, R.id.searchresults_next);
            listed.addAll(listed(activity));
        }
        return listed;
    }

    @Test
    public void pagesPastTheCacheGoOnThroughDownloadsAndTheIndex() {
        // 13 pages of five, more than the cache's ten pages hold.
        List<Feed> titled = feeds(100, 165);
        List<Feed> indexed = feeds(200, 265);
        for(Feed feed : titled) {
            feed.setTitle("Alpha " + feed.getFeedid());
        }
        for(Feed feed : indexed) {
            feed.setTitle("Item " + feed.getFeedid());
        }
        new FeedStore().store(titled, true);
        new FeedStore().store(indexed, true);
        new DefaultFeedIndex(RuntimeEnvironment.getApplication()).index("beta", indexed);
        // Getting all 65 ids in saved order across 13 pages shows that paging beyond the cache
        // continues without gaps or repeats.
        assertEquals(ids(titled), allPages("alpha", 13));
        assertEquals(ids(indexed), allPages("beta", 13));
    }

    static List<Integer> ids(List<Feed> feeds) {
        List<Integer> ids = new ArrayList<>();
        for(Feed feed : feeds) {
            ids.add(feed.getFeedid());
        }
        return ids;
    }
}
