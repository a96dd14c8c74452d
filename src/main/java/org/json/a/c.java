package org.json.a;

import org.json.simple.JSONObject;

/** A JSON object, as com.bc.android.core.util.JsonParser gives it. */
public class c extends JSONObject {
}
