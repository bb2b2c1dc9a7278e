/*
 * Robolectric tests of DomainPlugin's table calls, remote source fetching, background probing,
 * pinning and speed tests, run against local HTTP servers on fixed ports. Each test gets a fresh
 * WebApp. Servers opened through sources() or added to servers are closed after the test. Plugin
 * events are read back from webApp.answers by the listener's callback id.
 */
package info.norvilix.pollich.plugins

import app.startup.AppInitializer
import com.sun.net.httpserver.HttpServer
import domains.DomainManager
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.DomainSourcesStandIn
import stubs.WebApp

@RunWith(RobolectricTestRunner::class)
class DomainPluginTest {
    private val servers = mutableListOf<AutoCloseable>()
    private lateinit var webApp: WebApp

    @Before
    fun start() {
        webApp = WebApp.start()
    }

    /**
     * Closing every server after each test frees the fixed ports for the next test to bind again.
     */
    @After
    fun stop() = servers.forEach { it.close() }

    /**
     * Serves the given domain specs on port, 8780 by default, and registers the server to be
     * closed after the test.
     */
    private fun sources(vararg domains: String, port: Int = 8780) = servers.add(DomainSourcesStandIn(domains.toList(), port))

    private fun call(method: String, options: JSONObject = JSONObject()) = webApp.await("DomainPlugin", method, options)

    /**
     * Returns the listener's callback id, which events() uses to pick out that listener's answers.
     */
    private fun listen(event: String) = webApp.call("DomainPlugin", "addListener", JSONObject().put("eventName", event))

    private fun events(listener: String) =
        webApp.answers.filter { it.getString("callbackId") == listener }.map { it.getJSONObject("data") }

    private fun error(answer: JSONObject) = answer.getJSONObject("error").getString("message")

    /**
     * Throws when the domain is absent, because indexOf then gives -1.
     */
    private fun score(domain: String) = DomainManager.getDomainTable().let { it.get(it.indexOf(domain)).score }

    @Test
    fun addDomainTestsTheDomainThenKeepsItsScore() {
        sources("localhost:8792@300", "localhost:8793@down")
        val listener = listen("addDomain")
        // Under testDomain's scoring, a score of 90 to 97 matches a round trip of 300 to 1099 ms.
        val score = call("addDomain", JSONObject().put("domain", "localhost:8792")).getJSONObject("data").getInt("score")
        assertTrue("$score", score in 90..97)
        // The listener sees testingDomain before domainTested.
        assertEquals(listOf("testingDomain", "domainTested"), events(listener).map { it.getString("event") })
        assertEquals(score, score("localhost:8792"))

        // An empty domain is refused with "Domain is required", and a domain that fails its test
        // is refused with a fixed message.
        assertEquals("Domain is required", error(call("addDomain", JSONObject().put("domain", ""))))
        assertEquals("此线路目前无法使用", error(call("addDomain", JSONObject().put("domain", "localhost:8793"))))
    }

    @Test
    fun deleteDomainRemovesItFromTheTable() {
        DomainManager.addDomain("gone.example", "manual", 50)
        assertTrue(call("deleteDomain", JSONObject().put("domain", "gone.example")).getBoolean("success"))
        assertEquals(-1, DomainManager.getDomainTable().indexOf("gone.example"))
        assertEquals("Domain is required", error(call("deleteDomain")))
    }

    @Test
    fun getDomainTableListsOnlyScoresAboveTen() {
        // 10 is left out and 11 is kept, so only scores strictly above 10 are listed. Listed rows
        // keep their domain, source and score fields.
        DomainManager.addDomain("low.example", "manual", 10)
        DomainManager.addDomain("high.example", "manual", 11)
        val result = call("getDomainTable").getJSONObject("data").getJSONArray("result")
        assertEquals(JSONArray().put(JSONObject().put("domain", "high.example").put("source", "manual").put("score", 11)).toString(), result.toString())
    }

    @Test
    fun getFastDomainFetchesTheRemoteSourcesIntoAnEmptyTable() {
        // The table is empty here, so getFastDomain must fetch from the remote sources first.
        sources("localhost:8791", "localhost:8792@300")
        val listener = listen("loadFastDomains")
        val fast = call("getFastDomain").getJSONObject("data")
        assertEquals("localhost:8791", fast.getString("url"))
        // The fastest domain is returned; a score of 100 means it answered within 100 ms.
        assertEquals(100, fast.getInt("score"))
        assertEquals(listOf("startFetchRemote", "fetchRemote", "endFetchRemote"), events(listener).map { it.getString("event") })
        // The other answering domain from the fetch is stored too.
        assertTrue(score("localhost:8792") in 90..97)
        // a fetch that succeeded leaves the plugin free for the next call
        assertEquals("localhost:8791", call("getFastDomain").getJSONObject("data").getString("url"))
    }

