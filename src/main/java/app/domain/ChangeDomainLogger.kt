package app.domain

import o4.b_2

/**
 * ドメイン切り替えに関するイベントを [EventLogger] で記録します。
 */
object ChangeDomainLogger {
    private var clientIp: String = ""
    private val clientInfoBlock: (b_2) -> Unit = { params ->
        params.c("mobile_app_version", "1.11.12")
        params.c("client_ip", clientIp)
    }
    private val logger = EventLoggerFactory.createLogger("change_domain", clientInfoBlock)

    fun logFailure(deviceId: String, fromDomainName: String, targetDomainName: String, arrivedDomainName: String, durationMs: Long) {
        logger.logEvent("fail_duration_ms") {
            it.c("device_id", deviceId)
            it.c("from_domain_name", fromDomainName)
            it.c("target_domain_name", targetDomainName)
            it.c("arrived_domain_name", arrivedDomainName)
            it.b("duration_ms", durationMs)
        }
    }

    fun logSuccess(score: Int, deviceId: String, fromDomainName: String, targetDomainName: String, durationMs: Long) {
        logger.logEvent("success_duration_ms") {
            it.b("score", score.toLong())
            it.c("device_id", deviceId)
            it.c("from_domain_name", fromDomainName)
            it.c("target_domain_name", targetDomainName)
            it.b("duration_ms", durationMs)
        }
    }

    fun logTimeout(deviceId: String, fromDomainName: String) {
        logger.logEvent("timeout") {
            it.c("device_id", deviceId)
            it.c("from_domain_name", fromDomainName)
        }
    }

    fun logClickLaunchButton(score: Int, deviceId: String, fromDomainName: String) {
        logger.logEvent("click_launch_button") {
            it.b("score", score.toLong())
            it.c("device_id", deviceId)
            it.c("from_domain_name", fromDomainName)
        }
    }

    /** クライアントIPを取得します。失敗した場合は予備の取得方法を試し、それも失敗すれば空文字にします。 */
    suspend fun prefetchClientIp() {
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
