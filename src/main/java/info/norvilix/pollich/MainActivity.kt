/*
 * Main Capacitor bridge screen: it tags Firebase Analytics with the Android ID as user ID, plus
 * fixed app ID and version properties, then starts the bridge with the classes from
 * PluginRegistry.
 */
package info.norvilix.pollich

import android.content.Intent
import android.os.Bundle
import android.webkit.CookieManager

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase

import app.domain.DeviceIdProvider

import com.getcapacitor.BridgeActivity

class MainActivity() : BridgeActivity() {
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        firebaseAnalytics = Firebase.analytics
        firebaseAnalytics.setUserId(DeviceIdProvider.getAndroidId(this))
        firebaseAnalytics.setUserProperty("app_id", "info.norvilix.pollich")
        firebaseAnalytics.setUserProperty("app_version_name", "1.11.12")
        firebaseAnalytics.setUserProperty("app_version_code", "102")

        init(savedInstanceState, PluginRegistry());
    }

    override fun onNewIntent(intent: Intent) {
        // Storing the new intent first makes later getIntent() calls return it instead of the
        // launch intent.
        setIntent(intent)
        super.onNewIntent(intent)
    }

    override fun onPause() {
        super.onPause()
        // Writes WebView cookies to storage each time the activity leaves the foreground.
        CookieManager.getInstance().flush()
    }
}
