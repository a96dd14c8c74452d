/*
 * Shows the option list titled for categories; on confirm, a non-empty selection opens
 * CategoriesActivity with the chosen names as a string list extra, and an empty one just closes
 * the screen.
 */
package com.dalnoro.android.common.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dalnoro.android.common.App;
import com.dalnoro.android.common.R;
import com.dalnoro.android.common.prefs.Preferences;

import java.util.ArrayList;
import java.util.Set;

public class SelectCategoriesActivity extends BaseOptionsActivity{

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        super.doCreate(savedInstanceState);
        TextView textView = findViewById(R.id.selectoptions_title);
        textView.setText(R.string.msg_selectcategories);
    }
    
    @Override
    public void onSelectionConfirmed(View view, Set<String> selection) {
        
        if(selection != null && !selection.isEmpty()) {//Go to the next step
            
            Intent intent = new Intent(this, CategoriesActivity.class);
            
            intent.putStringArrayListExtra(CategoriesActivity.EXTRA_CATEGORIES, new ArrayList(selection));
            
            this.startActivity(intent);
            
        }else{
            
            this.finish();
        }
    }

    @Override
    public Set getSelection() {
        // The starting selection comes from Preferences, with the categories from the app settings
        // passed as the other argument.
        return Preferences.getSelection(this, App.get().getSettings(this).getCategories());
    }
    
    @Override
    public String getPreferenceKey() {
        // Uses the runtime class name, so each subclass stores its selection under its own key.
        return this.getClass().getName() + ".UserSelection.preferencekey";
    }
}
