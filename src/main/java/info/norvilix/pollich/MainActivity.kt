package info.norvilix.pollich

import android.content.Intent
import android.os.Bundle
import android.webkit.CookieManager

import com.google.firebase.analytics.FirebaseAnalytics

import app.domain.DeviceIdProvider

import v5.a_2

class MainActivity() : l1.c_2() {
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        firebaseAnalytics = o4.a_2.a(a_2.a)
        firebaseAnalytics.setUserId(DeviceIdProvider.instance.getAndroidId(this))
        firebaseAnalytics.setUserProperty("app_id", "info.norvilix.pollich")
        firebaseAnalytics.setUserProperty("app_version_name", "1.11.12")
        firebaseAnalytics.setUserProperty("app_version_code", "102")

        R(savedInstanceState, PluginRegistry());
    }

    override fun onNewIntent(intent: Intent) {
        setIntent(intent)
        super.onNewIntent(intent)
    }

    override fun onPause() {
        super.onPause()
        CookieManager.getInstance().flush()
    }
}
