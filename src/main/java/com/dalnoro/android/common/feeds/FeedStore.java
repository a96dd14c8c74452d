/*
 * Persists the device's saved feeds as a single Java-serialized list in the app's files directory.
 * store reads the whole list through load, merges the new feeds into it by feedid, and writes the
 * list back. load reads the file and slices the list into pages. read and write are static
 * synchronized, so they lock FeedStore.class, which is the same lock that store holds for its
 * whole read, merge and write.
 */
package com.dalnoro.android.common.feeds;

import android.content.Context;

import com.bc.android.core.util.Logger;
import com.dalnoro.android.common.App;
import com.jalvolin.pu.entities.Feed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Keeps the feeds saved on the device, in one file of the app's. */
public class FeedStore {

    public static File getDownloads(Context context) {
        return new File(context.getFilesDir(), "downloads");
    }

    /**
     * Adds the feeds to those saved
     * @param replace Whether a feed saved before is replaced by the one given
     */
    public void store(List<Feed> feeds, boolean replace) {
        // Holding the class lock across the read, the merge and the write stops two stores from
        // both reading the old list, which would let one of them overwrite the other's feeds.
        synchronized(FeedStore.class) {
            File downloads = getDownloads(App.get());
            List<Feed> saved = load(downloads, 0, -1);
            for(Feed feed : feeds) {
                // Feed.equals compares only feedid, so a feed whose id is already saved counts as
                // present even if its title differs. Feeds with new ids go at the end of the list.
                int i = saved.indexOf(feed);
                if(i < 0) {
                    saved.add(feed);
                }else if(replace) {
                    saved.set(i, feed);
                }
            }
            write(downloads, saved);
        }
    }

    /**
     * @param limit The most feeds to return, or -1 for all from offset
     */
    public List<Feed> load(File downloads, int offset, int limit) {
        List<Feed> saved = (List<Feed>)read(downloads);
        if(saved == null) {
            saved = new ArrayList<>();
        }
        // Example with 10 feeds saved: offset 8 and limit 5 give from 8 and to 10, so two feeds
        // are returned. Offset 12 clamps to 10 and returns none. Limit -1 returns every feed from
        // offset onward.
        int from = Math.min(offset, saved.size());
        int to = limit < 0 ? saved.size() : Math.min(saved.size(), from + limit);
        // Copying the subList view into a new list detaches the result from the list that was read
        // from the file.
        return new ArrayList<>(saved.subList(from, to));
    }

    /** Returns the object kept in the file, or null when there is none */
    static synchronized Object read(File file) {
        if(file.exists()) {
            try(ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                // A read error or a class mismatch is logged and yields null, for example after
                // Feed changes incompatibly. load then treats the device as having no saved feeds.
                return in.readObject();
            }catch(IOException | ClassNotFoundException e) {
                Logger.getInstance().log(FeedStore.class, e);
            }
        }
        return null;
    }

    static synchronized void write(File file, Object value) {
        try(ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(value);
        }catch(IOException e) {
            Logger.getInstance().log(FeedStore.class, e);
        }
    }
}
