package debug

/** ドメインやソースが失敗した理由（HTTPステータスまたはメッセージ）です。 */
data class DebugInfo(val status: Int? = null, val message: String? = null)
