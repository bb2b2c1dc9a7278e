/*
 * Records domain-switch outcomes as Firebase events under the "change_domain" prefix through one
 * shared EventLogger: success, failure, timeout and launch-button clicks. Each method only adds
 * its own parameters. Every event also gets clientInfoBlock, which reads clientIp when the event
 * is sent. So prefetchClientIp must finish before events logged afterwards carry the fetched
 * address. None of these methods calls logStarted, so the events have no group id or duration.
 */
package app.domain

import com.google.firebase.analytics.ktx.ParametersBuilder

/**
 * ドメイン切り替えに関するイベントを [EventLogger] で記録します。
 */
object ChangeDomainLogger {
    private var clientIp: String = ""
    /**
     * Runs for each event rather than once, so a clientIp set later by prefetchClientIp shows up
     * in events logged after that.
     */
    private val clientInfoBlock: (ParametersBuilder) -> Unit = { params ->
        params.param("mobile_app_version", "1.11.12")
        params.param("client_ip", clientIp)
    }
    private val logger = EventLoggerFactory.createLogger("change_domain", clientInfoBlock)

    fun logFailure(deviceId: String, fromDomainName: String, targetDomainName: String, arrivedDomainName: String, durationMs: Long) {
        // FirebaseEventLogger adds the prefix, so this is sent as
        // "change_domain_fail_duration_ms".
        logger.logEvent("fail_duration_ms") {
            it.param("device_id", deviceId)
            it.param("from_domain_name", fromDomainName)
            it.param("target_domain_name", targetDomainName)
            it.param("arrived_domain_name", arrivedDomainName)
            it.param("duration_ms", durationMs)
        }
    }

    fun logSuccess(score: Int, deviceId: String, fromDomainName: String, targetDomainName: String, durationMs: Long) {
        logger.logEvent("success_duration_ms") {
            // Widened to Long because ParametersBuilder has no Int overload.
            it.param("score", score.toLong())
            it.param("device_id", deviceId)
            it.param("from_domain_name", fromDomainName)
            it.param("target_domain_name", targetDomainName)
            it.param("duration_ms", durationMs)
        }
    }

    fun logTimeout(deviceId: String, fromDomainName: String) {
        logger.logEvent("timeout") {
            it.param("device_id", deviceId)
            it.param("from_domain_name", fromDomainName)
        }
    }

    fun logClickLaunchButton(score: Int, deviceId: String, fromDomainName: String) {
        logger.logEvent("click_launch_button") {
            it.param("score", score.toLong())
            it.param("device_id", deviceId)
            it.param("from_domain_name", fromDomainName)
        }
    }

    /** クライアントIPを取得します。失敗した場合は予備の取得方法を試し、それも失敗すれば空文字にします。 */
    suspend fun prefetchClientIp() {
        // The fallback is tried only when the primary lookup throws.
        clientIp = try {
            IpService.fetchIp()
        } catch (_: Exception) {
            try {
                IpService.fetchIpFallback()
            } catch (_: Exception) {
                ""
            }
        }
    }
}
