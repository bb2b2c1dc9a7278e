/*
 * Returns the device's ANDROID_ID string from Settings.Secure through the given context's content
 * resolver.
 */
package app.domain

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings

object DeviceIdProvider {
    /** AndroidデバイスのANDROID_IDを取得します。 */
    @SuppressLint("HardwareIds")
    fun getAndroidId(context: Context): String {
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    }
}
