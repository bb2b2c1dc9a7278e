package app.domain

import o4.b_2
import util.randomString

class FirebaseEventLogger(private val event: String, private val commonBlock: (b_2) -> Unit) : EventLogger {
    private var groupId: String = ""
    private var startTime: Long = 0

    override fun logFailed(exception: Exception, block: (b_2) -> Unit) {
        if (startTime == 0L) {
            throw Exception("No call started in FirebaseLogger.")
        }
        val timestamp = System.currentTimeMillis()
        val duration = timestamp - startTime
        val firebaseAnalytics = o4.a_2.a(v5.a_2.a)
        firebaseAnalytics.logEvent("${event}_failed", b_2().apply {
            c("group_id", groupId)
            c("exception", exception.toString())
            b("timestamp", timestamp)
            b("duration", duration)
            commonBlock(this)
            block(this)
        }.a())
    }

    override fun logStarted(block: (b_2) -> Unit) {
        groupId = String.randomString(6).uppercase()
        startTime = System.currentTimeMillis()
        val firebaseAnalytics = o4.a_2.a(v5.a_2.a)
        firebaseAnalytics.logEvent("${event}_started", b_2().apply {
            c("group_id", groupId)
            b("timestamp", startTime)
            commonBlock(this)
            block(this)
        }.a())
    }

    override fun logEvent(name: String, block: (b_2) -> Unit) {
        val firebaseAnalytics = o4.a_2.a(v5.a_2.a)
        firebaseAnalytics.logEvent("${event}_$name", b_2().apply {
            b("timestamp", System.currentTimeMillis())
            commonBlock(this)
            block(this)
        }.a())
    }

    override fun logSucceeded(block: (b_2) -> Unit) {
        if (startTime == 0L) {
            throw Exception("No call started in FirebaseLogger.")
        }
        val timestamp = System.currentTimeMillis()
        val duration = timestamp - startTime
        val firebaseAnalytics = o4.a_2.a(v5.a_2.a)
        firebaseAnalytics.logEvent("${event}_succeeded", b_2().apply {
            c("group_id", groupId)
            b("timestamp", timestamp)
            b("duration", duration)
            commonBlock(this)
            block(this)
        }.a())
    }
}
