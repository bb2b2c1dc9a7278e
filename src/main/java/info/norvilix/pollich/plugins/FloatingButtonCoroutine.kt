/*
 * Suspends while ChangeDomainLogger prefetches the client IP, and does nothing else.
 */
package info.norvilix.pollich.plugins

import app.domain.ChangeDomainLogger

/** DomainPlugin setupFloatingButtonListener 中启动的后台协程 */
internal class FloatingButtonCoroutine {
    suspend operator fun invoke() {
        ChangeDomainLogger.prefetchClientIp()
    }
}
