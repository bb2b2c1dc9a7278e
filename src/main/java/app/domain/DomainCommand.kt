package app.domain

import org.json.JSONObject

/** 時間とアクションを持つドメインコマンドです。 */
data class DomainCommand(
    val time: Long,
    val action: JSONObject,
)
