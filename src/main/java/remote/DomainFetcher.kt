/*
 * Fetches a domain list from one remote source, reads it in one of four formats, then probes every
 * listed domain. Each fetchFrom method gives read a parser that extracts the JSON array of names,
 * then hands that array to validate. validate times each domain with testDomain and runs the
 * caller's validator. Every failure leaves as a DomainException with a reason ("unreachable",
 * "status", "source" or "noDomain"), the URL and a DebugInfo. The result pairs all listed names
 * with the domains that answered and their scores.
 */
package remote

import app.domain.DomainException
import app.domain.MajorVersionSelector
import app.domain.MinorVersionSelector
import app.domain.PatchVersionSelector
import debug.DebugInfo
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import utils.toJsonObjectList

/** リモートソース（npm・phar・cargo・fetch）からドメインの一覧を取得し、各ドメインを測速します。 */
object DomainFetcher {
    /**
     * Used as both the connect timeout and the read timeout of every request.
     */
    private const val TIMEOUT_MS = 5_000

    /** http://<domain>/ の往復時間をスコアにします: 100 から 100ms ごとに 1 を引き、最低 1 です。 */
    suspend fun testDomain(domain: String): Int {
        val url = "http://$domain/"
        // The clock starts before connecting and stops after the status line, so the time covers
        // the connect plus the wait for the response headers.
        val started = System.currentTimeMillis()
        val status = try {
            // responseCode opens the connection. Any exception here, including a timeout, becomes
            // "unreachable".
            request(url).responseCode
        } catch (e: Exception) {
            throw DomainException("unreachable", url, DebugInfo(message = e.message))
        }
        // Redirects are not followed, so a 3xx reply counts as the domain answering.
        if (status !in 200..399) {
            throw DomainException("status", url, DebugInfo(status = status))
        }
        // Each full 100 ms costs one point: 0 to 99 ms gives 100, 250 ms gives 98, and 9.9 s or
        // more gives the floor of 1.
        return maxOf(1, 100 - ((System.currentTimeMillis() - started) / 100).toInt())
    }

    /**
     * The response body must itself be a JSON array of domain-name strings.
     */
    suspend fun fetchFromUrl(url: String, validator: suspend (JSONObject) -> Unit): Pair<List<String>, List<RemoteDomain>> =
        validate(url, read(url) { JSONArray(it) }, validator)

    suspend fun fetchFromNpm(url: String, tag: String, validator: suspend (JSONObject) -> Unit): Pair<List<String>, List<RemoteDomain>> {
        val domains = read(url) {
            val document = JSONObject(it)
            // The tag selects a version string from dist-tags, and that version's entry gives the
            // domains array. A missing key throws JSONException inside read, so it becomes a
            // "source" DomainException.
            val version = document.getJSONObject("dist-tags").getString(tag)
            document.getJSONObject("versions").getJSONObject(version).getJSONArray("domains")
        }
        return validate(url, domains, validator)
    }

    suspend fun fetchFromPhar(url: String, name: String, version: String, validator: suspend (JSONObject) -> Unit): Pair<List<String>, List<RemoteDomain>> {
        // Takes the first package entry whose version matches exactly. If none matches, first
        // throws NoSuchElementException, which read reports as "source".
        val domains = read(url) { text ->
            toJsonObjectList(JSONObject(text).getJSONObject("packages").getJSONArray(name))
                .first { it.getString("version") == version }
                .getJSONArray("domains")
        }
        return validate(url, domains, validator)
    }

    /** crates のインデックス（1行に1つのJSON）から、major・minor が合う中で最も高いバージョンを選びます。 */
    suspend fun fetchFromCargo(url: String, major: Int?, minor: Int?, validator: suspend (JSONObject) -> Unit): Pair<List<String>, List<RemoteDomain>> {
        // Skips blank lines; every other line must be a JSON object. A null major or minor matches
        // any value. The remaining rows are ranked by MajorVersionSelector, then
        // MinorVersionSelector, then PatchVersionSelector, and the greatest is taken. When no row
        // remains, !! throws and read reports it as "source".
        val domains = read(url) { text ->
            text.lines().filter { it.isNotBlank() }.map { JSONObject(it) }
                .filter { (major == null || MajorVersionSelector(it) == major) && (minor == null || MinorVersionSelector(it) == minor) }
                .maxWithOrNull(compareBy(MajorVersionSelector, MinorVersionSelector, PatchVersionSelector))!!
                .getJSONArray("domains")
        }
        return validate(url, domains, validator)
    }

    private fun request(url: String): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = TIMEOUT_MS
            readTimeout = TIMEOUT_MS
            // With redirects off, testDomain gets the redirect status itself rather than the
            // target's status.
            instanceFollowRedirects = false
        }

    /** ソースを取得して解釈します。取得できない、または該当するバージョンがなければ DomainException です。 */
    private suspend fun read(url: String, parse: (String) -> JSONArray): JSONArray = withContext(Dispatchers.IO) {
        // Runs on Dispatchers.IO because the connection calls block. parse runs inside the try, so
        // a body of the wrong shape is reported as "source", the same as a network error.
        try {
            val connection = request(url)
            // A source accepts only 2xx replies, unlike testDomain's 200 to 399, so a redirect
            // here counts as a failure.
            if (connection.responseCode !in 200..299) {
                throw DomainException("source", url, DebugInfo(status = connection.responseCode))
            }
            parse(connection.inputStream.bufferedReader().use { it.readText() })
        } catch (e: DomainException) {
            // Rethrown unchanged, so the status recorded above is not rewrapped into a DebugInfo
            // that holds only a message.
            throw e
        } catch (e: Exception) {
            // Uses toString when the exception has no message, so DebugInfo.message is never null
            // on this path.
            throw DomainException("source", url, DebugInfo(message = e.message ?: e.toString()))
        }
    }

    private suspend fun validate(url: String, domains: JSONArray, validator: suspend (JSONObject) -> Unit): Pair<List<String>, List<RemoteDomain>> {
        // Entries are read as strings in list order. This full list is returned unchanged as the
        // first half of the result.
        val names = (0 until domains.length()).map { domains.getString(it) }
        // Domains are probed one after another. A domain is kept only if testDomain returns and
        // the validator does not throw a DomainException; any other exception from the validator
        // ends the whole fetch.
        val answered = names.mapNotNull { domain ->
            try {
                val score = testDomain(domain)
                // The validator receives a {domain, score} object and rejects the domain by
                // throwing DomainException.
                validator(JSONObject().put("domain", domain).put("score", score))
                RemoteDomain(domain, score)
            } catch (_: DomainException) {
                null
            }
        }
        // A source that listed no domains, or none that answered, fails as "noDomain", so the
        // result is never an empty answered list.
        if (answered.isEmpty()) {
            throw DomainException("noDomain", url, DebugInfo(message = "no listed domain answered"))
        }
        return Pair(names, answered)
    }
}
