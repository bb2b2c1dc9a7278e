package app.domain

import o4.b_2

/**
 * 一連の処理の開始・途中のイベント・成功・失敗をFirebaseにロギングする。
 * 使い方:
 * val logger = EventLoggerFactory.createLogger("event_name") { it.c(...) } // 全イベント共通のパラメータ
 * logger.logStarted { it.c(...) } // ロギングを開始する
 * logger.logEvent("name") { it.c(...) }
 * logger.logSucceeded { it.c(...) }
 *
 * 途中で異常が起きた場合には、logFailedを呼ぶ
 * logger.logFailed(Exception(...)) { it.c(...) }
 * 呼び出しごとにイベントがFirebaseに送信される。
 * logStartedを呼ぶ前にlogSucceededやlogFailedを呼ぶと例外になる。
 */
interface EventLogger {
    fun logFailed(exception: Exception, block: (b_2) -> Unit = {})
    fun logStarted(block: (b_2) -> Unit = {})
    fun logEvent(name: String, block: (b_2) -> Unit)
    fun logSucceeded(block: (b_2) -> Unit = {})
}
