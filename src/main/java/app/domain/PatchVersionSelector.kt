/*
 * Returns the third part of "vers" as an Int; "1.2" or "1.2.x" gives 0.
 */
package app.domain

import org.json.JSONObject

object PatchVersionSelector : (JSONObject) -> Comparable<*> {
    override fun invoke(element: JSONObject): Comparable<*> = (element.getString("vers").split(".").getOrNull(2) ?: "0").toIntOrNull() ?: 0
}