    @Test
    fun aSourceThatFailsGivesWayToTheNext() {
        // The full sources move to 8799, leaving 8780 to serve only /fetch/domains.json. The test
        // expects only the source with index 4 to succeed.
        sources("localhost:8791", port = 8799)
        val fetchOnly = HttpServer.create(InetSocketAddress("localhost", 8780), 0).apply {
            createContext("/fetch/domains.json") { exchange ->
                exchange.sendResponseHeaders(200, 0)
                exchange.responseBody.use { it.write("[\"localhost:8791\"]".toByteArray()) }
            }
            start()
        }
        servers.add(AutoCloseable { fetchOnly.stop(0) })
        val listener = listen("loadFastDomains")

        assertEquals("localhost:8791", call("getFastDomain").getJSONObject("data").getString("url"))
        // Collects the index of each source tried, taken from its fetchRemote events.
        val tried = events(listener).filter { it.getString("event") == "fetchRemote" }.map { it.getJSONObject("data").getInt("index") }
        // Index 4 comes last. Sorting shows that each of 1 to 4 was tried exactly once, whatever
        // order the events arrived in.
        assertEquals(4, tried.last())
        assertEquals(listOf(1, 2, 3, 4), tried.sorted())
    }

    @Test
    fun getFastDomainRejectsWhenNoSourceAnswers() {
        sources("localhost:8793@down")
        // When no source answers, the call rejects with the combined error's message.
        assertEquals("AggregateExceptions: No available remote sources", error(call("getFastDomain")))
    }

    @Test
    fun backgroundResolvesAtOnceThenSendsDomainEnterEvents() {
        sources("localhost:8791", "localhost:8792")
        val listener = listen("domainEnter")
        // background resolves before probing ends, and the domainEnter events arrive afterwards.
        assertTrue(call("background", JSONObject().put("domain", "localhost:8791")).getBoolean("success"))
        assertTrue(webApp.runUntil(20_000) { events(listener).size == 2 })
        val entered = events(listener)
        // Each event's top-level domain is the one passed to background, while data.domain names a
        // probed domain. The set comparison ignores their order.
        assertEquals(listOf("localhost:8791", "localhost:8791"), entered.map { it.getString("domain") })
        assertEquals(setOf("localhost:8791", "localhost:8792"), entered.map { it.getJSONObject("data").getString("domain") }.toSet())
    }

    @Test
    fun aPinnedDomainIsAddedAsManualAndKeptAcrossARestart() {
        assertTrue(call("pinDomain", JSONObject().put("domain", "pinned.example")).getBoolean("success"))
        // Running AppInitializer again re-points DomainManager at the app's "domains" preferences,
        // as after a restart.
        AppInitializer.initialize(RuntimeEnvironment.getApplication())

        assertEquals("pinned.example", call("getPinnedDomain").getJSONObject("data").getString("domain"))
        val entry = DomainManager.getDomainTable().entries.single()
        // The pinned domain is also in the table exactly once, with source manual and score 50.
        assertEquals(listOf("pinned.example", "manual", 50), listOf(entry.domain, entry.source, entry.score))
    }

    @Test
    fun testDomainSpeedUpdatesScoresAndZeroesAFailingDomain() {
        sources("localhost:8791", "localhost:8793@down")
        DomainManager.addDomain("localhost:8791", "manual", 50)
        DomainManager.addDomain("localhost:8793", "manual", 50)
        val listener = listen("testDomainSpeed")

        assertTrue(call("testDomainSpeed").getBoolean("success"))
        // The working domain scores 100 and the failing one 0. testDomain never returns less than
        // 1, so 0 marks the failure.
        assertEquals(mapOf("localhost:8791" to 100, "localhost:8793" to 0),
            events(listener).associate { it.getJSONObject("data").let { data -> data.getString("domain") to data.getInt("score") } })
        // The new scores are also saved to the table.
        assertEquals(100, score("localhost:8791"))
        assertEquals(0, score("localhost:8793"))
    }
}
