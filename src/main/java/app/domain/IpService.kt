/*
 * Reads the client's IP address as plain text from one of two echo URLs. Each call makes one
 * blocking GET on the IO dispatcher.
 */
package app.domain

import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** クライアントのIPアドレスを公開のIPエコーサービスに問い合わせます。 */
object IpService {
    /**
     * Both URLs are mutable, so ChangeDomainTest can point them at a local server and restore them
     * afterwards.
     */
    var ipUrl = "https://api.ipify.org"
    var fallbackUrl = "https://icanhazip.com"

    suspend fun fetchIp(): String = fetch(ipUrl)

    suspend fun fetchIpFallback(): String = fetch(fallbackUrl)

    private suspend fun fetch(url: String): String = withContext(Dispatchers.IO) {
        val connection = URL(url).openConnection().apply {
            connectTimeout = 5_000
            readTimeout = 5_000
        }
        // trim drops the surrounding whitespace and the trailing newline. Connection and read
        // errors reach the caller, which decides whether to try fetchIpFallback.
        connection.getInputStream().bufferedReader().use { it.readText() }.trim()
    }
}
