package info.norvilix.pollich

import android.annotation.SuppressLint
import android.app.Application
import android.os.Build
import android.os.UserManager
import app.domain.DeviceIdProvider
import app.startup.AppInitializer
import app.startup.AppSetup
import h6.c_2
import io.sentry.Sentry
import io.sentry.android.core.SentryAndroid
import io.sentry.android.core.SentryAndroidOptions
import io.sentry.protocol.User
import s0.b_2
import s0.e_2
import s0.f_2
import u0.x_2

class App : Application(), f_2 {
    private fun configureSentry(options: SentryAndroidOptions) {
        options.dsn = "YOUR_SENTRY_DSN"
        options.environment = "prod"
        options.release = "1.11.12"
        options.isEnableUserInteractionTracing = true
        options.isAttachScreenshot = false
        options.isAttachViewHierarchy = false
    }

    override fun a(): e_2 {
        val builder = e_2.a_2(this)
        val registry = b_2.a_2()
        registry.a(x_2.b_2())
        return builder.c(registry.e()).b()
    }

    @SuppressLint("HardwareIds")
    override fun onCreate() {
        super.onCreate()
        SentryAndroid.init(this) { options -> this.configureSentry(options) }

        val user = User()
        user.p(DeviceIdProvider.instance.getAndroidId(this))
        user.q("{{auto}}")
        Sentry.setUser(user)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // skip the remaining initialisation while the user is still locked (direct boot)
            val userManager = this.applicationContext.getSystemService(UserManager::class.java)
            if (userManager == null || !userManager.isUserUnlocked) {
                return
            }
        }
        c_2.O(this)
        AppInitializer.instance.initialize(this)
        AppSetup.instance.setUp(this)
    }
}
