/*
 * Returns every given choice as an ordered set, with repeats collapsed to their first position: a,
 * b, a gives a, b.
 */
package com.dalnoro.android.common.prefs;

import android.content.Context;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public class Preferences {

    /** Returns the choices to select from, in their given order */
    public static Set<String> getSelection(Context context, String[] choices) {
        return new LinkedHashSet<>(Arrays.asList(choices));
    }
}
