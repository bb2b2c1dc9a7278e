/*
 * Exposes domain management to the web layer as a Capacitor plugin: adding, deleting, pinning,
 * listing and speed-testing domains held by DomainManager, and filling the table from remote
 * sources when no domain scores above 10. Remote sources come from a bundled JSON asset and are
 * tried in shuffled order with non-fetch drivers first, and the first one that succeeds is saved
 * through DomainManager.saveRemoteDomains. On load the plugin also builds a hidden floating button
 * and label on the decor view and stores hide, show and error-page callbacks in fields, which the
 * JS methods and timer coroutines invoke. The two timer jobs, the isFetching flag and the floating
 * views are shared across calls, and before load runs the callbacks are null, so show and hide do
 * nothing.
 */
package info.norvilix.pollich.plugins

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

import domains.DomainManager

import app.domain.ChangeDomainLogger
import app.domain.DeviceIdProvider
import app.domain.DomainException
import remote.DomainFetcher
import remote.FetchRemoteException
import remote.RemoteDomain

import java.io.IOException
import java.io.InputStreamReader
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import utils.toJsonObjectList

@CapacitorPlugin
class DomainPlugin : Plugin() {

  /**
   * Pending change-domain timer; showChangeDomainAfterTimeout cancels and replaces it, and
   * hideChangeDomain cancels and clears it.
   */
  private var changeDomainJob: Job? = null
  /**
   * Pending error-page timer; showErrorPageAfterTimeout cancels any earlier one before starting
   * another, and stopErrorPageTimeout cancels and clears it.
   */
  private var errorPageJob: Job? = null
  /**
   * True only while fetchRemoteDomains runs, reset in its finally block even on failure;
   * getFastDomain reads it to reject instead of starting a second fetch.
   */
  private var isFetching = false
  /**
   * Assigned only inside the block posted by setupFloatingButton, so it stays null until that post
   * runs; every later use goes through ?. and does nothing before then.
   */
  private var floatingButton: Button? = null
  private var floatingLabel: TextView? = null
  /**
   * Resource integers given to the button and label as their view ids.
   */
  private val buttonId: Int = info.norvilix.pollich.R.interpolator.btn_checkbox_checked_mtrl_animation_interpolator_1
  private val labelId: Int = info.norvilix.pollich.R.interpolator.btn_checkbox_unchecked_mtrl_animation_interpolator_0

  // 浮動按鈕的隱藏、顯示與錯誤頁回調
  private var hideButtonAction: (() -> Unit)? = null
  /**
   * Set by setupFloatingButtonListener during load; read by showChangeDomain and the companion
   * getter.
   */
  private var showButtonAction: (() -> Unit)? = null
  /**
   * Nothing in this class invokes it directly; it is only exposed through getErrorPageAction.
   */
  private var errorPageAction: (() -> Unit)? = null

  
  /**
   * Tests the domain on the IO dispatcher, sending testingDomain and domainTested events on the
   * addDomain channel around the test, then stores it with source manual and resolves with the
   * score.
   */
  @PluginMethod
  fun addDomain(call: PluginCall) {
    val domain = call.getString("domain")
    // Rejects both a missing key and an empty string before any coroutine is launched.
    if (domain.isNullOrEmpty()) {
      call.reject("Domain is required")
      return
    }

    this.activity.lifecycleScope.launch(Dispatchers.IO) {
      try {
        notifyListeners("addDomain", JSObject().apply {
          put("event", "testingDomain")
          put("domain", domain)
        })
        val score = DomainFetcher.testDomain(domain)
        notifyListeners("addDomain", JSObject().apply {
          put("event", "domainTested")
          put("domain", domain)
          put("score", score)
        })
        // Only reached after a successful test, so a domain whose test throws is never added.
        DomainManager.addDomain(domain, "manual", score)
        call.resolve(JSObject().apply {
          put("success", true)
          put("message", "Domain added successfully")
          put("score", score)
        })
      } catch (e: DomainException) {
        // Both catch blocks reject with the same message, so the caller cannot tell a failed test
        // from a failed store.
        call.reject("此线路目前无法使用", e)
      } catch (e: Exception) {
        call.reject("此线路目前无法使用", e)
      }
    }
  }

