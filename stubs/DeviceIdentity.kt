/*
 * Stand-in for the device's identity. Every Android device has a Settings.Secure.ANDROID_ID, which
 * App and MainActivity read at start; Robolectric's device has none, so this gives it one before the
 * Application is created (registered in src/test/resources/META-INF/services).
 */
package stubs

import android.provider.Settings
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

class DeviceIdentity : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, ANDROID_ID)
    }

    companion object {
        const val ANDROID_ID = "a1b2c3d4e5f60102"
    }
}
