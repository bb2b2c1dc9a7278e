/*
 * Points DomainManager at the private "domains" preferences file. This must run before any other
 * DomainManager call, because its storage is lateinit.
 */
package app.startup

import android.app.Application
import android.content.Context
import domains.DomainManager

object AppInitializer {
    /** ドメインテーブルの保存先をアプリのSharedPreferencesにします。 */
    fun initialize(application: Application) {
        DomainManager.init(application.getSharedPreferences("domains", Context.MODE_PRIVATE))
    }
}
