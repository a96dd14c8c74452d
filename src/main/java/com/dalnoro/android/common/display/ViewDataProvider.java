/*
 * Connects a list view to an adapter of feeds, passing each batch through a DataProvider that
 * decides which feeds belong. Feeds that are not accepted are either listed anyway, shown in a
 * popup, or dropped, depending on two flags. A registered SearchListener is told after every
 * batch.
 */
package com.dalnoro.android.common.display;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bc.android.core.results.ResultSink;
import com.dalnoro.android.common.providers.DataProvider;
import com.jalvolin.pu.entities.Feed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Lists the feeds that its data provider keeps, and tells its listener when they change. */
public class ViewDataProvider {

    public interface SearchEvent {
    }

    public interface SearchListener {
        void onSearchEvent(SearchEvent event);
    }

    /** The listed feeds, shown by their titles. */
    public static class Feeds extends ArrayAdapter<Feed> implements ResultSink<Feed> {

        /**
         * This is the same list the adapter holds, so getItems shows every add and clear made
         * through the adapter.
         */
        private final List<Feed> items;

        private Feeds(Context context, List<Feed> items) {
            super(context, android.R.layout.simple_list_item_1, items);
            this.items = items;
        }

        public List<Feed> getItems() {
            return items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The base adapter supplies the text view, and the feed's title then replaces the text
            // it set.
            TextView view = (TextView)super.getView(position, convertView, parent);
            view.setText(getItem(position).getTitle());
            return view;
        }
    }

    private final Context context;
    private final ListView listView;
    private final DataProvider dataProvider;
    private final Feeds feeds;
    private SearchListener listener;

    public ViewDataProvider(Context context, ListView listView, DataProvider dataProvider) {
        this.context = context;
        this.listView = listView;
        this.dataProvider = dataProvider;
        this.feeds = new Feeds(context, new ArrayList<Feed>());
        // The adapter is attached here, so whatever is added to feeds shows in the list.
        listView.setAdapter(feeds);
    }

    /**
     * Lists the feeds that the data provider keeps. The others are listed too unless addSelfOnly,
     * or shown in a popup instead when showOthersInPopup.
     */
    public void addFeeds(Collection<Feed> toAdd, boolean showOthersInPopup, boolean addSelfOnly) {
        List<String> others = new ArrayList<>();
        for(Feed feed : toAdd) {
            // An accepted feed is always listed. A feed that is not accepted is listed only when
            // both flags are false, shown by title in the popup when showOthersInPopup is set, and
            // otherwise dropped.
            if(dataProvider.accept(feed) || (!addSelfOnly && !showOthersInPopup)) {
                feeds.add(feed);
            }else if(showOthersInPopup) {
                others.add(feed.getTitle());
            }
        }
        if(!others.isEmpty()) {
            // One dialog per call, listing every feed that was not accepted by its title.
            new AlertDialog.Builder(context).setItems(others.toArray(new String[0]), null).show();
        }
        // Called on every call, even when nothing was added, with an empty event.
        if(listener != null) {
            listener.onSearchEvent(new SearchEvent() {});
        }
    }

    public Feeds getFeeds() {
        return feeds;
    }

    public ListView getListView() {
        return listView;
    }

    public void setListener(SearchListener listener) {
        this.listener = listener;
    }
}
