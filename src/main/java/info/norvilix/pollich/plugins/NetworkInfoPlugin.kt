/*
 * Declares NetworkInfoPlugin as a Capacitor plugin that has no plugin methods.
 */
package info.norvilix.pollich.plugins

import com.getcapacitor.Plugin
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin
class NetworkInfoPlugin : Plugin()
