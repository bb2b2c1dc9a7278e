/*
 * Checks DomainFetcher's four source drivers and its domain probe against local servers: documents
 * on port 8780, domains on 8791 (instant), 8792 (500 ms late) and 8793 (listed, not served). Each
 * driver yields the listed names paired with the answering domains; failure catches the expected
 * DomainException so its fields can be checked.
 */
package remote

import app.domain.DomainException
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.DomainSourcesStandIn

@RunWith(RobolectricTestRunner::class)
class DomainFetcherTest {
    private val sources = DomainSourcesStandIn(listOf("localhost:8791", "localhost:8792@500", "localhost:8793@down"))
    private val base = "http://localhost:8780"

    /**
     * Each test builds servers anew on the same ports, so they must close here.
     */
    @After
    fun stop() = sources.close()

    private fun failure(block: suspend () -> Unit): DomainException {
        try {
            runBlocking { block() }
        } catch (e: DomainException) {
            return e
        }
        fail("no DomainException")
        // fail always throws, but it is declared as returning Unit, so this unreached throw ends
        // the function.
        throw AssertionError()
    }

    @Test
    fun eachDriverReadsTheListOfItsChosenVersion() = runBlocking {
        val validated = mutableListOf<String>()
        val validator: suspend (JSONObject) -> Unit = { validated.add(it.getString("domain")) }
        val results = listOf(
            DomainFetcher.fetchFromNpm("$base/npm/pollich-domains", "latest", validator),
            DomainFetcher.fetchFromPhar("$base/phar/packages.json", "pollich/domains", "1.0.0", validator),
            DomainFetcher.fetchFromCargo("$base/cargo/pollich-domains", 1, null, validator),
            DomainFetcher.fetchFromUrl("$base/fetch/domains.json", validator),
        )
        for ((listed, answered) in results) {
            assertEquals(listOf("localhost:8791", "localhost:8792", "localhost:8793"), listed)
            assertEquals(listOf("localhost:8791", "localhost:8792"), answered.map { it.domain })
        }
        // Four drivers times the two domains that answer.
        assertEquals(8, validated.size)
    }

    @Test
    fun aVersionThatListsNoAnsweringDomainOrDoesNotExistFails() {
        val validator: suspend (JSONObject) -> Unit = {}
        failure { DomainFetcher.fetchFromNpm("$base/npm/pollich-domains", "next", validator) }
        failure { DomainFetcher.fetchFromNpm("$base/npm/pollich-domains", "missing", validator) }
        failure { DomainFetcher.fetchFromPhar("$base/phar/packages.json", "pollich/domains", "0.9.0", validator) }
        // The index holds 1.0.0, 1.10.2, 1.9.0 and 2.0.0, with domains only in 1.10.2: (1, null)
        // must pick it over 1.9.0 by number, (1, 9) gets the empty 1.9.0, and 3 matches none.
        failure { DomainFetcher.fetchFromCargo("$base/cargo/pollich-domains", 1, 9, validator) }
        failure { DomainFetcher.fetchFromCargo("$base/cargo/pollich-domains", 3, null, validator) }
        assertEquals("source", failure { DomainFetcher.fetchFromUrl("$base/fetch/missing.json", validator) }.type)
    }

    @Test
    fun theScoreLosesAPointEachHundredMillisecondsAndAFailureThrows() {
        val slow = runBlocking { DomainFetcher.testDomain("localhost:8792") }
        // 500 ms of delay costs 5 of 100 points; the range allows two more for request time.
        assertTrue("$slow", slow in 93..95)
        assertEquals(100, runBlocking { DomainFetcher.testDomain("localhost:8791") })

        // Port 8780 has no document at /, so its probe gets 404; 8793 is not served at all.
        val notFound = failure { DomainFetcher.testDomain("localhost:8780") }
        assertEquals("status", notFound.type)
        assertEquals(404, notFound.debug!!.status)
        assertEquals("unreachable", failure { DomainFetcher.testDomain("localhost:8793") }.type)
    }
}
