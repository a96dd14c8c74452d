/*
 * Waits on a background thread, up to a timeout, for the first bitmap future passed to execute. It
 * reports a progress message and any failure as a toast and a log entry, then hands the bitmap, or
 * null, to the target's host on the UI thread. The target is held weakly, so each step fetches it
 * again and skips its work once the target or its host is gone.
 */
package com.bc.android.core.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.Toast;

import com.bc.android.core.host.ImageHost;
import com.bc.android.core.host.ImageHost.ImageTarget;
import com.bc.android.core.ui.ToastManager;
import com.bc.android.core.util.Logger;
import com.bc.android.core.util.TextUtils;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** Waits for a bitmap future and hands the result to the host of the image target. */
public class BitmapLoadTask extends AsyncTask {

    /**
     * A weak reference keeps this task from holding the target alive, and it can clear at any
     * time, so every use checks for null.
     */
    private final WeakReference<ImageTarget> listenerRef;
    private final int timeoutMs;
    private final String progressMessage;

    public BitmapLoadTask(ImageTarget forListener, int timeoutMs, String progressMessage) {
        super();
        listenerRef = new WeakReference<ImageTarget>(TextUtils.checkNotNull(forListener));
        this.timeoutMs = timeoutMs;
        this.progressMessage = progressMessage;
    }

    /**
     * Returns ifNone when the target has been collected or released, or when it has no host or the
     * host has no context.
     */
    public Context resolveContext(Context ifNone){
        ImageTarget listener = listenerRef.get();
        Context resolved = null;
        if(listener!=null && !listener.isReleased()){
            ImageHost host = listener.getHost(null);
            if(host!=null){
                resolved=host.getContext();
            }
        }
        return resolved!=null ? resolved : ifNone;
    }

    /** Waits for the bitmap within the given timeout; returns null and reports the reason on failure */
    public Bitmap awaitBitmap(Future<Bitmap> bitmapFuture, long timeoutDuration, TimeUnit timeoutUnit){
        String errorMsg=null;
        try{
            // The progress message is published before blocking so that it can show during the
            // wait; a successful get returns at once with no further message.
            publishProgress(progressMessage);
            return bitmapFuture.get(timeoutDuration,timeoutUnit);
        }catch(TimeoutException e){
            errorMsg="Process taking too long. Proceeding without image";
        }catch(InterruptedException e){
            errorMsg="Process interrupted. Proceeding without image";
        }catch(ExecutionException e){
            errorMsg="Process failed. Proceeding without image";
        }
        // Each catch sets errorMsg, so a non-null failure text is always published here.
        publishProgress(errorMsg);
        return null;
    }

    protected Bitmap loadBitmap(Future<Bitmap>[] params) {
        Bitmap result = null;
        try{
            ImageTarget listener = listenerRef.get();
            // With no target or host the wait is skipped and null is returned; an empty params
            // array throws a RuntimeException that is logged and also yields null.
            if(listener!=null && listener.getHost(null)!=null){
                result = awaitBitmap(params[0],timeoutMs, TimeUnit.MILLISECONDS);
            }
        }catch(RuntimeException e){
            Logger.getInstance().logException(getClass(),e);
        }
        return result;
    }

    /** Hands the loaded bitmap to the host of the target */
    protected void deliverBitmap(Bitmap result){
        ImageTarget listener = listenerRef.get();
        ImageHost host;
        // A null result is still delivered, so the host learns that loading ended without an
        // image.
        if(listener!=null && (host=listener.getHost(null))!=null){
            host.onBitmapLoaded(listener,result);
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // execute(future) hands in an Object[], so its items are copied into a Future[].
        return loadBitmap(Arrays.copyOf(params, params.length, Future[].class));
    }

    @Override
    protected void onPostExecute(Object result){
        // The cast holds because loadBitmap returns a Bitmap or null.
        deliverBitmap((Bitmap)result);
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        try{
            // Only the first published value is used; a null message is neither shown nor logged.
            Object message = values[0];
            if(message!=null){
                //Either a context or a context aware object is needed to show the message
                Context ctx = resolveContext(null);
                // Without a context the toast is skipped, but the message is still logged.
                if(ctx!=null){
                    ToastManager.getInstance().show(ctx,message.toString(), Toast.LENGTH_LONG);
                }
                Logger.getInstance().logMessage(getClass(),message);
            }
        }catch(Exception e){Logger.getInstance().logMessage(getClass(),e);}
    }
}
