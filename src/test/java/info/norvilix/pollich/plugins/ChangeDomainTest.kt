/*
 * Robolectric tests of DomainPlugin's change-domain button and label, its two timers, the
 * Analytics event logged on the button's click, the prefetched client IP, and FirebaseEventLogger.
 * The tests drive the plugin through webApp.await. They move virtual time with advance, simulate
 * switching apps with leaveAndReturn, and read Analytics events from the "FA" log tag.
 */
package info.norvilix.pollich.plugins

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import app.domain.FirebaseEventLogger
import app.domain.IpService
import com.sun.net.httpserver.HttpServer
import domains.DomainManager
import info.norvilix.pollich.R
import java.net.InetSocketAddress
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubs.WebApp

@RunWith(RobolectricTestRunner::class)
class ChangeDomainTest {
    private lateinit var webApp: WebApp
    /**
     * These getters look the view up on every use, so they follow the current activity; !! fails
     * the test if a view is missing.
     */
    private val webView get() = webApp.activity.bridge.webView
    private val button get() = webApp.activity.window.decorView.findViewById<Button>(R.interpolator.btn_checkbox_checked_mtrl_animation_interpolator_1)!!
    private val label get() = webApp.activity.window.decorView.findViewById<TextView>(R.interpolator.btn_checkbox_unchecked_mtrl_animation_interpolator_0)!!

    private fun start() {
        webApp = WebApp.start()
        webApp.runUntil(0)
    }

    private fun call(method: String, options: JSONObject = JSONObject()) = webApp.await("DomainPlugin", method, options)

    /**
     * Idles the main looper for the given virtual time and runs every delayed task due within it.
     * Tasks due later do not run.
     */
    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The user leaves the app for another and comes back to it. */
    private fun leaveAndReturn() = (webApp.activity.lifecycle as LifecycleRegistry).run {
        // Moving down to CREATED passes through onPause and onStop, and moving back to RESUMED
        // passes through onStart and onResume.
        currentState = Lifecycle.State.CREATED
        currentState = Lifecycle.State.RESUMED
    }

    /** Waits until Firebase Analytics has logged the event [name] (after its first [earlier] log lines); gives it as logged. */
    private fun analyticsEvent(name: String, earlier: Int = 0): String {
        // Dropping the first earlier lines stops an older log of the same event from satisfying
        // the wait, and lastOrNull takes the newest match. The comma after the name makes the
        // match exact, so "sync" does not match "sync_started".
        val logged = { ShadowLog.getLogsForTag("FA").drop(earlier).map { it.msg }.lastOrNull { it.startsWith("Logging event: origin=app,name=$name,") } }
        assertTrue("no $name event", webApp.runUntil(20_000) { logged() != null })
        return logged()!!
    }

    @Test
    fun loadAddsTheHiddenButtonAndLabel() {
        start()
        assertEquals("点击更换线路 →", button.text)
        assertEquals("当前线路 ", label.text)
        // Both views start hidden. The label's text ends in a space, and the line name is appended
        // after it.
        assertEquals(listOf(View.GONE, View.GONE), listOf(button.visibility, label.visibility))
        assertTrue(call("checkChangeDomainVersionExisted").getJSONObject("data").getBoolean("value"))
    }

    @Test
    fun showChangeDomainNamesTheLineOfHostsOfOneThreeAndMoreParts() {
        start()
        // The line name comes from the host's parts. A single part is used whole (localhost),
        // three parts give the first part (line3), and more parts give all but the last two joined
        // by "+" (a.b.example.com gives a+b).
        for ((url, line) in listOf("http://localhost/" to "localhost", "http://line3.example.com/" to "line3", "http://a.b.example.com/" to "a+b")) {
            webView.loadUrl(url)
            call("showChangeDomain")
            assertEquals("当前线路 $line", label.text)
            assertEquals(listOf(View.VISIBLE, View.VISIBLE), listOf(button.visibility, label.visibility))
        }
    }

    @Test
    fun theChangeDomainTimerShowsAfterItsDelayAndHideCancelsIt() {
        start()
        call("showChangeDomainAfterTimeout")
        // The button must still be hidden at 4.8 s and shown by 5.1 s, so the delay falls between
        // the two.
        advance(4_800)
        assertEquals(View.GONE, button.visibility)
        advance(300)
        assertEquals(View.VISIBLE, button.visibility)

        // once shown and then closed by its click, it stays closed when the user comes back
        button.performClick()
        leaveAndReturn()
        advance(6_000)
        assertEquals(View.GONE, button.visibility)

        call("showChangeDomainAfterTimeout")
        advance(5_100)
        // hideChangeDomain hides a button and label that are already shown.
        call("hideChangeDomain")
        assertEquals(listOf(View.GONE, View.GONE), listOf(button.visibility, label.visibility))
        call("showChangeDomainAfterTimeout")
        // Hiding before the delay ends must cancel the pending timer, so nothing shows even 6 s
        // later.
        call("hideChangeDomain")
        advance(6_000)
        assertEquals(View.GONE, button.visibility)
    }

