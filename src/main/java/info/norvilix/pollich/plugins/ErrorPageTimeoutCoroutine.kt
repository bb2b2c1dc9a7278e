/*
 * Waits 30 seconds, then logs a timeout with the device's Android ID when a source domain was
 * given, and finally runs DomainPlugin's error-page action for this plugin if one is set.
 */
package info.norvilix.pollich.plugins

import app.domain.ChangeDomainLogger
import app.domain.DeviceIdProvider

/** DomainPlugin showErrorPageAfterTimeout 超时协程：30 秒后展示错误页 */
internal class ErrorPageTimeoutCoroutine(
    private val fromDomain: String?,
    private val plugin: DomainPlugin
) {
    suspend operator fun invoke() {
        kotlinx.coroutines.delay(30_000)
        if (fromDomain != null) {
            val activity = plugin.activity
            val androidId = DeviceIdProvider.getAndroidId(activity)
            ChangeDomainLogger.logTimeout(androidId, fromDomain)
        }
        DomainPlugin.getErrorPageAction(plugin)?.invoke()
    }
}
