/*
 * Builds EventLoggers. Each call returns a new FirebaseEventLogger with its own start state.
 */
package app.domain

import com.google.firebase.analytics.ktx.ParametersBuilder

/**
 * Firebaseのログを出力するためのAPI
 */
object EventLoggerFactory {
    fun createLogger(event: String, commonBlock: (ParametersBuilder) -> Unit): EventLogger {
        return FirebaseEventLogger(event, commonBlock)
    }
}
