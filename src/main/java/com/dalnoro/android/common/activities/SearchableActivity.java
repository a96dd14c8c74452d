/*
 * Runs a paged feed search inside an activity and fills each page from up to four sources in turn:
 * the in-memory cache, feeds already downloaded, the local feed search index, and finally a remote
 * server request. searchPage drives this pipeline and collects up to one page of results into a
 * single list. It then hands that list to showResults, which moves the page offset, appends new
 * feeds to the cache and displays them. The progress counter, page offset and no-more flag are
 * shared between the UI thread and RemoteSearchTask callbacks. startSearch must reset this state
 * before searchPage(0) runs, because searchPage refuses to start while progress is between 1 and
 * 99.
 */
package com.dalnoro.android.common.activities;

import android.app.SearchManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnoro.android.common.R;
import com.dalnoro.android.common.display.ViewDataProvider;
import com.dalnoro.android.common.display.ViewDataProvider.SearchEvent;
import com.dalnoro.android.common.display.ViewDataProvider.SearchListener;
import com.dalnoro.android.common.feeds.DefaultFeedIndex;
import com.dalnoro.android.common.feeds.FeedIndex;
import com.dalnoro.android.common.feeds.FeedMapper;
import com.dalnoro.android.common.feeds.FeedStore;
import com.dalnoro.android.common.providers.ArticleProvider;
import com.dalnoro.android.common.providers.CategoryProvider;
import com.dalnoro.android.common.providers.DataProvider;
import com.dalnoro.android.common.providers.DownloadProvider;
import com.dalnoro.android.common.remote.RemoteRequest;
import com.dalnoro.android.common.search.DownloadSearcher;
import com.dalnoro.android.common.search.Matchers.Matcher;
import com.dalnoro.android.common.tasks.TaskKeys;
import com.bc.android.core.loader.BaseLoader;
import com.bc.android.core.results.ResultSink;
import com.bc.android.core.ui.ToastManager;
import com.bc.android.core.util.Logger;
import com.bc.android.core.util.TextUtils;
import com.bc.search.index.SearchIndex;
import com.bc.search.index.SearchIndex.Callback;
import com.bc.search.index.SearchIndex.LimitedCallback;
import com.bc.search.index.SearchIndex.SearchException;
import com.jalvolin.pu.entities.Feed;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Registers itself as the feed controller's search listener in doCreate, so onSearchEvent
 * refreshes the results message and navigation after each search event.
 */
public class SearchableActivity extends BaseFeedActivity implements SearchListener{
    
    /**
     * Key inside the search intent's APP_DATA bundle whose value names the provider class that
     * createDataProvider should build.
     */
    public static String feedFilterClassName = 
            SearchableActivity.class.getName() +".FeedFilterClassName";
    
    private String query;
    
    /**
     * Kept so updateProgress can tell whether the message view still shows the "searching" text
     * and clear only that text.
     */
    private String searchingMessage;
    
    /**
     * Number of matches taken from existing downloads for the current query, used as the start
     * position for the next download search.
     */
    private int existingOffset;
    /**
     * Number of ids taken from the local feed index for the current query, used as the start
     * position for the next index search.
     */
    private int indexOffset;
    /**
     * Pages are stored back to back, so page n starts at n times the page size; holds at most
     * getCacheCapacity feeds.
     */
    private List<Feed> cachedFeeds;
    
    // Set once the server returned fewer results than requested
    private final AtomicBoolean noMoreResults = new AtomicBoolean(false);
    /**
     * Page currently shown; -1 means no page has been displayed yet for the query, so the first
     * showResults(page 0) counts as moving forward.
     */
    private final AtomicInteger pageOffset = new AtomicInteger(-1);
    /**
     * Percent from 0 to 100; values strictly between 0 and 100 mean a search is running and block
     * searchPage.
     */
    private final AtomicInteger progress = new AtomicInteger(0);

    private FeedIndex feedIndex;
 
    private RemoteRequest searchTask;
    private AsyncTask indexTask;
    private AsyncTask storeTask;
    
    /**
     * Cancels the remote, index and store tasks and drops the references, so results from an old
     * query cannot arrive after a reset.
     */
    private void cancelTasks() {
        cancelTask(searchTask);
        searchTask = null;
        cancelTask(indexTask);
        indexTask = null;
        cancelTask(storeTask);
        storeTask = null;
    }
    
