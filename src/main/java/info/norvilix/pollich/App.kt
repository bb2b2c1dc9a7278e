/*
 * Sets up the whole app process: it starts Sentry error reporting first, tags reports with the
 * device's Android ID, and gives Coil an image loader that can also decode SVG. Branch,
 * AppInitializer and AppSetup run only after the user's storage is unlocked, so during direct boot
 * only Sentry is configured.
 */
package info.norvilix.pollich

import android.annotation.SuppressLint
import android.app.Application
import android.os.Build
import android.os.UserManager
import app.domain.DeviceIdProvider
import app.startup.AppInitializer
import app.startup.AppSetup
import io.branch.referral.Branch
import io.sentry.Sentry
import io.sentry.android.core.SentryAndroid
import io.sentry.android.core.SentryAndroidOptions
import io.sentry.protocol.User
import coil.ComponentRegistry
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.decode.SvgDecoder

class App : Application(), ImageLoaderFactory {
    /**
     * Passed to SentryAndroid.init as its options callback; screenshots and the view hierarchy
     * stay off, so no screen content is attached to events.
     */
    private fun configureSentry(options: SentryAndroidOptions) {
        options.dsn = "http://public@localhost:8090/1"
        options.environment = "prod"
        options.release = "1.11.12"
        options.isEnableUserInteractionTracing = true
        options.isAttachScreenshot = false
        options.isAttachViewHierarchy = false
    }

    /**
     * Coil asks for this loader because App implements ImageLoaderFactory; the added SvgDecoder
     * handles SVG sources next to the default formats.
     */
    override fun newImageLoader(): ImageLoader {
        val builder = ImageLoader.Builder(this)
        val registry = ComponentRegistry.Builder()
        registry.add(SvgDecoder.Factory())
        return builder.components(registry.build()).build()
    }

    @SuppressLint("HardwareIds")
    override fun onCreate() {
        super.onCreate()
        SentryAndroid.init(this) { options -> this.configureSentry(options) }

        val user = User()
        user.id = DeviceIdProvider.getAndroidId(this)
        // The "{{auto}}" placeholder has Sentry fill in the client IP on the server side.
        user.ipAddress = "{{auto}}"
        Sentry.setUser(user)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // skip the remaining initialisation while the user is still locked (direct boot)
            val userManager = this.applicationContext.getSystemService(UserManager::class.java)
            // A missing UserManager is handled like a locked user, so setup is skipped in that
            // case too.
            if (userManager == null || !userManager.isUserUnlocked) {
                return
            }
        }
        Branch.getAutoInstance(this)
        AppInitializer.initialize(this)
        AppSetup.setUp(this)
    }
}
