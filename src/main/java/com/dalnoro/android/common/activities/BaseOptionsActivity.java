/*
 * Sets up a screen with a checkable list of options, where getSelection supplies the options and
 * getPreferenceKey names where confirmed choices are saved. On creation, the options that were
 * last confirmed are checked again from this activity's preferences. Pressing button1 collects the
 * checked options in list order, saves them, and passes them to onSelectionConfirmed.
 */
package com.dalnoro.android.common.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dalnoro.android.common.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Offers getSelection() as a checkable list, checked as last confirmed, and a button to confirm. */
public abstract class BaseOptionsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        doCreate(savedInstanceState);
    }

    protected void doCreate(Bundle savedInstanceState) {
        setContentView(R.layout.selectoptions);
        // Copied into a list so that item positions stay fixed; the same positions are used to
        // restore the checks and to read them back.
        final List<String> options = new ArrayList<String>(getSelection());
        final ListView listView = findViewById(android.R.id.list);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, options));
        // These preferences belong to this activity, so each subclass keeps its own saved choices.
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // With nothing saved, the set is empty and every option starts unchecked; saved names that
        // are no longer offered are ignored.
        Set<String> confirmed = prefs.getStringSet(getPreferenceKey(), Collections.<String>emptySet());
        for(int i = 0; i < options.size(); i++) {
            listView.setItemChecked(i, confirmed.contains(options.get(i)));
        }
        findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A LinkedHashSet keeps the confirmed options in the list's order.
                Set<String> selection = new LinkedHashSet<>();
                for(int i = 0; i < options.size(); i++) {
                    if(listView.isItemChecked(i)) {
                        selection.add(options.get(i));
                    }
                }
                // Saved before the callback runs, so a screen the callback opens next time finds
                // these options checked; apply writes in the background.
                prefs.edit().putStringSet(getPreferenceKey(), selection).apply();
                onSelectionConfirmed(view, selection);
            }
        });
    }

    public abstract void onSelectionConfirmed(View view, Set<String> selection);

    /** The options offered */
    public abstract Set getSelection();

    /** The key under which the confirmed options are kept */
    public abstract String getPreferenceKey();
}
