/*
 * Exception carrying an error type, a URL and optional debug info, convertible to a JSONObject.
 */
package app.domain

import debug.DebugInfo
import org.json.JSONObject

class DomainException(val type: String, private val url: String, val debug: DebugInfo?) : Exception("DomainException: $type") {
    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("type", type)
            put("url", url)
            // When debug is null, JSONObject.put removes the key, so the JSON has no "debug"
            // field.
            put("debug", debug)
        }
    }
}
