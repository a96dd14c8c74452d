/*
 * Declares the callbacks an image loader uses to hand a bitmap to whoever shows it; a target
 * reports whether it has been released and which host it belongs to.
 */
package com.bc.android.core.host;

import android.content.Context;
import android.graphics.Bitmap;

/** Shows loaded images; implemented by the library's caller. */
public interface ImageHost {

    Context getContext();

    void onBitmapLoaded(ImageTarget target, Bitmap bitmap);

    /** What an image is loaded for. */
    interface ImageTarget {

        boolean isReleased();

        /** Returns the host of this target, or ifNone when it has none */
        ImageHost getHost(ImageHost ifNone);
    }
}