    @Test
    fun theErrorPageTimerLogsTheTimeoutAndOpensTheErrorPageUnlessStopped() {
        start()
        webView.loadUrl("http://a.b.example.com/")
        // fromDomain names the host that the error page reports.
        call("showErrorPageAfterTimeout", JSONObject().put("fromDomain", "a.b.example.com"))
        advance(29_800)
        assertEquals("http://a.b.example.com/", webView.url)
        // Together with the check above, this puts the timer's firing between 29.8 s and 30.1 s.
        advance(300)
        // The error page is the change-domain page on localhost. nowDomain is the failing host,
        // and the error message names that host's line, a+b.
        assertEquals("http://localhost/change-domain?nowDomain=a.b.example.com&error=更换a+b线路失败，请选择其他线路。", webView.url)
        val timeout = analyticsEvent("change_domain_timeout")
        // The timeout event carries the failing host and the app's version name.
        assertTrue(timeout, timeout.contains("from_domain_name=a.b.example.com") && timeout.contains("mobile_app_version=1.11.12"))
        // the user picks another line; the timer that fired does not open the error page again
        webView.loadUrl("http://line3.example.com/")
        leaveAndReturn()
        // 31 s is longer than the timer's delay, so a second error page would already have opened.
        advance(31_000)
        assertEquals("http://line3.example.com/", webView.url)

        webView.loadUrl("http://localhost/")
        // The call is accepted without fromDomain, and the stopErrorPageTimeout right after it
        // cancels the timer.
        call("showErrorPageAfterTimeout")
        call("stopErrorPageTimeout")
        advance(31_000)
        assertEquals("http://localhost/", webView.url)
    }

    @Test
    fun theButtonsClickLogsTheScoreHidesItAndOpensTheChangeDomainPage() {
        start()
        call("showChangeDomain")
        button.performClick()
        // advance(0) runs the work that the click posted to the main looper.
        advance(0)
        // localhost is not in the table yet, so the logged score is -1.
        assertTrue(analyticsEvent("change_domain_click_launch_button").contains("score=-1"))
        assertEquals(listOf(View.GONE, View.GONE), listOf(button.visibility, label.visibility))
        assertEquals("http://localhost/change-domain?nowDomain=localhost", webView.url)

        // With localhost in the table at score 77, the next click logs that score. earlier counts
        // the lines already logged, so the first click's event is skipped.
        DomainManager.addDomain("localhost", "manual", 77)
        val earlier = ShadowLog.getLogsForTag("FA").size
        button.performClick()
        assertTrue(analyticsEvent("change_domain_click_launch_button", earlier).contains("score=77"))
    }

    @Test
    fun theClientIpIsPrefetchedAtLoadFromTheFallbackWhenTheFirstServiceFails() {
        var asked = false
        // Port 0 lets the system pick a free port. The handler records that it was asked, then
        // replies with an address padded by a leading space and a trailing newline.
        val echo = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
            createContext("/") { exchange ->
                asked = true
                exchange.sendResponseHeaders(200, 0)
                exchange.responseBody.use { it.write(" 192.0.2.10\n".toByteArray()) }
            }
            start()
        }
        // IpService is a shared object, so its URLs are saved here and restored in finally for
        // later tests.
        val settings = IpService.ipUrl to IpService.fallbackUrl
        // The test expects nothing to answer on port 1 of localhost, which forces the fallback.
        IpService.ipUrl = "http://localhost:1/"
        IpService.fallbackUrl = "http://localhost:${echo.address.port}/"
        try {
            start()
            // The fallback must be asked during start, before any click.
            assertTrue(webApp.runUntil(10_000) { asked })
            // Gives the fetched address time to be stored before the click reads it.
            webApp.runUntil(300)
            button.performClick()
            // The comma right after the address shows that the padding was trimmed.
            assertTrue(analyticsEvent("change_domain_click_launch_button").contains("client_ip=192.0.2.10,"))
        } finally {
            echo.stop(0)
            IpService.ipUrl = settings.first
            IpService.fallbackUrl = settings.second
        }
    }

    @Test
    fun theEventLoggerLogsEachStepOfOneGroupAndNeedsAStart() {
        start()
        val logger = FirebaseEventLogger("sync") { it.param("common", "yes") }
        // Before logStarted, both logSucceeded and logFailed throw with the same message.
        val notStarted = runCatching { logger.logSucceeded() }.exceptionOrNull()
        assertEquals("No call started in FirebaseLogger.", notStarted?.message)
        assertEquals("No call started in FirebaseLogger.", runCatching { logger.logFailed(Exception("x")) }.exceptionOrNull()?.message)

        logger.logStarted()
        val started = analyticsEvent("sync_started")
        // logStarted gives the group a six-character id of capitals and digits, and every later
        // event from this logger repeats it.
        val group = Regex("group_id=([A-Z0-9]{6})").find(started)!!.groupValues[1]
        // Each event name is the logger's prefix and the step name joined by "_", and the event
        // carries the step's own parameters.
        logger.logEvent("step") { it.param("n", 1L) }
        assertTrue(analyticsEvent("sync_step").contains("n=1"))
        logger.logSucceeded()
        val succeeded = analyticsEvent("sync_succeeded")
        // logFailed still logs after logSucceeded, in the same group.
        logger.logFailed(Exception("broken"))
        val failed = analyticsEvent("sync_failed")
        for (event in listOf(started, succeeded, failed)) {
            // Each event also carries the common parameter set in the constructor, and a
            // timestamp.
            assertTrue(event, event.contains("group_id=$group") && event.contains("common=yes") && event.contains("timestamp="))
        }
        // The succeeded event adds a duration, and the failed event adds the exception's toString.
        assertTrue(succeeded.contains("duration=") && failed.contains("exception=java.lang.Exception: broken"))
    }
}
