/*
 * Waits five seconds, then runs the show-button action DomainPlugin returns for this plugin, if
 * one is set.
 */
package info.norvilix.pollich.plugins

/** DomainPlugin showChangeDomainAfterTimeout 超时协程：5 秒后展示更换域名 */
internal class ChangeDomainTimeoutCoroutine(private val plugin: DomainPlugin) {
    suspend operator fun invoke() {
        kotlinx.coroutines.delay(5_000)
        DomainPlugin.getShowButtonAction(plugin)?.invoke()
    }
}
