/*
 * Returns the second part of "vers" as an Int; "2.5" gives 5, "2" gives 0.
 */
package app.domain

import org.json.JSONObject

object MinorVersionSelector : (JSONObject) -> Comparable<*> {
    override fun invoke(element: JSONObject): Comparable<*> = (element.getString("vers").split(".").getOrNull(1) ?: "0").toIntOrNull() ?: 0
}
