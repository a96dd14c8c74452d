package com.bc.android.core.loader;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.bc.android.core.io.ResponseException;
import com.bc.android.core.net.RequestConfig;
import com.bc.android.core.net.ResponseData;
import com.bc.android.core.util.JsonParser;
import com.bc.android.core.util.Logger;
import com.bc.android.core.util.TextUtils;

import java.text.ParseException;

/**
 * Parses a JSON response body and hands the value found under getResponseKey() to deliver().
 */
public abstract class JsonLoadTask<T> extends BaseLoader {

    public JsonLoadTask(Context context, RequestConfig config, String executorTag) {
        super(context, config, executorTag);
    }

    /** delivers the downloaded data to its target */
    public abstract void deliver(T data);

    /**
     * Returns the key that is appended to the base URL and under which
     * the response data is expected in the JSON object.
     */
    public abstract String getResponseKey();

    /** prepares and returns the basic URL for the download */
    public abstract String getBaseUrl(String ifNone);

    /**
     * Resolves the target URL and starts the download.
     */
    public AsyncTask fetch(){
        try {
            // Passing null means this is null whenever getBaseUrl(null) returns null.
            String targetUrl = resolveUrl(null);
            Logger.getInstance().log(getClass(),"Executing: {0} with:\n{1}",targetUrl,getOutputParams(null));
            if(targetUrl==null){
                Logger.getInstance().logAtLevel(
                        Log.WARN,
                        getClass(),
                        "Target URL could not be resolved. Reference to the originating context may be lost");
                // With no URL the task comes back unstarted; callers get this task either way.
                return this;
            } else {
                return execute(targetUrl);
            }
        }catch(RuntimeException e){
            Logger.getInstance().logException(getClass(),e);
            // Logged here, then rethrown so the caller still sees the failure.
            throw e;
        }
    }

    @Override
    protected void appendDebugInfo(StringBuilder sb){
        sb.append("\n\nTarget url was: ").append(resolveUrl(null));
        sb.append("\nOutput params: ").append(getOutputParams(null));
    }

    @Override
    protected void appendError(Exception error, StringBuilder sb){
        super.appendError(error,sb);
        // Data carried by a ResponseException takes precedence over the response message.
        Object prettyError = null;
        if(error instanceof ResponseException){
            prettyError = ((ResponseException)error).getData();
        }
        if(prettyError==null){
            ResponseData response = getResponse(null);
            if(response!=null){
                prettyError = response.getMessage();
                // An empty message counts as absent, so no blank line is appended.
                if(prettyError!=null && TextUtils.isEmpty(prettyError.toString())){
                    prettyError=null;
                }
            }
        }
        if(prettyError!=null){
            if(sb.length()>0){
                sb.append('\n');
            }
            sb.append(prettyError);
        }
    }

    protected T cast(Object object){
        return (T)object;
    }

    @Override
    protected void processBody(String body) throws ResponseException, ParseException {
        Object data = parseJson(body);
        // When not ready, the parsed data travels inside the exception and is printed later by
        // appendError.
        if(isReady()) {
            deliver(cast(data));
        } else {
            throw new ResponseException(data);
        }
    }

    public String resolveUrl(String ifNone){
        String baseUrl = getBaseUrl(null);
        if(baseUrl!=null){
            // ifNone is returned only when the base URL is null; for example, base "api" and key
            // "items" give "api/items".
            ifNone=new StringBuilder(baseUrl).append('/').append(getResponseKey()).toString();
        }
        return ifNone;
    }

    /**
     * Parses the given text as JSON. For a JSON object the value under the response key
     * is returned, or the first value if that key is missing.
     */
    protected Object parseJson(String rawData) throws ParseException {
        Logger.getInstance().logAtLevel(Log.DEBUG,getClass(),"Downloaded: {0} chars",rawData==null?null:rawData.length());
        Logger.getInstance().logAtLevel(Log.VERBOSE,getClass(),"Read:\n{0}",rawData);
        if(rawData==null){
            // A null body fails with error offset -1, as does a null result below.
            throw new ParseException(rawData,-1);
        } else {
            Object result = new JsonParser<>().parse(rawData);
            if(result instanceof org.json.a.c){
                org.json.a.c dataAsObj = (org.json.a.c)result;
                result = dataAsObj.get(getResponseKey());
                // An empty object leaves the result null, and that ends in a ParseException.
                if(result==null && !dataAsObj.isEmpty()){
                    // A missing key falls back to whichever value the values() iterator yields
                    // first.
                    result = dataAsObj.values().iterator().next();
                }
            }
            if(result!=null){
                return result;
            } else {
                throw new ParseException(rawData,-1);
            }
        }
    }

    /**
     * Ready when the base loader is ready and a response body is present.
     */
    @Override
    public boolean isReady(){
        return super.isReady() && !TextUtils.isEmpty(getResponseBody());
    }
}
