/*
 * Copies each element of a JSON array into an ArrayList of JSONObjects; an element that is not an
 * object throws JSONException.
 */
package utils

import org.json.JSONArray
import org.json.JSONObject

fun toJsonObjectList(array: JSONArray): ArrayList<JSONObject> =
    (0 until array.length()).mapTo(ArrayList()) { array.getJSONObject(it) }
