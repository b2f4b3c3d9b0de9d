/*
 * Reads JSON strings with a blank fallback, so a missing key, an out-of-range index or an explicit
 * JSON null gives "" instead of the text "null".
 */
package com.zalrevio.util;

import org.json.JSONArray;
import org.json.JSONObject;

public class StringUtils {
	public static String BLANK_STRING = "";

	public static String optString(JSONObject jsonObject, String propertyName) {
		if (jsonObject.isNull(propertyName)) {
			return BLANK_STRING;
		} else {
			return jsonObject.optString(propertyName, BLANK_STRING);
		}
	}

	public static String optString(JSONArray jsonArray, int index) {
		if (jsonArray.isNull(index)) {
			return BLANK_STRING;
		} else {
			return jsonArray.optString(index, BLANK_STRING);
		}
	}
}
