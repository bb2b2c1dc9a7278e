package app.domain

import org.json.JSONObject

object MinorVersionSelector : (JSONObject) -> Comparable<*> {
    override fun invoke(it: JSONObject): Comparable<*> = (it.getString("vers").split(".").getOrNull(1) ?: "0").toIntOrNull() ?: 0
}