    /**
     * hasNoMore() true means the last server page came back short, so next is hidden. Previous shows
     * only past the first page.
     */
    private void updateNavigation() {
        
        // Exceptions are logged, so a missing button view never breaks the search flow.
        try{

            final int offset = this.getPageOffset();
            
            final boolean noMore = hasNoMore();
            Logger.getInstance().log(getClass(),  
                "SearchFeeds. Updating search nav state. offset: {0}, has more results: {1}",
                offset, !noMore);
        
            int nextVis = noMore
                    ?View.INVISIBLE
                    :View.VISIBLE;
            
            this.setViewVisibility(R.id.searchresults_next, nextVis);

            int previousVis = offset > 0
                    ?View.VISIBLE
                    :View.INVISIBLE;
                        
            this.setViewVisibility(R.id.searchresults_previous, previousVis);
            
        }catch(Exception e) {
        
            Logger.getInstance().log(this.getClass(), e);
        }
    }
    
    /**
     * True while a remote request is in flight: RemoteSearchTask reports 40 at start, 44 on start
     * and 75 on finish, all inside [40, 85); non-remote paths jump straight to 85.
     */
    private boolean isMidProgress() {
        final int p = getProgress();
        return p >= 40 && p < 85;
    }
    
    /**
     * Any value from 1 to 99 counts as busy; 0 (reset) and 100 (done) both allow a new search.
     */
    private boolean isInProgress() {
        final int p = getProgress();
        return p > 0 && p < 100;
    }
    
    private int getProgress() {
        synchronized (progress) {
            return progress.get();
        }
    }
    
