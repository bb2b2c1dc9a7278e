/*
 * Stand-in for the Sentry server, which can't be reached here. App's DSN
 * (http://public@localhost:8090/1) points the Sentry SDK at it; it accepts what the SDK sends
 * (envelopes, gzipped or plain, on /api/1/envelope/) and prints each one.
 *
 *   mvn -q exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.SentryStandInKt
 */
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.zip.GZIPInputStream

fun main() {
    val server = HttpServer.create(InetSocketAddress("localhost", 8090), 0)
    // Every request under /api/ gets 200; the Sentry server would check the key in X-Sentry-Auth.
    server.createContext("/api/") { exchange ->
        val body = if (exchange.requestHeaders.getFirst("Content-Encoding") == "gzip") {
            GZIPInputStream(exchange.requestBody)
        } else {
            exchange.requestBody
        }
        println("${exchange.requestMethod} ${exchange.requestURI}\n${body.bufferedReader().readText()}\n")
        exchange.sendResponseHeaders(200, -1)
        exchange.close()
    }
    server.start()
    println("Sentry stand-in on http://localhost:8090")
}
