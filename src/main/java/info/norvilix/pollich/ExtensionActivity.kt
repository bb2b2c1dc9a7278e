/*
 * Hosts a full-screen WebView that loads the "url" intent extra and finishes the activity when
 * page script closes the window. The top system-bar and cutout inset is kept in safeAreaTop and
 * pushed into the page as the --ion-safe-area-top CSS variable, while the bottom inset becomes a
 * layout margin. The variable is injected again after every page finish, because a newly loaded
 * document starts without it.
 */
package info.norvilix.pollich

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import app.domain.ActivitySetup

class ExtensionActivity : AppCompatActivity() {
    lateinit var webview: WebView
    /**
     * Top inset in dp; it stays 0 until the first insets callback, so a page that finishes earlier
     * gets 0px.
     */
    private var safeAreaTop: Int = 0

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_extension)
        webview = findViewById(R.id.webview)
        ActivitySetup.setUp(this)

        val windowInsetsController = WindowInsetsControllerCompat(window, webview)
        windowInsetsController.isAppearanceLightStatusBars = true
        windowInsetsController.isAppearanceLightNavigationBars = true

        webview.webChromeClient = object : WebChromeClient() {
            // Runs when page script closes its own window; finishing the activity ends the screen
            // along with it.
            override fun onCloseWindow(window: WebView) {
                super.onCloseWindow(window)
                finish()
            }
        }

        webview.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                // Writes the page's cookies to persistent storage so they outlast the process.
                CookieManager.getInstance().flush()
                // inject safe area insets to webpage as css variables
                injectSafeAreaTop()
                super.onPageFinished(view, url)
            }
        }

        WebView.setWebContentsDebuggingEnabled(true)
        webview.settings.javaScriptEnabled = true
        webview.settings.domStorageEnabled = true
        webview.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW;
        webview.settings.defaultTextEncodingName = "UTF-8";
        webview.settings.userAgentString += " ga-meow-shark-browser"

        webview.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        webview.setOnApplyWindowInsetsListener { v, insets ->
            val insetsCompat = ViewCompat.getRootWindowInsets(webview)
            val safeAreaInsets = insetsCompat?.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())
            if (safeAreaInsets != null) {
                safeAreaTop =
                    (safeAreaInsets.top / resources.displayMetrics.density).toInt()
                injectSafeAreaTop()

                // Also set margins as fallback
                val layoutParams = webview.layoutParams as ConstraintLayout.LayoutParams
                // Margins take raw pixels, unlike the dp value sent to CSS above.
                layoutParams.setMargins(
                    0,  // Left
                    0,  // Top - handled by css var
                    0,  // Right
                    safeAreaInsets.bottom // Bottom
                )
            }
            insets
        }

        intent.extras?.let { extras ->
            extras.getString("url")?.let { url ->
                webview.loadUrl(url)
            }
        }
    }

    fun injectSafeAreaTop() {
        // Builds a script such as setProperty('--ion-safe-area-top', 24 + "px"), which JavaScript
        // turns into the string "24px"; no result is read back.
        webview.evaluateJavascript(
            "document.documentElement.style.setProperty('--ion-safe-area-top', " + safeAreaTop + " + \"px\")",
            null
        )
    }
}
