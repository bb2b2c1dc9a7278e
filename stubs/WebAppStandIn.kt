/*
 * Stand-in for the web app, which is not part of this project. Under Robolectric it starts the program
 * as Android does (App, then MainActivity from its launcher intent) and plays the web side of
 * Capacitor's bridge: each call goes through `androidBridge.postMessage` as native-bridge.js sends it,
 * and what the bridge sends back to the web view (`window.Capacitor.fromNative(..)`) is printed.
 *
 *   mvn surefire:test -Dtest=WebAppStandIn -Dcalls=calls.txt -Dlimit=60 [-Dpermission=deny]
 *
 * A calls file has one call a line: plugin id, method name, JSON options (`addListener` with
 * {"eventName": ..} for events); `wait MS` lets time pass; `#` starts a comment. The device performs
 * DownloadManager's downloads, starts the activities that the app starts, shows toasts, and its user
 * answers permission requests as -Dpermission=grant|deny says.
 */
package stubs

import android.Manifest.permission.ACCESS_NETWORK_STATE
import android.Manifest.permission.INTERNET
import android.Manifest.permission.WAKE_LOCK
import android.app.Activity
import android.app.DownloadManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.MediaStore
import android.util.Log
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.Toast
import com.getcapacitor.MessageHandler
import com.google.android.gms.measurement.AppMeasurementService
import info.norvilix.pollich.MainActivity
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView

/** Keeps every script that the app evaluates in a web view and every URL it loads (robolectric.properties). */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    val sent = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        sent.add(script)
        super.evaluateJavascript(script, callback)
    }

    @Implementation
    override fun loadUrl(url: String) {
        sent.add("loadUrl $url")
        super.loadUrl(url)
    }
}

class WebApp(val activity: MainActivity, private val log: (String) -> Unit = {}) {
    private val webView = activity.bridge.webView
    private val recorder = Shadow.extract<RecordingWebView>(webView)
    private val handler = recorder.getJavascriptInterface("androidBridge") as MessageHandler
    private var callbackId = 0
    private var seen = 0

    /** Every answer and event that the bridge has sent back, as Capacitor.fromNative gets them. */
    val answers = mutableListOf<JSONObject>()

    fun call(pluginId: String, methodName: String, options: JSONObject = JSONObject()): String {
        val id = (++callbackId).toString()
        // postMessage runs here on the calling thread, while a WebView calls JavaScript interface
        // methods on a background thread of its own.
        handler.postMessage(
            JSONObject().put("callbackId", id).put("pluginId", pluginId)
                .put("methodName", methodName).put("options", options).toString()
        )
        return id
    }

