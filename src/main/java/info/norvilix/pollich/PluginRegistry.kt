/*
 * Lists the Capacitor plugin classes that MainActivity hands to the bridge's init. The class is
 * itself the list, filled in its initializer, so every new instance holds the same eleven entries
 * in the same order. Nine are the app's own plugins; secure storage and Branch deep links come
 * from libraries.
 */
package info.norvilix.pollich

import co.boundstate.BranchDeepLinks

import com.whitestein.securestorage.SecureStoragePlugin

import info.norvilix.pollich.plugins.DomainPlugin
import info.norvilix.pollich.plugins.DownloadPlugin
import info.norvilix.pollich.plugins.NetworkInfoPlugin
import info.norvilix.pollich.plugins.OrientationPlugin
import info.norvilix.pollich.plugins.SentryPlugin
import info.norvilix.pollich.plugins.SetupPlugin
import info.norvilix.pollich.plugins.SharkBrowserPlugin
import info.norvilix.pollich.plugins.StartupLoggerPlugin
import info.norvilix.pollich.plugins.UpgradePlugin

import com.getcapacitor.Plugin

class PluginRegistry : ArrayList<Class<out Plugin>>() {
    /**
     * Entries are Class objects, not instances, so the bridge must create each plugin itself.
     */
    init {
        add(SetupPlugin::class.java)
        add(StartupLoggerPlugin::class.java)
        add(SharkBrowserPlugin::class.java)
        add(SentryPlugin::class.java)
        add(SecureStoragePlugin::class.java)
        add(BranchDeepLinks::class.java)
        add(UpgradePlugin::class.java)
        add(DownloadPlugin::class.java)
        add(DomainPlugin::class.java)
        add(NetworkInfoPlugin::class.java)
        add(OrientationPlugin::class.java)
    }
}
