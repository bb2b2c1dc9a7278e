/*
 * Turns off decor fitting on the activity's window, so its content draws behind the system bars.
 */
package app.domain

import android.app.Activity
import androidx.core.view.WindowCompat

object ActivitySetup {
    /** 画面をエッジツーエッジで描画します。インセットは各画面が自分で適用します。 */
    fun setUp(activity: Activity) {
        WindowCompat.setDecorFitsSystemWindows(activity.window, false)
    }
}
