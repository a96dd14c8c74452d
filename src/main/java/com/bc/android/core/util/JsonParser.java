/*
 * Parses JSON text with json-simple, building every object as an org.json.a.c through the
 * container factory; parse errors are rethrown as java.text.ParseException with json-simple's
 * position.
 */
package com.bc.android.core.util;

import org.json.simple.parser.ContainerFactory;
import org.json.simple.parser.JSONParser;

import java.text.ParseException;
import java.util.List;
import java.util.Map;

/** Parses JSON text; objects come back as org.json.a.c. */
public class JsonParser<T> {

    private static final ContainerFactory CONTAINERS = new ContainerFactory() {
        @Override
        public Map createObjectContainer() {
            return new org.json.a.c();
        }
        @Override
        public List creatArrayContainer() {
            // Returning null lets json-simple fall back to its own array type for arrays.
            return null;
        }
    };

    public T parse(String text) throws ParseException {
        try{
            // The result is cast unchecked to T, so a T that does not match the JSON's top-level
            // type fails only where the caller uses the result.
            return (T)new JSONParser().parse(text, CONTAINERS);
        }catch(org.json.simple.parser.ParseException e) {
            throw new ParseException(e.toString(), e.getPosition());
        }
    }
}
