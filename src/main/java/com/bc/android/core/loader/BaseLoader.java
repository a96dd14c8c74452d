/*
 * Defines an AsyncTask base for one HTTP request: onPreExecute calls onStart, and doInBackground
 * connects to the first URL. It writes outputParams as a form body when there are any, then stores
 * the status and the body. Any IO or runtime failure is saved rather than thrown. On the main
 * thread, onPostExecute rethrows a saved failure or calls processBody, and either error is turned
 * into one message for onFailure. Subclasses fill outputParams before execute and override the
 * hooks.
 */
package com.bc.android.core.loader;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.bc.android.core.io.ResponseException;
import com.bc.android.core.net.RequestConfig;
import com.bc.android.core.net.ResponseData;
import com.bc.android.core.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Posts its output params to the URL it is executed with, keeps the response and its body, and
 * hands the body to processBody on the main thread. A failure reaches onFailure with the message
 * built by appendError and appendDebugInfo.
 */
public abstract class BaseLoader extends AsyncTask<String, Integer, String> {

    /** A progress value in percent. */
    public static class Progress {
        public final int percent;
        public Progress(int percent) {
            this.percent = percent;
        }
    }

    /**
     * Held weakly so that a running request does not keep a screen's context alive; getContext
     * returns null once the context has been collected.
     */
    private final WeakReference<Context> contextRef;
    private final RequestConfig config;
    private final String executorTag;
    /**
     * Kept in insertion order, so the form body lists parameters in the order they were put; a
     * non-empty map makes the request send a body.
     */
    protected final Map<String, String> outputParams = new LinkedHashMap<>();
    /**
     * These three are written on the background thread and read on the main thread, hence
     * volatile.
     */
    private volatile ResponseData response;
    private volatile String responseBody;
    private volatile Exception error;

    public BaseLoader(Context context, RequestConfig config, String executorTag) {
        this.contextRef = new WeakReference<>(context);
        this.config = config;
        this.executorTag = executorTag;
    }

    protected abstract void processBody(String body) throws ResponseException, ParseException;

    /** Returns the context, or null once it is gone */
    public Context getContext() {
        return contextRef.get();
    }

    public Map<String, String> getOutputParams(Map<String, String> ifNone) {
        return outputParams.isEmpty() ? ifNone : outputParams;
    }

    public ResponseData getResponse(ResponseData ifNone) {
        return response == null ? ifNone : response;
    }

    public String getResponseBody() {
        return responseBody;
    }

    /** Ready when a successful response has come */
    public boolean isReady() {
        // Integer division keeps only the status class: 204/100 is 2 and counts as ready, while
        // 301/100 is 3 and does not.
        return response != null && response.getCode() / 100 == 2;
    }

    public String getTaskKey() {
        return executorTag;
    }

    protected void onStart() { }

    protected void onFinish() { }

    protected void onProgressed(Progress progress) { }

    protected void onFailure(String errMsg) {
        Logger.getInstance().logAtLevel(Log.WARN, getClass(), "{0} failed: {1}", getTaskKey(), errMsg);
    }

    protected void appendDebugInfo(StringBuilder sb) { }

    protected void appendError(Exception error, StringBuilder sb) {
        sb.append(error);
    }

    @Override
    protected void onPreExecute() {
        onStart();
    }

    @Override
    protected String doInBackground(String... urls) {
        try{
            // Only the first URL passed to execute is used.
            HttpURLConnection connection = (HttpURLConnection)new URL(urls[0]).openConnection();
            connection.setConnectTimeout(config.getTimeoutMs());
            connection.setReadTimeout(config.getTimeoutMs());
            if(!outputParams.isEmpty()) {
                Uri.Builder form = new Uri.Builder();
                for(Map.Entry<String, String> param : outputParams.entrySet()) {
                    form.appendQueryParameter(param.getKey(), param.getValue());
                }
                // Setting doOutput makes HttpURLConnection send the form as a POST body; without
                // parameters no body is written.
                connection.setDoOutput(true);
                try(OutputStream out = connection.getOutputStream()) {
                    // The body is the encoded query of the builder, for example q=a%20b&page=2,
                    // sent as UTF-8 bytes.
                    out.write(form.build().getEncodedQuery().getBytes(StandardCharsets.UTF_8));
                }
            }
            // Asking for the code sends the request and waits for the status line.
            int code = connection.getResponseCode();
            response = new ResponseData(code, connection.getResponseMessage());
            // For codes of 400 and up, getInputStream would throw, so the body is read from the
            // error stream; when that stream is null, the body is null.
            responseBody = read(code < 400 ? connection.getInputStream() : connection.getErrorStream());
        }catch(IOException | RuntimeException e) {
            // A failure is kept for onPostExecute rather than thrown, and the body returned then
            // stays null if it was never read.
            error = e;
        }finally{
            // Runs on the background thread after every attempt, whether it succeeded or failed.
            onFinish();
        }
        return responseBody;
    }

    @Override
    protected void onPostExecute(String body) {
        try{
            if(error != null) {
                // Rethrowing the saved failure sends it down the same reporting path as a failure
                // of processBody.
                throw error;
            }
            processBody(body);
        }catch(Exception e) {
            // The message is appendError's text (by default the exception's toString) followed by
            // whatever appendDebugInfo adds.
            StringBuilder sb = new StringBuilder();
            appendError(e, sb);
            appendDebugInfo(sb);
            onFailure(sb.toString());
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // Only the first progress value is passed on.
        onProgressed(new Progress(values[0]));
    }

    private static String read(InputStream in) throws IOException {
        if(in == null) {
            return null;
        }
        try(InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // All bytes are collected before decoding, so a multi-byte character split across two
            // 8192-byte reads still decodes correctly; the stream is closed afterwards.
            for(int n; (n = input.read(buffer)) != -1;) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
