/*
 * Maps the JSONObject's "vers" string to its first dot-separated part as an Int; for example,
 * "2.5.1" gives 2.
 */
package app.domain

import org.json.JSONObject

/** elementのvers値からメジャーバージョンを取り出します。数値でなければ0です。 */
object MajorVersionSelector : (JSONObject) -> Comparable<*> {
    override fun invoke(element: JSONObject): Comparable<*> = (element.getString("vers").split(".").getOrNull(0) ?: "0").toIntOrNull() ?: 0
}