    /**
     * Called again on every startSearch, and each call replaces the button's previous click
     * listener.
     */
    private void setupNavButton(int buttonId, final boolean forward) {
        
        final View nav = findViewById(buttonId);
        
        if(nav != null) {

            nav.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    int po = getPageOffset();
                    // Going forward is refused once the server reported a short page; going back
                    // is refused on page 0 or before any page is shown (offset -1).
                    if((forward && hasNoMore()) ||
                            (!forward && po <= 0)) {
                        ToastManager.getInstance().show(v.getContext(), R.string.msg_nomoreresultsthatway, Toast.LENGTH_LONG);
                    }else{
                        try{
                            searchPage(forward ? po + 1 : po - 1);
                        }catch(RuntimeException e) {
                            Logger.getInstance().log(getClass(), e);
                        }
                    }
                }
            });
        }
    }
    
    /**
     * Returns true only when a RemoteSearchTask was actually started, which tells searchPage to
     * leave the final progress updates to the task.
     */
    private boolean startRemoteSearch(final Collection<Feed> searchresults, 
            final List<Integer> feedIds,
            final int pageNumber, final int offset, final int limit) { 
        
        boolean started = false;
        
        try{
            
            if(this.query != null) {
                
                if(!TextUtils.isInternetAvailable(this)) {
                    
                    ToastManager.getInstance().show(this, R.string.err_internetunavailable, Toast.LENGTH_LONG);
                    
                }else{
                    
                    // A request already between 40 and 84 percent is left running; a toast is
                    // shown instead of starting a second one.
                    if(this.isMidProgress()) {
                        String alreadyRunning = getString(R.string.msg_pleasewait) + " " + getString(R.string.msg_searchingfeeds);
                        ToastManager.getInstance().show(this, alreadyRunning, Toast.LENGTH_SHORT);
                        
                    }else{
                        
                        // Any earlier task that is still running is cancelled before its field is
                        // overwritten.
                        this.cancelTask(this.searchTask);
                        
                        this.searchTask = new RemoteSearchTask(this, searchresults, feedIds, query, pageNumber, offset, limit);

                        Logger.getInstance().log(this.getClass(),  
                                "SearchFeeds. Searching for {0} in remote server, offset: {1}, limit: {2}",
                                query, offset, limit);

                        this.searchTask.start();
                        
                        started = true;
                    }
                }
            }
        }catch(Exception e) {
            
            // Marks the search as finished, so the user can search again after a failure.
            this.updateProgressBars(100);
            
            ToastManager.getInstance().show(this, "Failed to run searchresults", Toast.LENGTH_LONG);
            
            Logger.getInstance().log(Log.WARN, this.getClass(), "SearchFeeds.", e);
        }
        
        return started;
    }
    
    private void logIndexOutOfBounds(int index, int size) {
        Logger.getInstance().log(Log.DEBUG, this.getClass(), 
            "SearchFeeds. The targeted index is out of bounds. Index {0}, size: {1}", index, size);
    }
    
    /**
     * Only a task whose status is RUNNING is cancelled; a pending or finished task is left as it
     * is.
     */
    private void cancelTask(AsyncTask task) {
        try{
            if(task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
                task.cancel(true);
            }
        }catch(Exception e) {
            Logger.getInstance().log(this.getClass(), e);
        }
    }
    
    /**
     * Records the progress value and, once it reaches 100, clears the searching message
     * @param v The progress value
     */
    private void updateProgress(int v) {
        
        try{
            
            synchronized(progress) {
                
                Logger.getInstance().log(this.getClass(), 
                        "Updating progress to: {0} percent", v);

                progress.set(v);

                // At 100 the "searching" text is cleared only if it is still shown, so a results
                // message set earlier by onSearchEvent survives.
                if(v >= 100) {
                    ListView listView = this.resolveListView(null);
                    TextView messageView = findViewById(R.id.searchresults_message);
                    if(listView != null && messageView != null) {
                        if(TextUtils.isEqual(searchingMessage, messageView.getText())) {
                            setResultsMessage(listView, messageView, "");
                        }
                    }
                }
            }
        }catch(Exception e) {
            Logger.getInstance().log(this.getClass(), e);
        }
    }
    
    @Override
    public int[] getOptionalViewIds() {
        return null;
    }
    
    /**
     * Created lazily on first use and reused afterwards, including from the background index task.
     */
    public FeedIndex getFeedIndex() {
        if(this.feedIndex == null) {
            this.feedIndex = new DefaultFeedIndex(this);
        }
        return this.feedIndex;
    }

    @Override
    public int getLayoutId() {
        return R.layout.searchresults;
    }
    
    /**
     * Add feeds to the cache
     * @param index The index at which to add the feeds
     * @param feeds The feeds to add
     * @return The number of feeds added
     */
    public int addToCache(int index, List<Feed> feeds) { 
        
        int added = 0;
        
        final int size = this.cachedFeeds.size();

        // Index equal to size appends; anything outside 0..size is only logged and nothing is
        // added.
        if(index >= 0 && index <= size) {
            
            if(index == size) {
                
                for(Feed feed:feeds) {
                    // Feeds already cached are skipped, so a feed appears at most once in the
                    // cache.
                    if(!this.cachedFeeds.contains(feed)) {
                        if(this.cachedFeeds.add(feed)) {
                            ++added;
                        }
                    }
                }
                
            }else{
                
                for(Feed feed:feeds) {
                    if(!this.cachedFeeds.contains(feed)) {
                        // Offsetting by added keeps the inserted feeds in their given order, e.g.
                        // inserting A, B at 3 puts A at 3 and B at 4.
                        this.cachedFeeds.add(index+added, feed);
                        ++added;
                    }
                }
            }

            // The oldest feeds at the front are dropped to stay within capacity. For example, with
            // capacity 100 and size 95, appending 10 gives 105, so the first 5 are removed and 10
            // - 5 = 5 is returned.
            if(this.cachedFeeds.size() > getCacheCapacity()) {
                
                int excess = this.cachedFeeds.size() - getCacheCapacity();
                
                this.cachedFeeds.subList(0, excess).clear();

                added -= excess;
            }
            
        }else{

            logIndexOutOfBounds(index, size);
        }
        
        Logger.getInstance().log(this.getClass(), 
           "SearchFeeds. Added {0} items to cache. Cache size after: {1}", 
                added, this.cachedFeeds.size());
        
        return added;
    }
    
    @Override
    protected int fillResults(Collection<Feed> feeds, ResultSink<Feed> sink, 
        boolean showOthersInPopup, boolean addSelfOnly) {

        // Passes the flags through to the provider unchanged and returns the number of feeds
        // given.
        ViewDataProvider provider = getProvider();
        
        provider.addFeeds(feeds, showOthersInPopup, addSelfOnly);
        
        return TextUtils.sizeOf(feeds, 0);
    }
    
    /**
     * Returns the count from displayFeeds, or 0 when nothing was displayed; when updatesProgress
     * is set, the bar always ends at 100, even on an exception.
     */
    public int showResults(List<Feed> feeds, int pageNumber, 
            boolean addAsAdditionalResults, boolean updatesProgress) {
        
        int added = 0;
        try{
            
            if(updatesProgress) {
                this.updateProgressBars(90);
            }
            
            int size = feeds.size();
            
            // An empty page changes neither the offset nor the display.
            if(size > 0) {
                
                List<Feed> displaying = getProvider().getFeeds().getItems();
                
                int po = this.getPageOffset();
                
                boolean add = addAsAdditionalResults;

                // Going back to an earlier page makes later pages reachable again, so the no-more
                // flag is cleared and the page is redrawn.
                if(pageNumber < po) {
                    this.setPageOffset(pageNumber);
                    this.setHasNoMore(false);
                    add = true;
                }else if(pageNumber == po) {
                    if(!add){
                        Logger.getInstance().log(this.getClass(),  
                            "SearchFeeds. Already displaying {0} feeds at page number: {1}", 
                            displaying.size(), pageNumber);
                    }else{
                        this.addToCache(this.cachedFeeds.size(), feeds);
                    }
                }else{
                    // Moving to a later page records it as current and appends its feeds to the
                    // end of the cache.
                    this.setPageOffset(pageNumber);
                    this.addToCache(this.cachedFeeds.size(), feeds);
                    add = true;
                }
                
                if(add) {

                    Logger.getInstance().log(this.getClass(), 
                         "SearchFeeds. Displaying {0} {1} feeds after searching for {2}. "
                         + "Page number transition: {3} -> {4}", 
                          feeds.size(), (addAsAdditionalResults?"additional":""), query, 
                          po, this.pageOffset);  

                    // Feeds of another page than the one shown take its place.
                    added = displayFeeds(feeds, addAsAdditionalResults && pageNumber == po);
                }
            }
            
        }finally{
            
            if(updatesProgress) {
                this.updateProgressBars(100);
            }
        }
        
        return added;
    }
    
    /**
     * Prefers the controller's list view and falls back to the argument when that is null or
     * throws.
     */
    public ListView resolveListView(ListView listView) {
        ListView resolved;
        try{
            resolved = this.getFeedController().getListView();
        }catch(Exception e) {
            Logger.getInstance().log(this.getClass(), e);
            resolved = null;
        }
        return resolved != null ? resolved : listView;
    }

    @Override
    protected void handleIntent(final Intent intent) {
        
        // Intents with any other action are ignored.
        if(Intent.ACTION_SEARCH.equals(intent.getAction())) {
            
            try{
            
                final String newQuery = intent.getStringExtra(SearchManager.QUERY);

                Logger.getInstance().log(Log.DEBUG, this.getClass(),  
                    "SearchFeeds. Handling search intent. Query previous: {0}, current: {1}", 
                    this.query, newQuery);
                
                // Must run before searchPage(0): it resets progress to 0, otherwise searchPage
                // would refuse with "please wait".
                startSearch(newQuery);

                searchPage(0);
                
            }catch(RuntimeException e) {
                
                this.updateProgressBars(100);
                
                Logger.getInstance().log(Log.WARN, this.getClass(), "SearchFeeds.", e);
            }
        }
    }
    
    @Override
    protected void doCreate(Bundle savedInstanceState) {

        super.doCreate(savedInstanceState);

        // Sized for the full capacity; the existing list is kept if doCreate runs again.
        if(this.cachedFeeds == null) {
            this.cachedFeeds = new ArrayList<>(this.getCacheCapacity());
        }

        this.getFeedController().setListener(this);
    }
    
    @Override
    public void onSearchEvent(SearchEvent event) {
        
        try{
            String searchResultsMsg = this.getResultsMessage();

            Logger.getInstance().log(Log.VERBOSE, this.getClass(), "SearchFeeds. Search results message: " + searchResultsMsg);

            ListView listView = this.resolveListView(null);

            this.setResultsMessage(listView, this.findViewById(R.id.searchresults_message), searchResultsMsg);

            this.updateNavigation();
            
        }catch(Exception e) {
            Logger.getInstance().log(this.getClass(), e);
        }
    }
    
    /**
     * Runs the index update on a background AsyncTask and cancels any index task still running
     * first.
     */
    public void indexFeeds(final String query, final Collection<Feed> feeds) {
        
        if(feeds != null && !feeds.isEmpty()) {

            this.cancelTask(indexTask);

            indexTask = new AsyncTask(){
                @Override
                protected Object doInBackground(Object[] params) {
                    try{
                        getFeedIndex().index(query, feeds);
                    }catch(RuntimeException e) {
                        Logger.getInstance().log(Log.WARN, this.getClass(), "SearchFeeds. ", e);
                    }
                    return params;
                }
            };

            indexTask.execute();    
        }
    }
    
    /**
     * Stores the feeds on a background AsyncTask and cancels any earlier store task that is still
     * running.
     */
    public void saveFeeds(final List<Feed> feeds) {
        if(feeds != null && !feeds.isEmpty()) {
            this.cancelTask(storeTask);

            storeTask = new AsyncTask(){
                @Override
                protected Object doInBackground(Object[] params) {
                    try{
                        new FeedStore().store(feeds, true);
                    }catch(RuntimeException e) {
                        Logger.getInstance().log(Log.WARN, this.getClass(), "SearchFeeds. ", e);
                    }
                    return params;
                }
            };

            storeTask.execute();    
        }
    }
    
    /**
     * Adds only while the collection holds fewer than one page, and only when the feed is not
     * already present (and, if asked, not cached). For example, with a page size of 20, a 21st
     * feed is refused.
     */
    protected boolean addFeedIfNew(Collection<Feed> feeds, Feed feed, boolean alsoChecksCache) {
        if(feeds.size() < this.getPageSize() && 
                !feeds.contains(feed) && 
                (!alsoChecksCache || !cachedFeeds.contains(feed))) {
            return feeds.add(feed);
        }
        return false;
    }
    
    /**
     * Read from resources on each call; the cache capacity and page offsets all derive from it.
     */
    public final int getPageSize() {
        return this.getResources().getInteger(R.integer.searchPageSize);
    }
    
    protected void startSearch(String newQuery) {

        Logger.getInstance().log(this.getClass(),  "SearchFeeds. Resetting activity");

        // Tasks are cancelled before the state they write into is cleared.
        this.cancelTasks();

        this.updateProgressBars(0);
        
        // Reset so the Next button works for the new query.
        this.setHasNoMore(false); 
        
        Logger.getInstance().log(this.getClass(),  "SearchFeeds. No more results: {0}, query: {1}", 
                this.hasNoMore(), newQuery);

        this.query = newQuery;
        
        this.cachedFeeds.clear();
        
        // -1 makes the first showResults for page 0 count as a forward move, which caches and
        // shows it.
        this.setPageOffset(-1); 
        
        this.resetListing();

        Button previousButton = findViewById(R.id.searchresults_previous);
        this.setButtonVisibility(previousButton, View.INVISIBLE);

        Button nextButton = findViewById(R.id.searchresults_next);
        this.setButtonVisibility(nextButton, View.INVISIBLE);

        // Re-attached on each new query; buttons stay hidden until updateNavigation shows them.
        this.setupNavButton(R.id.searchresults_previous, false);
        this.setupNavButton(R.id.searchresults_next, true);

        searchingMessage = getString(R.string.msg_searching_for_s, newQuery);
        
        TextView msgView = findViewById(R.id.searchresults_message);

        ListView listView = this.resolveListView(null);
        
        this.setResultsMessage(listView, msgView,  searchingMessage);
        
        // Both source offsets restart, so the downloads and the index are read from their
        // beginning for the new query.
        this.existingOffset = 0;
        this.indexOffset = 0;
    }
    
    @Override
    protected void initListeners(){
        // Fires an empty event so the results message and navigation buttons start in a consistent
        // state.
        onSearchEvent(new SearchEvent() {});
    }
    
    /**
     * Fills results from the cache, then downloads, then the local index, then the server, moving
     * to the next source only while fewer than a page of feeds is found. Progress steps 7, 14, 21,
     * 30 and 35 mark the stages.
     */
    protected void searchPage(final int pageNumber) {

        // A single search at a time: a request during any running stage only shows a toast.
        if(this.isInProgress()) {
            
            ToastManager.getInstance().show(this, R.string.msg_pleasewait, Toast.LENGTH_SHORT);
            
            return;
        }

        this.updateProgressBars(7);
        
        Logger.getInstance().log(Log.DEBUG, this.getClass(),  
            "SearchFeeds. Handling search at page number: {0}", 
            pageNumber);
        
        final List<Feed> results = new ArrayList<>();
        
        // cachedPage is a live view of cachedFeeds, so its feeds are copied into results before
        // anything changes the structure of the cache.
        // Page n starts n page sizes into the cache.
        final Collection<Feed> cachedPage = getCachedFeeds(pageNumber * getPageSize());
        
        // Cached feeds are not checked against the cache itself, since they come from it.
        for(Feed feed:cachedPage) {
            this.addFeedIfNew(results, feed, false);
        }
        
        this.updateProgressBars(14);
        
        final int pageSize = this.getPageSize();
        
        boolean searchingRemoteServer = false;

        int resultSize = results.size();
        
        if(resultSize < pageSize) {

            int offset = this.existingOffset;

            // Only the missing part of the page is requested, e.g. page size 20 with 5 cached asks
            // for 15.
            int limit = pageSize - resultSize;
            
            // Loads every stored download (start 0, count -1) and searches them in memory.
            List<Feed> downloads = new FeedStore().load(getDownloads(), 0, -1);

            DownloadSearcher searcher = new DownloadSearcher();
            
            // The matcher adds the matched feed to results directly; its return value reports
            // whether it was added.
            Matcher<String, Feed, Feed> m = new Matcher<String, Feed, Feed>(){
                @Override
                public boolean matches(String query, Feed item, Feed matchedValue) {
                    return addFeedIfNew(results, matchedValue, true);
                }
            };
            
            this.updateProgressBars(21);
            
            Logger.getInstance().log(Log.VERBOSE, this.getClass(),  
                "SearchFeeds. Searching for {0} in existing downloads, offset: {1}, limit: {2}", 
                query, offset, limit);
            
            searcher.search(query, downloads, offset, limit, m);
            
            // Adds only the matches added by this stage: 5 before and 20 after adds 15.
            this.existingOffset += (results.size() - resultSize);

            Logger.getInstance().log(this.getClass(),  
                "SearchFeeds. Found {0} results searching for {1} in existing downloads, offset: {2}, limit: {3}", 
                    results.size(), query, this.existingOffset, limit);
        }
        
        // A copy, since the index stage below adds to results while the task indexes.
        this.indexFeeds(query, new ArrayList<>(results));
        
        // Stays empty when the page is full before the index stage, so no feed ids are sent to the
        // server.
        List<Integer> feedIds = Collections.EMPTY_LIST;

        if(results.size() < pageSize) {

            this.updateProgressBars(30);
            
            int offset = this.indexOffset;

            int limit = pageSize - results.size();
            
            // Collects ids that the index found but could not resolve to a feed; they go to the
            // server as "feedids".
            feedIds = new ArrayList<>(limit);

            final FeedIndex index = this.getFeedIndex();
            
            final List<Integer> unresolvedIds = feedIds;

            Callback<Integer> cb = new Callback<Integer>(){
                @Override
                public boolean accept(String word, Integer feedId) {
                    Feed feed = index.getFeed(feedId, null);
                    if(feed != null) {
                        return addFeedIfNew(results, feed, true);
                    }
                    // An unresolved id is kept for the server and counted as accepted.
                    return unresolvedIds.add(feedId);
                }
            };
            
            LimitedCallback<Integer> limitedCallback = new LimitedCallback<>(cb, 0, limit);
            
            int found;
            
            try{
            
                // The index is released in the finally block, whether the open succeeds, fails or
                // returns null.
                SearchIndex searchIndex = index.openSearchIndex(false);

                if(searchIndex != null) {

                    Logger.getInstance().log(Log.VERBOSE, this.getClass(),  
                        "SearchFeeds. Searching for {0} in feed search index", query);

                    found = searchIndex.search(this.query, limitedCallback, offset, limit);
                }else{
                    found = 0;
                }
            
            }catch(SearchException e) {
                
                Logger.getInstance().log(Log.WARN, this.getClass(),  
                    "SearchFeeds. Unexpected exception", e);
                
                found = 0;
                
            }finally{
                
                index.release();
            }
            
            // Advances by the count the index reported, so the next page continues after these
            // hits.
            this.indexOffset += found;
            
            Logger.getInstance().log(this.getClass(),  
                "SearchFeeds. Found {0} results and {1} feedids, " 
                + "searching for {2} in feed search index, offset: {3}, limit: {4}", 
                found, feedIds.size(), query, offset, limit);
        }
        
        this.updateProgressBars(35);
        
        if(results.size() < pageSize) {
            // The server gets an absolute offset of pageNumber times page size, e.g. page 2 with
            // size 20 asks from 40 for 20 feeds.
            searchingRemoteServer = this.startRemoteSearch(
                results, feedIds, pageNumber, pageNumber * pageSize, pageSize);
        }
        
        // Without a remote search the local results are final, so progress moves toward 100 here
        // and in showResults.
        if(!searchingRemoteServer) {
            this.updateProgressBars(85);
        }
        
        // When the server search runs, progress is left to the task and results are shown without
        // touching the bar.
        this.showResults(results, pageNumber, false, !searchingRemoteServer);
    }
    
    public boolean setHasNoMore(boolean hasNoMore) {
        synchronized(noMoreResults) {
            // Succeeds only when the value actually changes, so the return value tells whether the
            // flag flipped.
            return noMoreResults.compareAndSet(!hasNoMore, hasNoMore);
        }
    }
    
    /**
     * This method returns a wrapper around the cached feeds. That is changes to the
     * list returned by this method is reflected directly in the cache. @see 
     * {@link List#subList(int, int)}. 
     * @param offset
     * @return The requested wrapped @see {@link List#subList(int, int)}
     */
    public List<Feed> getCachedFeeds(int offset) {
        
        List<Feed> feedSubList;
        
        int size = this.cachedFeeds.size();
        
        // Returns at most one page from offset; e.g. with page size 20 and 50 cached feeds, offset
        // 40 yields items 40 to 49. An offset outside the cache yields an empty immutable list.
        if(offset >= 0 && offset < size) {
            
            int to = offset + getPageSize();
            
            if(to > size) {
                to = size;
            }

            feedSubList = this.cachedFeeds.subList(offset, to);

        }else{

            logIndexOutOfBounds(offset, size);
            
            feedSubList = Collections.EMPTY_LIST;
        }
        
        return feedSubList;
    }
    
    @Override
    public DataProvider createDataProvider() {
        
        final Intent intent = this.getIntent();
        
        // The provider class named under feedFilterClassName chooses the data provider; a missing
        // bundle or an unknown name falls back to the parent's provider.
        final Bundle bundle = intent.getBundleExtra(SearchManager.APP_DATA);
        
        Logger.getInstance().log(this.getClass(), "Bundle is null: {0}", bundle == null);
        
        if(bundle != null) {
            
            final String className = bundle.getString(feedFilterClassName);
            
            if(CategoryProvider.class.getName().equals(className)) {

                return new CategoryProvider(this, bundle);

            }else if(ArticleProvider.class.getName().equals(className)){

                return new ArticleProvider(this, bundle);
                
            }else if(DownloadProvider.class.getName().equals(className)){

                return new DownloadProvider(this, bundle);
            }
        }
        
        return super.createDataProvider();
    }
    
    public void setPageOffset(int newvalue) {
        synchronized (pageOffset) {
            this.pageOffset.set(newvalue);
        }
    }

    /**
     * Sets both bars to the value and shows them only for values strictly between 0 and 100.
     */
    public void updateProgressBars(int v) {
        
        try{
            
            updateProgress(v);

            ListView listView = this.resolveListView(null);
            
            setProgressBar(listView, R.id.searchresults_progressbar_indeterminate, v);
            setProgressBar(listView, R.id.searchresults_progressbar_linear, v);

            if(v <= 0 || v >= 100) {
                setViewVisibility(R.id.searchresults_progressbar_indeterminate, View.GONE);
                setViewVisibility(R.id.searchresults_progressbar_linear, View.GONE);
            }else{
                setViewVisibility(R.id.searchresults_progressbar_indeterminate, View.VISIBLE);
                setViewVisibility(R.id.searchresults_progressbar_linear, View.VISIBLE);
            }
            
        }catch(Exception e) {
            Logger.getInstance().log(this.getClass(), e);
        }
    }
    
    @Override
    public int getDefaultValue() {
        return -1;
    }
    
    @Override
    protected void onDestroy() {
        try{
            super.onDestroy();
        }finally{
            // Runs even if super.onDestroy throws, so background tasks are not left running.
            cancelTasks();
        }
    }
    
    /**
     * Ten pages of feeds, e.g. 200 for a page size of 20.
     */
    public final int getCacheCapacity() {
        return getPageSize() * 10;
    }
    
    public String getResultsMessage() {
        
        String msg;
        
        final int offset = getPageOffset();
        
        // Page offset -1 or 0 both show the plain results heading; later pages show a one-based
        // number, e.g. offset 2 shows "Page 3".
        if(offset < 1) {

            msg = " Results for: " + query;
            
        }else{
            msg = "Page " + (offset + 1) + " for: " + query;
        }
        
        return msg;
    }
    
    public boolean hasNoMore() {
        synchronized (noMoreResults) {
            return noMoreResults.get();
        }
    }

    public int getPageOffset() {
        synchronized (pageOffset) {
            return pageOffset.get();
        }
    }
    
    /**
     * Static with a weak reference to the activity, so the pending request does not keep a
     * destroyed activity alive.
     */
    private static class RemoteSearchTask extends RemoteRequest {
    
        private final WeakReference<SearchableActivity> activityRef;
        /**
         * The feeds already found locally for this page; server results that duplicate them are
         * dropped.
         */
        private final Collection<Feed> existingFeeds;
        private final String query;
        private final int pageNumber;
        private final int limit;
        
        private RemoteSearchTask(SearchableActivity activity, 
                final Collection<Feed> existingFeeds, 
                final List<Integer> feedIds, final String query, 
                final int pageNumber, 
                final int offset,
                final int limit) {
            
            super(activity, activity.getString(R.string.err_loadingfeeds), 1);

            // The activity, results and query must be non-null here, although feedIds is only
            // read.
            this.activityRef = new WeakReference<>(TextUtils.requireNonNull(activity));
            
            this.existingFeeds = TextUtils.requireNonNull(existingFeeds);
            this.query = TextUtils.requireNonNull(query);
            // The page number is handed back to showResults, and the server receives the offset.
            this.pageNumber = pageNumber;
            this.limit = limit;
            // Offset and limit are sent as strings; ids and query are added only when there is
            // something to send.
            putParam("offset", Integer.toString(offset));
            putParam("limit", Integer.toString(limit));

            if(!feedIds.isEmpty()) {
                putParam("feedids", org.json.a.d.a(feedIds));
            }
            if(query != null && !query.trim().isEmpty()) {
                putParam("query", query);
            }
            
            this.setIndeterminateBar(activity.findViewById(R.id.searchresults_progressbar_indeterminate));
            this.setLinearBar(activity.findViewById(R.id.searchresults_progressbar_linear));
        }
        
        /**
         * Records progress on the activity before publishing it, so isMidProgress and isInProgress
         * see the same value as the bars.
         */
        private void publishProgressSafely(final SearchableActivity activity, final int v) {
            try{
                activity.updateProgress(v);
                this.publishProgress(v);
            }catch(Exception e) {
                Logger.getInstance().log(this.getClass(), e);
            }
        }
    
        private void updateProgress(final int v) {
            final SearchableActivity activity = activityRef.get();
            // Progress is dropped once the activity is gone, finishing or destroyed.
            if(activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                publishProgressSafely(activity, v);
            }
        }
    
        private int getDownloadWeight() {
            return 45;
        }

        @Override
        public AsyncTask start() {
            // 40 puts the activity into the mid-progress range before the request starts, so a
            // second remote search is refused.
            this.updateProgress(40);
            return super.start();
        }

        @Override
        protected void onProgressed(BaseLoader.Progress progress) { }
        @Override
        public void onResults(List<org.json.a.c> results) {

            // Nothing is done if the activity was collected while the request ran.
            final SearchableActivity activity = this.activityRef.get();
            if(activity == null) {
                return;
            }

            Logger.getInstance().log(this.getClass(), 
                "SearchFeeds. Search on server returned: {0} results", 
                (results == null ? null : results.size()));

            final int downloaded = results == null ? 0 : results.size();

            // A short page ends paging forward, e.g. a limit of 20 with 12 returned hides Next.
            activity.setHasNoMore(downloaded < limit);

            Logger.getInstance().log(this.getClass(), 
                "SearchFeeds. No more results: {0}, download size: {1}, limit: {2}", 
                        activity.hasNoMore(), downloaded, limit);

            // With no results, the search ends here at 100 instead of through showResults.
            if(downloaded < 1) {
                activity.updateProgressBars(100);
                return;
            }

            List<Feed> parsed = new FeedMapper().getParser().parse(results);

            if(parsed != null && !parsed.isEmpty()) {

                // Feeds already shown from local sources are removed, so only new feeds are
                // displayed, saved and indexed.
                Iterator<Feed> iter = parsed.iterator();
                while(iter.hasNext()) {
                    Feed feed = iter.next();
                    if(this.existingFeeds.contains(feed)) {
                        iter.remove();
                    }
                }

                int newlydownloaded = TextUtils.sizeOf(parsed, 0);

                try{
                    // Keeps the page within the requested size, e.g. 25 parsed with a limit of 20
                    // drops the last 5.
                    if(newlydownloaded > this.limit) {
                        parsed.subList(this.limit, newlydownloaded).clear();
                    }
                }catch(Exception e) {

                    Logger.getInstance().log(Log.WARN, this.getClass(), "SearchFeeds.", e);
                }

                Logger.getInstance().log(this.getClass(), 
                    "SearchFeeds. Search on server displaying: {0} results", 
                            newlydownloaded);

                // The feeds are shown as additional results, and progress ends at 100.
                activity.showResults(parsed, pageNumber, true, true);
                
                // Saving and indexing run after display, so later searches can find these feeds in
                // downloads and in the index.
                activity.saveFeeds(parsed);
                
                activity.indexFeeds(query, parsed);
            }
        }

        @Override
        protected void onStart() {            
            // 45 / 10 + 40 = 44 when the request starts.
            this.updateProgress(this.getDownloadWeight() / 10 + 40);
        }
        
        @Override
        protected void onFinish() {
            // 45 - 10 + 40 = 75 when the request finishes, still inside the mid-progress range
            // until showResults moves it to 90 and 100.
            this.updateProgress(this.getDownloadWeight() - 10 + 40);
        }

        @Override
        protected void onFailure(String errMsg) {
            try{
                super.onFailure(errMsg);
            }finally{
                // Setting 100 in finally ends the search even if the parent's failure handling
                // throws, so the user can search again.
                this.updateProgress(100);
            }
        }

        @Override
        public String getTaskKey() {
            return TaskKeys.getSearchKey();
        }
    }
}
