/*
 * Contract for loggers that link the start, intermediate, success and failure events of one
 * operation. Each block receives a ParametersBuilder for event-specific parameters.
 */
package app.domain

import com.google.firebase.analytics.ktx.ParametersBuilder

/**
 * 一連の処理の開始・途中のイベント・成功・失敗をFirebaseにロギングする。
 * 使い方:
 * val logger = EventLoggerFactory.createLogger("event_name") { it.param(...) } // 全イベント共通のパラメータ
 * logger.logStarted { it.param(...) } // ロギングを開始する
 * logger.logEvent("name") { it.param(...) }
 * logger.logSucceeded { it.param(...) }
 *
 * 途中で異常が起きた場合には、logFailedを呼ぶ
 * logger.logFailed(Exception(...)) { it.param(...) }
 * 呼び出しごとにイベントがFirebaseに送信される。
 * logStartedを呼ぶ前にlogSucceededやlogFailedを呼ぶと例外になる。
 */
interface EventLogger {
    fun logFailed(exception: Exception, block: (ParametersBuilder) -> Unit = {})
    fun logStarted(block: (ParametersBuilder) -> Unit = {})
    /**
     * Has no default block, unlike the others. In FirebaseEventLogger it works without logStarted
     * and sends no group id.
     */
    fun logEvent(name: String, block: (ParametersBuilder) -> Unit)
    fun logSucceeded(block: (ParametersBuilder) -> Unit = {})
}
