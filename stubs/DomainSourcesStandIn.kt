/*
 * Stand-in for the remote domain sources of src/main/assets/public/sources/prod.json (an npm package
 * document, a Composer repository, a crates index file and a plain JSON list), which can't be reached
 * here, and for the domains that they list. It serves the four documents on localhost:8780, built from
 * the domains on its command line, and answers each domain's own probe (`GET /` on its port) after
 * that domain's delay; a domain marked down is listed but not served.
 *
 *   mvn -q exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.DomainSourcesStandInKt \
 *     -Dexec.args="localhost:8781 localhost:8782@800 localhost:8783@down"
 */
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.Executors

class DomainSourcesStandIn(domains: List<String>, port: Int = 8780) : AutoCloseable {
    private val servers = mutableListOf<HttpServer>()

    init {
        val names = domains.map { it.substringBefore("@") }
        val list = names.joinToString(",", "[", "]") { "\"$it\"" }
        // Crates index lines carry only name, vers and domains, without the deps, cksum, features
        // and yanked fields of crates.io index entries.
        serve(port, mapOf(
            "/npm/pollich-domains" to """{"name":"pollich-domains","dist-tags":{"latest":"1.1.0","next":"2.0.0"},
                "versions":{"1.0.0":{"domains":[]},"1.1.0":{"domains":$list},"2.0.0":{"domains":[]}}}""",
            "/phar/packages.json" to """{"packages":{"pollich/domains":[{"version":"0.9.0","domains":[]},
                {"version":"1.0.0","domains":$list}],"other/domains":[{"version":"1.0.0","domains":[]}]}}""",
            "/cargo/pollich-domains" to listOf("1.0.0" to "[]", "1.10.2" to list, "1.9.0" to "[]", "2.0.0" to "[]")
                .joinToString("\n") { (vers, listed) -> """{"name":"pollich-domains","vers":"$vers","domains":$listed}""" },
            "/fetch/domains.json" to list,
        ), 0)
        for (domain in domains) {
            val delay = domain.substringAfter("@", "0")
            if (delay != "down") {
                serve(domain.substringBefore("@").substringAfter(":").toInt(), mapOf("/" to "ok"), delay.toLong())
            }
        }
    }

    private fun serve(port: Int, documents: Map<String, String>, delayMs: Long) {
        val server = HttpServer.create(InetSocketAddress("localhost", port), 0)
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { exchange ->
            Thread.sleep(delayMs)
            val body = documents[exchange.requestURI.path]?.toByteArray()
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            exchange.responseBody.use { if (body != null) it.write(body) }
        }
        server.start()
        servers.add(server)
    }

    override fun close() = servers.forEach { it.stop(0) }
}

fun main(args: Array<String>) {
    DomainSourcesStandIn(args.toList())
    println("domain sources on http://localhost:8780, domains: ${args.joinToString(" ")}")
    Thread.currentThread().join()
}
