/*
 * Provides static helpers for null checks, empty or equal text, the size of a collection that may
 * be null, and whether a network is connected.
 */
package com.bc.android.core.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Collection;
import java.util.Objects;

public class TextUtils {

    public static <T> T checkNotNull(T value) {
        // Throws NullPointerException for null; otherwise returns the same value.
        return Objects.requireNonNull(value);
    }

    public static <T> T requireNonNull(T value) {
        return checkNotNull(value);
    }

    public static boolean isEmpty(CharSequence text) {
        return android.text.TextUtils.isEmpty(text);
    }

    /** Compares the characters, so a String and a Spanned of the same text are equal */
    public static boolean isEqual(CharSequence a, CharSequence b) {
        return android.text.TextUtils.equals(a, b);
    }

    public static int sizeOf(Collection collection, int ifNull) {
        // A null collection gives ifNull instead, so sizeOf(null, 0) is 0.
        return collection == null ? ifNull : collection.size();
    }

    public static boolean isInternetAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no connectivity service or no active network, the answer is false rather than an
        // exception.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