    /** The user answers the app's pending permission request; Android hands it back as the request's result. */
    fun answerPermissionRequest(grant: Boolean): Array<String>? {
        val request = shadowOf(activity).peekNextStartedActivity()?.takeIf { it.action == REQUEST_PERMISSIONS } ?: return null
        shadowOf(activity).nextStartedActivity
        // Capacitor asks from its plugin thread, which is still finishing the request.
        awaitPluginThread()
        val names = request.getStringArrayExtra(PERMISSION_NAMES)!!
        // All requested permissions are granted or denied together, whereas a real user answers
        // each permission in the dialog separately.
        if (grant) shadowOf(activity.application).grantPermissions(*names)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
            Intent().putExtra(PERMISSION_NAMES, names).putExtra(PERMISSION_RESULTS, IntArray(names.size) { result }))
        return names
    }

    /** Waits until the plugin thread has ended what it runs now, as a call's own work ends before a device answers it. */
    fun awaitPluginThread() {
        val idle = CountDownLatch(1)
        activity.bridge.execute { idle.countDown() }
        idle.await(5, TimeUnit.SECONDS)
    }

    fun answer(id: String): JSONObject? = answers.lastOrNull { it.getString("callbackId") == id }

    /** What the device does as time passes, beside the app (the start's downloads and permission answers). */
    var device: () -> Unit = {}

    /** Runs the main looper as time passes until [done] holds or [limitMs] is over; true when done. */
    fun runUntil(limitMs: Long, done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + limitMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            device()
            while (seen < recorder.sent.size) {
                val script = recorder.sent[seen++]
                log(script)
                if (script.startsWith(FROM_NATIVE)) {
                    answers.add(JSONObject(script.removePrefix(FROM_NATIVE).removeSuffix(")")))
                }
            }
            if (done()) return true
            if (System.currentTimeMillis() >= end) return false
            Thread.sleep(20)
        }
    }

    /** Posts a call and runs until the bridge answers it. */
    fun await(pluginId: String, methodName: String, options: JSONObject = JSONObject(), limitMs: Long = 30_000): JSONObject {
        val id = call(pluginId, methodName, options)
        runUntil(limitMs) { answer(id) != null }
        return answer(id) ?: throw AssertionError("$pluginId.$methodName not answered in $limitMs ms")
    }

    companion object {
        private const val FROM_NATIVE = "window.Capacitor.fromNative("
        private const val REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS"
        private const val PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
        private const val PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS"

        /** The program's start: App is created by Robolectric, MainActivity from the launcher intent. */
        fun start(log: (String) -> Unit = {}): WebApp {
            val context = RuntimeEnvironment.getApplication()
            // What Android's installer and service binding do and Robolectric doesn't: normal permissions
            // are granted, and binding the app's own measurement service hands out its binder.
            shadowOf(context).grantPermissions(INTERNET, ACCESS_NETWORK_STATE, WAKE_LOCK)
            val measurement = ComponentName(context, AppMeasurementService::class.java)
            val binder = Robolectric.setupService(AppMeasurementService::class.java).onBind(Intent("com.google.android.gms.measurement.START").setComponent(measurement))
            shadowOf(context).setComponentNameAndServiceForBindService(measurement, binder)
            Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
            // Firebase Analytics logs each event that it logs: "Logging event: origin=app,name=..."
            ShadowLog.setLoggable("FA", Log.VERBOSE)
            val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
            val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
            return WebApp(activity, log)
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class WebAppStandIn {
    @Test
    fun run() {
        val calls = File(System.getProperty("calls") ?: error("give the calls file: -Dcalls=FILE")).readLines()
        val end = System.currentTimeMillis() + (System.getProperty("limit") ?: "60").toLong() * 1000
        ShadowLog.stream = System.out
        val webApp = WebApp.start { println("<- $it") }
        val grant = System.getProperty("permission", "grant") == "grant"
        var toast: Toast? = null
        webApp.device = {
            if (ShadowToast.getLatestToast() !== toast) {
                toast = ShadowToast.getLatestToast()
                println("-- toast: ${ShadowToast.getTextOfLatestToast()}")
            }
            webApp.answerPermissionRequest(grant)?.let { println("-- the user ${if (grant) "grants" else "denies"} ${it.joinToString()}") }
            val started = shadowOf(webApp.activity).nextStartedActivity
            if (started?.component != null) {
                // Only intents with an explicit component start an activity; implicit ones, which
                // Android would resolve to a matching app, are taken and dropped.
                println("-- the device starts ${started.component!!.className} with ${started.extras}")
                Robolectric.buildActivity(Class.forName(started.component!!.className).asSubclass(Activity::class.java), started).setup()
            }
            val downloads = Shadow.extract<DeviceDownloadManager>(webApp.activity.getSystemService(DownloadManager::class.java))
            if (downloads.hasNew) {
                webApp.awaitPluginThread()
                downloads.performNew(webApp.activity)
            }
        }
        webApp.runUntil(0)
        for (line in calls.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            println("-> $line")
            val parts = line.split(Regex("\\s+"), 3)
            if (parts[0] == "wait") {
                webApp.runUntil(parts[1].toLong())
                continue
            }
            val id = webApp.call(parts[0], parts[1], JSONObject(parts.getOrElse(2) { "{}" }))
            if (parts[1] != "addListener" && !webApp.runUntil(end - System.currentTimeMillis()) { webApp.answer(id) != null }) {
                println("time limit reached before $line was answered")
                return
            }
        }
        webApp.runUntil(0)
    }
}
