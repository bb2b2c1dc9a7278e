package app.domain

import o4.b_2

/**
 * Firebaseのログを出力するためのAPI
 */
object EventLoggerFactory {
    fun createLogger(event: String, commonBlock: (b_2) -> Unit): EventLogger {
        return FirebaseEventLogger(event, commonBlock)
    }
}
