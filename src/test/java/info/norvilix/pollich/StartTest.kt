/*
 * Robolectric tests of app start-up. They cover the Sentry user, the SVG-capable image loader,
 * start-up for a locked user, plugin registration with Firebase Analytics user properties, and
 * SharkBrowserPlugin opening ExtensionActivity. Each test starts the app through WebApp, then
 * reads results from Sentry's scope, the bridge, Robolectric shadows or the "FA" log tag.
 */
package info.norvilix.pollich

import android.content.Context
import android.os.UserManager
import android.webkit.WebSettings
import android.webkit.WebView
import coil.Coil
import coil.decode.SvgDecoder
import domains.DomainManager
import io.sentry.Sentry
import io.sentry.protocol.User
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers
import stubs.DeviceIdentity
import stubs.WebApp

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * Copies the user out of the current Sentry scope. This relies on configureScope running its
     * callback before it returns.
     */
    private fun sentryUser(): User? {
        var user: User? = null
        Sentry.configureScope { user = it.user }
        return user
    }

    @Test
    fun appStartsSentryWithTheUserAndHandsOutTheSvgImageLoader() {
        val app = WebApp.start().activity.application
        assertEquals(DeviceIdentity.ANDROID_ID, sentryUser()!!.id)
        // The IP address is the literal "{{auto}}" placeholder, not a concrete address.
        assertEquals("{{auto}}", sentryUser()!!.ipAddress)
        // Passes only if the app-wide Coil image loader was built with the SVG decoder factory.
        assertTrue(Coil.imageLoader(app).components.decoderFactories.any { it is SvgDecoder.Factory })
    }

    @Test
    fun aLockedUserSkipsTheRestOfTheStart() {
        val context = WebApp.start().activity.application
        // Points DomainManager at a separate "before" file, so the check below can tell whether
        // start-up re-pointed it at the app's own storage.
        DomainManager.init(context.getSharedPreferences("before", Context.MODE_PRIVATE))
        DomainManager.addDomain("kept.example", "manual", 50)
        // Marks the user as locked before the second App instance is created, so its onCreate runs
        // for a locked user.
        shadowOf(context.getSystemService(UserManager::class.java)).setUserUnlocked(false)

        val app = App()
        // attach is not public, so reflection calls it to give the new App its base context before
        // onCreate.
        ReflectionHelpers.callInstanceMethod<Any>(app, "attach", ReflectionHelpers.ClassParameter.from(Context::class.java, context.baseContext))
        app.onCreate()

        // Sentry setup still ran for the locked user.
        assertEquals(DeviceIdentity.ANDROID_ID, sentryUser()!!.id)
        // AppInitializer did not run: the table is still the one handed in before
        assertEquals(0, DomainManager.getDomainTable().indexOf("kept.example"))
    }

    @Test
    fun mainActivitySetsTheAnalyticsUserAndLoadsTheElevenPlugins() {
        val webApp = WebApp.start()
        // PluginRegistry is built twice; the loop relies on every build listing the same plugin
        // classes.
        assertEquals(11, PluginRegistry().size)
        for (plugin in PluginRegistry()) {
            // Each plugin must be registered with the bridge under its class's simple name, as an
            // instance of that class. A missing plugin gives null and fails with its name as the
            // message.
            assertTrue(plugin.simpleName, plugin.isInstance(webApp.activity.bridge.getPlugin(plugin.simpleName)?.instance))
        }
        // Firebase Analytics logs each user property as "name, value" after the "Setting user
        // property: " prefix, which the lambda below strips.
        val expected = listOf("user_id(_id), ${DeviceIdentity.ANDROID_ID}", "app_id, info.norvilix.pollich", "app_version_name, 1.11.12", "app_version_code, 102")
        val set = { ShadowLog.getLogsForTag("FA").map { it.msg.removePrefix("Setting user property: ") } }
        // Waits up to 20 s for all four properties; on failure, the message lists what was set.
        assertTrue(set().toString(), webApp.runUntil(20_000) { set().containsAll(expected) })
    }

    @Test
    fun sharkBrowserOpensTheUrlInExtensionActivity() {
        val webApp = WebApp.start()
        val url = "http://localhost:8780/page.html"
        // open resolves before the new activity exists. The shadow only records it as the next
        // started activity.
        assertTrue(webApp.await("SharkBrowserPlugin", "open", JSONObject().put("url", url)).getBoolean("success"))

        val intent = shadowOf(webApp.activity).nextStartedActivity
        // The recorded intent is used to build and set up the ExtensionActivity here.
        val activity = Robolectric.buildActivity(ExtensionActivity::class.java, intent).setup().get()
        val webView: WebView = activity.webview
        val shadow = shadowOf(webView)
        assertEquals(url, shadow.lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.userAgentString.endsWith(" ga-meow-shark-browser"))
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.settings.mixedContentMode)

        // Calling the client's onPageFinished directly must run the script that sets the
        // '--ion-safe-area-top' CSS variable.
        shadow.webViewClient.onPageFinished(webView, url)
        assertTrue(shadow.lastEvaluatedJavascript.contains("'--ion-safe-area-top'"))

        // onCloseWindow must finish the activity.
        shadow.webChromeClient!!.onCloseWindow(webView)
        assertTrue(activity.isFinishing)
    }
}