  @PluginMethod
  fun background(call: PluginCall) {
    // Only a missing key rejects here; an empty string is accepted, unlike addDomain.
    val domain = call.getString("domain") ?: run {
      call.reject("No domain option")
      return
    }

    // Notify caller that request has been received, continue in background.
    call.resolve()

    // 依事件名稱建立驗證回調，驗證時通知前端
    val validatorFor: (String) -> (suspend (JSONObject) -> Unit) = { event ->
      { data ->
        notifyListeners(event, JSObject().apply {
          // The domain sent is always the one given to background; whatever the fetcher passes to
          // the validator goes under data.
          put("domain", domain)
          put("data", data)
        })
      }
    }

    this.activity.lifecycleScope.launch(Dispatchers.IO) {
      // repeatOnLifecycle reruns the block each time the activity returns to STARTED and cancels
      // it on STOPPED, so one call can run a full fetch on every return to the foreground until
      // the activity is destroyed.
      this@DomainPlugin.activity.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
        try {
          fetchRemoteDomains(false, validatorFor("domainEnter"))
        } catch (e: Exception) {
          // Errors are only printed; the call was already resolved, so the caller never learns of
          // a failed fetch.
          e.printStackTrace()
        }
      }
    }
  }

  @PluginMethod
  fun checkChangeDomainVersionExisted(call: PluginCall) {
    // Always resolves value true and reads no state.
    val ret = JSObject()
    ret.put("value", true)
    call.resolve(ret)
  }

  @PluginMethod
  fun deleteDomain(call: PluginCall) {
    val domain = call.getString("domain")

    if (domain.isNullOrEmpty()) {
      // let { return } leaves the method right after rejecting, so the launch below only sees a
      // non-empty domain.
      call.reject("Domain is required").let { return }
    }

    this.activity.lifecycleScope.launch(Dispatchers.IO) {
      DomainManager.deleteDomain(domain)
      call.resolve()
    }
  }

  @PluginMethod
  fun getDomainTable(call: PluginCall) {
    // Only entries with score above 10 are returned; entries scored 5, 11 and 40 yield a
    // two-element array.
    val result = JSONArray(DomainManager.getDomainTable().entries.filter { it.score > 10 })
    val ret = JSObject()
    ret.put("result", result)
    call.resolve(ret)
  }

  @PluginMethod
  fun getFastDomain(call: PluginCall) {
    // Picks the highest-scoring entry above 10, fetching first if none qualify; with scores 12 and
    // 35 it resolves with the 35 entry, and if nothing qualifies even after a fetch, url and score
    // are null.
    this.activity.lifecycleScope.launch(Dispatchers.IO) {
      // Rejects with "network" while a remote fetch is in progress.
      if (isFetching) {
        call.reject("network")
        return@launch
      }

      try {
        var domains = DomainManager.getDomainTable().entries.filter { it.score > 10 }
        if (domains.isEmpty()) {
          // Default arguments apply, so this fetch sends loadFastDomains progress events and only
          // logs validated items; a fetch failure reaches the catch and rejects with its message.
          fetchRemoteDomains()
          domains = DomainManager.getDomainTable().entries.filter { it.score > 10 }
        }
        val fastDomain = domains.maxByOrNull { it.score }

        call.resolve(JSObject().apply {
          put("url", fastDomain?.domain)
          put("score", fastDomain?.score)
        })
      } catch (e: Exception) {
        call.reject(e.message, e)
      }
    }
  }

  @PluginMethod
  fun getPinnedDomain(call: PluginCall) {
    // Runs synchronously on the plugin call's thread, unlike most methods here, and resolves with
    // whatever getPinnedDomain returns.
    try {
      val pinnedDomain = DomainManager.getPinnedDomain()
      val ret = JSObject()
      ret.put("domain", pinnedDomain)
      call.resolve(ret)
    } catch (e: Exception) {
        call.reject("獲取 pinned domain 失敗: ${e.message}", e)
    }
  }

  /**
   * 建立浮動按鈕與標籤並加到 decor view（預設隱藏）
   */
  private fun setupFloatingButton() {
    // Posting to the decor view defers the work to the UI thread's queue, which is why the view
    // fields are only assigned inside this block.
    activity.window.decorView.post {
      // 獲取裝置高度
      val displayMetrics = activity.resources.displayMetrics
      val screenHeight = displayMetrics.heightPixels

      // 獲取狀態列高度
      val statusBarResourceId = activity.resources.getIdentifier("status_bar_height", "dimen", "android")
      // getIdentifier returns 0 when the system dimen is missing, so a missing bar height counts
      // as 0 px.
      val statusBarHeight = if (statusBarResourceId > 0) {
        activity.resources.getDimensionPixelSize(statusBarResourceId)
      } else 0

      // 獲取導航列高度
      val navBarResourceId = activity.resources.getIdentifier("navigation_bar_height", "dimen", "android")
      // Example: a 2400 px screen with a 96 px status bar and a 132 px navigation bar gives a
      // usableHeight of 2172 px, which selects the 11 sp font and the 24 dp spacing below.
      val navBarHeight = if (navBarResourceId > 0) {
        activity.resources.getDimensionPixelSize(navBarResourceId)
      } else 0

      // 計算螢幕可用高度（實際內容區域）
      val usableHeight = screenHeight - statusBarHeight - navBarHeight

      // 創建按鈕
      val button = Button(activity).apply {
        id = buttonId
        text = "点击更换线路 →"
        setTextColor(Color.parseColor("#335387"))
        // The transparent background is replaced a few lines later by the white rounded drawable,
        // which is what shows.
        setBackgroundColor(Color.TRANSPARENT)
        val drawable = GradientDrawable().apply {
          shape = GradientDrawable.RECTANGLE
          setColor(Color.WHITE)
          cornerRadius = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            4f,
            activity.resources.displayMetrics
          )
        }
        background = drawable
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        setTypeface(null, android.graphics.Typeface.BOLD)
        val paddingH = TypedValue.applyDimension(
          TypedValue.COMPLEX_UNIT_DIP,
          16f,
          activity.resources.displayMetrics
        ).toInt()
        val paddingV = TypedValue.applyDimension(
          TypedValue.COMPLEX_UNIT_DIP,
          8f,
          activity.resources.displayMetrics
        ).toInt()
        setPadding(paddingH, paddingV, paddingH, paddingV)
        val elevation = TypedValue.applyDimension(
          TypedValue.COMPLEX_UNIT_DIP,
          8f,
          activity.resources.displayMetrics
        )
        setElevation(elevation)

        // On click: logs the current host's score, hides both views, then posts navigation to
        // /change-domain on the WebView.
        setOnClickListener {
          Log.d("DomainPlugin", "浮動按鈕被點擊，準備跳轉到 /change-domain")
          // 取得目前 domain 名稱，無法解析時使用 localhost
          var currentDomain = "localhost"
          try {
            // A null WebView or URL, or a URL that fails to parse, leaves currentDomain as
            // localhost; parse errors are swallowed.
            val host = this@DomainPlugin.bridge?.webView?.url?.let { URL(it).host }
            if (host != null) {
              currentDomain = host
            }
          } catch (e: Exception) {
          }
          val domains = DomainManager.getDomainTable()
          val currentIndex = domains.indexOf(currentDomain)
          // When the lookup by host string gives a negative index, the logged score is -1.
          val score = if (currentIndex >= 0) domains.get(currentIndex).score else -1
          ChangeDomainLogger.logClickLaunchButton(
            score,
            DeviceIdProvider.getAndroidId(activity),
            currentDomain
          )
          // 點擊按鈕時立即隱藏按鈕
          this@apply.visibility = View.GONE
          // 也隱藏標籤
          floatingLabel?.visibility = View.GONE
          Log.d("DomainPlugin", "浮動按鈕已隱藏")

          // 跳轉到 /change-domain（使用 WebView 的 URL 來解析 nowDomain）
          this@DomainPlugin.bridge?.webView?.post {
            // 從 WebView 的當前 URL 獲取 domain/host
            val webViewUrl = this@DomainPlugin.bridge?.webView?.url
            var nowDomain = "localhost"

            // The URL is read again inside the post, so nowDomain reflects the WebView when the
            // post runs, not at the click.
            if (webViewUrl != null) {
              try {
                val url = URL(webViewUrl)
                nowDomain = url.host
              } catch (e: Exception) {
                Log.d("DomainPlugin", "無法解析 webview URL: ${e.message}")
              }
            }

            // 取得基礎 URL
            val baseUrl = this@DomainPlugin.bridge?.serverUrl ?: "http://localhost"
            val targetUrl = "$baseUrl/change-domain?nowDomain=${nowDomain}"

            // 使用 loadUrl 導航到目標 URL
            this@DomainPlugin.bridge?.webView?.loadUrl(targetUrl)

            Log.d("DomainPlugin", "跳轉到: $targetUrl (nowDomain=$nowDomain)")
          }
        }
      }

      // 可用高度大於 667 時使用較小的字體
      val fontSize = if (usableHeight > 667) 11f else 13f

      // 創建標籤文字
      val label = TextView(activity).apply {
        id = labelId
        text = "当前线路 "
        setTextColor(Color.parseColor("#ADB1BD"))
        // The font is 11 sp only when usableHeight exceeds 667, so exactly 667 gets 13 sp, while
        // the spacing check below treats 667 as tall.
        setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize)
        gravity = Gravity.CENTER
      }

      // dp 轉 px
      val dp: (Int) -> Int = { value ->
        TypedValue.applyDimension(
          TypedValue.COMPLEX_UNIT_DIP,
          value.toFloat(),
          activity.resources.displayMetrics
        ).toInt()
      }

      // 計算按鈕位置，考量系統導航列高度
      val safeMarginBottom = 35
      // The label's bottom margin is 35 dp in px plus the navigation bar in px; at density 3 with
      // a 132 px bar that is 105 + 132 = 237 px.
      val labelMarginBottom = dp(safeMarginBottom) + navBarHeight

      // 螢幕可用高度 >= 667 時按鈕和標籤間隔 24，否則 13
      val buttonLabelSpacing = if (usableHeight >= 667) 24 else 13

      // 按鈕位置 = 標籤位置 + 間隔
      val marginBottom = dp(buttonLabelSpacing) + labelMarginBottom

      // Continuing the example, 24 dp of spacing adds 72 px, so the button's bottom margin is 309
      // px and it sits above the label.
      val width = 124
      val height = 40

      // 按鈕的 margin
      val layoutParams = FrameLayout.LayoutParams(
        dp(width),
        dp(height)
      ).apply {
        // Both views use bottom-center gravity, so their vertical order comes only from the two
        // bottom margins.
        gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        bottomMargin = marginBottom
      }

      // 標籤的 layout params
      val labelLayoutParams = FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.WRAP_CONTENT,
        FrameLayout.LayoutParams.WRAP_CONTENT
      ).apply {
        gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        bottomMargin = labelMarginBottom
      }

      (activity.window.decorView as? FrameLayout)?.addView(button, layoutParams)

      (activity.window.decorView as? FrameLayout)?.addView(label, labelLayoutParams)

      // If the decor view is not a FrameLayout, neither view is added, yet both are still stored,
      // and later visibility changes have no visible effect.
      floatingButton = button
      floatingLabel = label

      // 預設隱藏按鈕
      button.visibility = View.GONE
      label.visibility = View.GONE

      Log.d("DomainPlugin", "浮動按鈕已設置（預設隱藏）")
    }
  }

  /**
   * 註冊浮動按鈕的隱藏、顯示與錯誤頁回調
   */
  private fun setupFloatingButtonListener() {
    // 後台預先取得 client IP，供換線事件使用
    activity.lifecycleScope.launch(Dispatchers.IO) {
      // Runs FloatingButtonCoroutine on the IO dispatcher once per load; its result is not used.
      FloatingButtonCoroutine()()
    }

    // Each action only stores a lambda, and nothing runs until a caller invokes it; this one
    // switches to the UI thread, so it can be invoked from any thread.
    hideButtonAction = {
      activity.runOnUiThread {
        floatingButton?.visibility = View.GONE
        floatingLabel?.visibility = View.GONE
        Log.d("DomainPlugin", "浮動按鈕已隱藏（通過 plugin）")
      }
    }

    showButtonAction = {
      // 背景重新測試線路速度
      activity.lifecycleScope.launch(Dispatchers.IO) {
        // Re-tests every entry, not only those above 10, and ignores individual failures, so a
        // failing domain keeps its old score here, unlike testDomainSpeed, which sets it to 0.
        for (entry in DomainManager.getDomainTable().entries) {
          try {
            DomainManager.updateScore(entry.domain, DomainFetcher.testDomain(entry.domain))
          } catch (_: Exception) {
          }
        }
      }

      activity.runOnUiThread {
        // updateFloatingLabel reads only the WebView URL, so the label text does not wait for the
        // re-test above, which may still be running.
        updateFloatingLabel()
        floatingButton?.visibility = View.VISIBLE
        floatingLabel?.visibility = View.VISIBLE
        Log.d("DomainPlugin", "浮動按鈕已顯示（通過 plugin）")
      }
    }

    errorPageAction = {
      activity.runOnUiThread {
        Log.d("DomainPlugin", "收到 showErrorPage 事件，準備跳轉到 /change-domain")

        this@DomainPlugin.bridge?.webView?.post {
          // 取得基礎 URL
          val baseUrl = this@DomainPlugin.bridge?.localUrl ?: "http://localhost"

          // 從 WebView 的當前 URL 獲取 domain/host
          val webViewUrl = this@DomainPlugin.bridge?.webView?.url
          var nowDomain = "localhost"

          if (webViewUrl != null) {
            try {
              val url = URL(webViewUrl)
              nowDomain = url.host
            } catch (e: Exception) {
              Log.d("DomainPlugin", "無法解析 webview URL: ${e.message}")
            }
          }

          // 計算 shortDomain（簡化 domain）
          val shortDomain = try {
            // Four or more labels keep the first two joined by +, so a.b.example.com becomes a+b;
            // fewer keep only the first, so example.com becomes example.
            val parts = nowDomain.split(".")
            if (parts.size >= 4) {
              parts.take(2).joinToString("+")
            } else {
              parts.firstOrNull() ?: nowDomain
            }
          } catch (e: Exception) {
            nowDomain
          }

          val errorMessage = "更换${shortDomain}线路失败，请选择其他线路。"
          // The message text is inserted into the error query parameter as it is.
          val targetUrl = "$baseUrl/change-domain?nowDomain=${nowDomain}&error=${errorMessage}"

          // 直接使用 loadUrl 跳轉到 error 頁面
          this@DomainPlugin.bridge?.webView?.loadUrl(targetUrl)

          Log.d("DomainPlugin", "Timer timeout: 跳轉到 $targetUrl (domain=$nowDomain)")
        }
      }
    }

    Log.d("DomainPlugin", "FloatingButton plugin listener 已註冊")
  }

  /**
   * 依 WebView 目前的網址更新浮動標籤的線路名稱
   */
  private fun updateFloatingLabel() {
    // Uses the same shortening rule as the error page, and a null or unparsable URL leaves
    // unknown; it sets view text, so it must run on the UI thread, as showButtonAction ensures.
    val webViewUrl = bridge?.webView?.url
    var lineName = "unknown"
    if (webViewUrl != null) {
      try {
        val host = URL(webViewUrl).host
        val parts = host.split(".")
        if (parts.size >= 4) {
          lineName = parts.take(2).joinToString("+")
        } else {
          val part = parts.firstOrNull()
          if (part != null) {
            lineName = part
          }
        }
      } catch (e: Exception) {
        Log.d("DomainPlugin", "無法解析 webview URL: ${e.message}")
      }
    }
    floatingLabel?.text = "当前线路 $lineName"
    Log.d("DomainPlugin", "浮動標籤文字已更新: 当前线路 $lineName")
  }

  override fun load() {
    // Capacitor calls load when the plugin is created; setupFloatingButton only posts work, so the
    // callbacks registered next exist before the views do.
    super.load()

    // 設置浮動按鈕
    setupFloatingButton()

    // 註冊浮動按鈕回調
    setupFloatingButtonListener()
  }


  @PluginMethod
  fun pinDomain(call: PluginCall) {
    val domain = call.getString("domain")
    // Only null rejects; an empty string still goes on to pinDomainStatic.
    if (domain == null) {
      call.reject("Domain is required")
      return
    }
    this.activity.lifecycleScope.launch(Dispatchers.IO) {
      pinDomainStatic(domain)

      call.resolve()
    }
  }

  @PluginMethod
  fun showChangeDomain(call: PluginCall) {
    // showButtonAction launches its own IO work and posts to the UI thread itself, so this wrapper
    // only sets where resolve happens.
    activity.runOnUiThread {
      showButtonAction?.invoke()
      call.resolve()
    }
  }

  @PluginMethod
  fun showChangeDomainAfterTimeout(call: PluginCall) {
    // Cancelling the previous job keeps a single pending timer. Because of repeatOnLifecycle, the
    // 5 s delay starts over after each return to STARTED, and leaving the screen cancels a delay
    // still in progress. Once the button is shown, the timer ends.
    changeDomainJob?.cancel()
    changeDomainJob = this.activity.lifecycleScope.launch(Dispatchers.Main) {
      this@DomainPlugin.activity.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
        // Cancelling the outer launch also ends repeatOnLifecycle, so the timer body completes at
        // most once per call.
        ChangeDomainTimeoutCoroutine(this@DomainPlugin)()
        this@launch.cancel()
      }
    }

    call.resolve()
  }

  @PluginMethod
  fun showErrorPageAfterTimeout(call: PluginCall) {
    // fromDomain may be null; it is only logged and passed to the coroutine.
    val fromDomain = call.getString("fromDomain")
    errorPageJob?.cancel()
    // Same pattern as the change-domain timer, with a 30 s delay. stopErrorPageTimeout cancels it.
    errorPageJob = this.activity.lifecycleScope.launch(Dispatchers.Main) {
      this@DomainPlugin.activity.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
        Log.d("DomainPlugin", "showErrorPageAfterTimeout: fromDomain=$fromDomain")
        ErrorPageTimeoutCoroutine(fromDomain, this@DomainPlugin)()
        this@launch.cancel()
      }
    }

    call.resolve()
  }

  @PluginMethod
  fun stopErrorPageTimeout(call: PluginCall) {
    errorPageJob?.cancel()
    errorPageJob = null

    call.resolve()
  }

  @PluginMethod
  fun hideChangeDomain(call: PluginCall) {
    // Cancelling before hiding keeps a pending timer from showing the button again after this
    // call; the error-page timer is left running.
    changeDomainJob?.cancel()
    changeDomainJob = null

    // 觸發事件來隱藏浮動按鈕
    hideButtonAction?.invoke()
    call.resolve()
  }

  @PluginMethod
  fun testDomainSpeed(call: PluginCall) {
    this.activity.lifecycleScope.launch(Dispatchers.IO) {
      try {
        // Only entries above 10 are re-tested; a DomainException sets the score to 0, which drops
        // the entry from this filter and from getDomainTable and getFastDomain.
        val domains = DomainManager.getDomainTable().entries.filter { it.score > 10 }
        for (entry in domains) {
          try {
            val score = DomainFetcher.testDomain(entry.domain)
            DomainManager.updateScore(entry.domain, score)
            notifyListeners("testDomainSpeed", JSObject().apply {
              put("event", "tested")
              put("data", JSONObject().apply {
                put("domain", entry.domain)
                put("score", score)
              })
            })
          } catch (e: DomainException) {
            // 測速失敗的線路分數設為 0
            DomainManager.updateScore(entry.domain, 0)
            notifyListeners("testDomainSpeed", JSObject().apply {
              put("event", "tested")
              put("data", JSONObject().apply {
                put("domain", entry.domain)
                put("score", 0)
              })
            })
          }
        }

        call.resolve()
      } catch (e: Exception) {
        // Any other exception stops the loop and rejects, and scores already updated stay updated.
        call.reject("測速失敗: ${e.message}", e)
      }
    }
  }

  /**
   * Returns whatever saveRemoteDomains returns; with shouldTriggerNotification false, no
   * loadFastDomains events are sent.
   */
  private suspend fun fetchRemoteDomains(
    shouldTriggerNotification: Boolean = true,
    validator: suspend (JSONObject) -> Unit = { Log.d("testDomain", it.toString()) }
  ): Int {
    try {
      isFetching = true

      if (shouldTriggerNotification) {
        notifyListeners("loadFastDomains", JSObject().apply {
          put("event", "startFetchRemote")
        })
      }

      // Try each remote source
      val remoteDomains = getRemoteDomains(shouldTriggerNotification, validator)
      if (shouldTriggerNotification) {
        notifyListeners("loadFastDomains", JSObject().apply {
          put("event", "endFetchRemote")
        })
      }

      // The pair from getRemoteDomains is passed swapped: the fetcher result first, then the
      // source URL.
      return DomainManager.saveRemoteDomains(
        remoteDomains.second,
        remoteDomains.first
      )
    } finally {
      isFetching = false
    }
  }

  private suspend fun getRemoteDomains(
    shouldTriggerNotification: Boolean,
    validator: suspend (JSONObject) -> Unit
  ): Pair<String, Pair<List<String>, List<RemoteDomain>>> {
    val errors = mutableListOf<DomainException>()
    // A source without a driver key makes the filters below throw JSONException before any source
    // is tried.
    val prodSources = readSourcesFromAssets()

    // 非 fetch 來源優先，fetch 來源最後
    val nonFetchSources =
      prodSources.filter { it.getString("driver") != "fetch" }.shuffled()
    val fetchSources =
      prodSources.filter { it.getString("driver") == "fetch" }.shuffled()
    // Shuffling varies the order within each group between calls, but every non-fetch source is
    // tried before any fetch source.
    val remoteSources = nonFetchSources + fetchSources

    for (source in remoteSources) {
      Log.d("DomainPlugin", "try to use ${source.getString("url")}")

      if (shouldTriggerNotification) {
        notifyListeners("loadFastDomains", JSObject().apply {
          put("event", "fetchRemote")
          put("data", JSONObject().apply {
            // The reported index is the source's 1-based position in the asset file, not its place
            // in the order tried.
            put("index", prodSources.indexOf(source) + 1)
            put("source", source)
          })
        })
      }

      try {
        // A missing key such as tag or name throws JSONException, which is not a DomainException,
        // so it is rethrown below and ends the search.
        val remoteResult = when (source.getString("driver")) {
          "npm" -> DomainFetcher.fetchFromNpm(
            source.getString("url"),
            source.getString("tag"),
            validator
          )

          "phar" -> DomainFetcher.fetchFromPhar(
            source.getString("url"),
            source.getString("name"),
            source.getString("version"),
            validator
          )

          "cargo" -> DomainFetcher.fetchFromCargo(
            source.getString("url"),
            if (source.has("major")) source.getInt("major") else null,
            if (source.has("minor")) source.getInt("minor") else null,
            validator
          )

          "fetch" -> DomainFetcher.fetchFromUrl(
            source.getString("url"),
            validator
          )

          // unknown drivers are skipped
          else -> continue
        }

        Log.d("DomainPlugin", "success to use ${source.getString("url")}")

        // The first successful source ends the loop, and later sources are never tried.
        return Pair(
          source.getString("url"),
          remoteResult
        )
      } catch (e: DomainException) {
        e.printStackTrace()
        errors.add(e)

        // continue to next source
      } catch (e: Exception) {
        e.printStackTrace()
        // Any exception other than DomainException aborts the whole search instead of moving to
        // the next source.
        throw e
      }
    }

    // Reached when every source failed with DomainException or had an unknown driver; if all
    // drivers were unknown, the error list is empty.
    throw FetchRemoteException(
      "No available remote sources",
      "FetchRemoteException",
      errors
    )
  }

  @Throws(IOException::class, JSONException::class)
  private fun readSourcesFromAssets(): ArrayList<JSONObject> {
    // The asset path is fixed, and a missing file throws IOException out of getRemoteDomains.
    val inputStream = context.assets.open("public/sources/prod.json")
    val reader = InputStreamReader(inputStream, Charsets.UTF_8)

    // use closes the buffered reader and, with it, the asset stream.
    val text = reader.buffered().use { bufferedReader -> bufferedReader.readText() }
    return toJsonObjectList(JSONArray(text))
  }

  companion object {
    /**
     * Gives outside code access to the private callbacks; each getter returns null until load has
     * run.
     */
    fun getShowButtonAction(plugin: DomainPlugin): (() -> Unit)? = plugin.showButtonAction

    fun getErrorPageAction(plugin: DomainPlugin): (() -> Unit)? = plugin.errorPageAction

    /**
     * 釘選線路；線路不在表中時先以 manual 來源加入
     */
    @Throws(JSONException::class)
    suspend fun pinDomainStatic(domain: String) {
      // A domain not yet in the table is first added with source manual and score 50, so pinDomain
      // always finds the entry.
      if (DomainManager.getDomainTable().entries.none { it.domain == domain }) {
        DomainManager.addDomain(domain, "manual", 50)
      }

      DomainManager.pinDomain(domain)
    }
  }
}
