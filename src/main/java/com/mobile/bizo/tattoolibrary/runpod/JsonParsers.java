/*
 * Base for turning JSON into typed objects. A subclass supplies parseItem for one object and a log
 * tag, and the inherited methods apply parseItem to a JSONObject, a JSONArray or the string form
 * of either. Failures come back as null instead of exceptions.
 */
package com.mobile.bizo.tattoolibrary.runpod;

import com.mobile.bizo.common.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParsers {

    public static abstract class JsonParser<T> {

        protected abstract T parseItem(JSONObject object) throws JSONException;

        /**
         * A JSONException from parseItem is logged under the subclass tag and becomes a null
         * result.
         */
        public T parseObject(JSONObject object) {
            try {
                return parseItem(object);
            } catch (JSONException e) {
                Logger.debug(getLogTag(), "fromJson exception", e);
                return null;
            }
        }

        /**
         * An element that parseItem rejects is added as null, so the list keeps the array's length
         * and order. Only a non-object element makes the whole result null.
         */
        public List<T> parseArray(JSONArray array) {
            List<T> result = new ArrayList<>();
            try {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    T item = parseObject(obj);
                    result.add(item);
                }
            } catch (JSONException e) {
                return null;
            }
            return result;
        }

        /**
         * Same as parseArray, except that text which is not a JSON array also gives null.
         */
        public List<T> parseArrayString(String str) {
            List<T> result = new ArrayList<>();
            try {
                JSONArray array = new JSONArray(str);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    T item = parseObject(obj);
                    result.add(item);
                }
            } catch (JSONException e) {
                return null;
            }
            return result;
        }

        /**
         * Malformed text and a parseItem failure both give null, so a caller cannot tell the two
         * apart.
         */
        public T parseObjectString(String str) {
            try {
                JSONObject obj = new JSONObject(str);
                return parseObject(obj);
            } catch (JSONException e) {
                return null;
            }
        }

        protected abstract String getLogTag();
    }

}
