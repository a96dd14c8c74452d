/*
 * Writes a list of integers as JSON array text, using json-simple.
 */
package org.json.a;

import org.json.simple.JSONValue;

import java.util.List;

/** Writes values as JSON text. */
public class d {

    public static String a(List<Integer> values) {
        return JSONValue.toJSONString(values);
    }
}
