/*
 * Starts the application's default FirebaseApp from its resource configuration.
 */
package app.startup

import android.app.Application
import com.google.firebase.FirebaseApp

object AppSetup {
    /** google_app_id などのリソースからデフォルトのFirebaseAppを開始します。 */
    fun setUp(application: Application) {
        FirebaseApp.initializeApp(application)
    }
}
