/*
 * Sends Firebase Analytics events named by adding a suffix to the event prefix; for example,
 * prefix "change_domain" with logEvent("timeout") becomes "change_domain_timeout". logStarted sets
 * a group id and start time, which logSucceeded and logFailed reuse to link events and compute
 * duration. Parameters are added in order: fixed fields, then commonBlock, then the caller's
 * block. A later block therefore overwrites a same-named key.
 */
package app.domain

import com.google.firebase.analytics.ktx.ParametersBuilder
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import util.randomString

class FirebaseEventLogger(private val event: String, private val commonBlock: (ParametersBuilder) -> Unit) : EventLogger {
    /**
     * One instance tracks one operation at a time, because each logStarted replaces both values.
     */
    private var groupId: String = ""
    private var startTime: Long = 0

    override fun logFailed(exception: Exception, block: (ParametersBuilder) -> Unit) {
        // A zero startTime means logStarted never ran, so there is no group to close and no
        // duration to compute.
        if (startTime == 0L) {
            throw Exception("No call started in FirebaseLogger.")
        }
        val timestamp = System.currentTimeMillis()
        // For example, a start at 1000 and a failure at 1750 give a duration of 750 ms.
        val duration = timestamp - startTime
        val firebaseAnalytics = Firebase.analytics
        firebaseAnalytics.logEvent("${event}_failed", ParametersBuilder().apply {
            param("group_id", groupId)
            param("exception", exception.toString())
            param("timestamp", timestamp)
            param("duration", duration)
            commonBlock(this)
            block(this)
        }.bundle)
    }

    override fun logStarted(block: (ParametersBuilder) -> Unit) {
        // Six random characters, uppercased, link this run's started, succeeded and failed events.
        groupId = String.randomString(6).uppercase()
        startTime = System.currentTimeMillis()
        val firebaseAnalytics = Firebase.analytics
        firebaseAnalytics.logEvent("${event}_started", ParametersBuilder().apply {
            param("group_id", groupId)
            param("timestamp", startTime)
            commonBlock(this)
            block(this)
        }.bundle)
    }

    override fun logEvent(name: String, block: (ParametersBuilder) -> Unit) {
        val firebaseAnalytics = Firebase.analytics
        firebaseAnalytics.logEvent("${event}_$name", ParametersBuilder().apply {
            param("timestamp", System.currentTimeMillis())
            commonBlock(this)
            block(this)
        }.bundle)
    }

    override fun logSucceeded(block: (ParametersBuilder) -> Unit) {
        if (startTime == 0L) {
            throw Exception("No call started in FirebaseLogger.")
        }
        val timestamp = System.currentTimeMillis()
        val duration = timestamp - startTime
        val firebaseAnalytics = Firebase.analytics
        firebaseAnalytics.logEvent("${event}_succeeded", ParametersBuilder().apply {
            param("group_id", groupId)
            param("timestamp", timestamp)
            param("duration", duration)
            commonBlock(this)
            block(this)
        }.bundle)
    }
}
