/*
 * A Capacitor plugin whose open method launches ExtensionActivity with the call's url as an extra.
 */
package info.norvilix.pollich.plugins

import android.content.Intent
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import info.norvilix.pollich.ExtensionActivity

/** 内置浏览器：在 ExtensionActivity 中打开 url */
@CapacitorPlugin
class SharkBrowserPlugin : Plugin() {
  @PluginMethod
  fun open(call: PluginCall) {
    // The extra is null when the call has no url option. The call resolves as soon as the activity
    // starts, not when the page loads.
    activity.startActivity(Intent(context, ExtensionActivity::class.java).putExtra("url", call.getString("url")))
    call.resolve()
  }
}
