/*
 * Shows toasts through one shared instance; the overload taking a string resource resolves the
 * text with the given context and then delegates.
 */
package com.bc.android.core.ui;

import android.content.Context;
import android.widget.Toast;

public class ToastManager {

    private static final ToastManager INSTANCE = new ToastManager();

    public static ToastManager getInstance() {
        return INSTANCE;
    }

    public void show(Context context, CharSequence text, int duration) {
        Toast.makeText(context, text, duration).show();
    }

    public void show(Context context, int stringId, int duration) {
        show(context, context.getText(stringId), duration);
    }
}
