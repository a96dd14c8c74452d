/*
 * Gives the fixed key string that names the search background task.
 */
package com.dalnoro.android.common.tasks;

/** Names the app's background tasks. */
public class TaskKeys {

    public static String getSearchKey() {
        return "search";
    }
}
