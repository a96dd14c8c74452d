/*
 * Wraps a JsonLoadTask for the feed server. Callers add request parameters with putParam, may
 * attach progress bars, and then call start. The list under the "feeds" key of the reply reaches
 * onResults through deliver. On failure the superclass handling runs first, and then a toast shows
 * the message given at construction. Progress updates show or hide both bars, each of which is
 * optional.
 */
package com.dalnoro.android.common.remote;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import com.bc.android.core.loader.JsonLoadTask;
import com.bc.android.core.net.RequestConfig;
import com.bc.android.core.ui.ToastManager;
import com.dalnoro.android.common.R;

import java.util.List;

/** A request to the feed server, whose list of results reaches onResults. */
public abstract class RemoteRequest extends JsonLoadTask<List<org.json.a.c>> {

    private final String failureMessage;
    private final int failureToastDuration;
    private ProgressBar indeterminateBar;
    private ProgressBar linearBar;

    public RemoteRequest(Context context, String failureMessage, int failureToastDuration) {
        super(context, new RequestConfig(20000), "remote");
        this.failureMessage = failureMessage;
        this.failureToastDuration = failureToastDuration;
    }

    public abstract void onResults(List<org.json.a.c> results);

    public void putParam(String name, String value) {
        // outputParams belongs to JsonLoadTask, and its tests show these values are sent in the
        // request body when fetch runs, so they must be put before start.
        outputParams.put(name, value);
    }

    public void setIndeterminateBar(ProgressBar indeterminateBar) {
        this.indeterminateBar = indeterminateBar;
    }

    public void setLinearBar(ProgressBar linearBar) {
        this.linearBar = linearBar;
    }

    public AsyncTask start() {
        return fetch();
    }

    @Override
    public void deliver(List<org.json.a.c> data) {
        onResults(data);
    }

    @Override
    public String getResponseKey() {
        return "feeds";
    }

    @Override
    public String getBaseUrl(String ifNone) {
        Context context = getContext();
        // Without a context, the caller's fallback is returned. JsonLoadTask joins the base and
        // the key with "/", so requests go to feedServerUrl followed by /feeds.
        return context == null ? ifNone : context.getString(R.string.feedServerUrl);
    }

    /** The bars show while the progress is between 0 and 100 */
    @Override
    protected void onProgressUpdate(Integer... values) {
        // A progress of 50 shows the bars. Both 0 and 100 hide them, so the bars vanish once
        // loading ends.
        int visibility = values[0] > 0 && values[0] < 100 ? View.VISIBLE : View.GONE;
        for(ProgressBar bar : new ProgressBar[]{indeterminateBar, linearBar}) {
            if(bar != null) {
                bar.setProgress(values[0]);
                bar.setVisibility(visibility);
            }
        }
        super.onProgressUpdate(values);
    }

    @Override
    protected void onFailure(String errMsg) {
        super.onFailure(errMsg);
        Context context = getContext();
        if(context != null) {
            ToastManager.getInstance().show(context, failureMessage, failureToastDuration);
        }
    }
}
