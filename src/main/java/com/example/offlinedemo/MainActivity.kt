/*
 * Hosts one WebView that always loads a fixed entry page, with buttons to check for an
 * offline-package update, reload the page or roll back, and a text pane showing progress messages.
 * The update and rollback work runs on the IO dispatcher through OfflinePackageManager, and every
 * progress message is sent back through runOnUiThread to appendLog. Before either task starts,
 * applyServerConfig copies the base URL field into ApiConfig. The same manager instance is shared
 * with the WebView client, so request interception and updates see the same local package state.
 */
package com.example.offlinedemo

import android.annotation.SuppressLint
import android.os.Bundle
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.example.offlinedemo.offline.ApiConfig
import com.example.offlinedemo.offline.OfflinePackageManager
import com.example.offlinedemo.offline.OfflineWebViewClient

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    private lateinit var manager: OfflinePackageManager
    private lateinit var statusText: TextView
    private lateinit var statusScrollView: ScrollView
    private lateinit var webView: WebView
    private lateinit var switchRealServer: Switch
    private lateinit var editBaseUrl: EditText
    private lateinit var btnCheckUpdate: Button

    /**
     * Read and written only on the main thread; it blocks a second update while one runs and is
     * cleared in the finally block.
     */
    private var isUpdating = false

    // 只对 trade_h5 这一个业务做离线管理
    private val bizId = "trade_h5"

    /**
     * 只在运行时累积日志，不预先写任何内容。
     * 页面初始渲染后首条日志是「当前本地版本」。
     */
    private val logLines = ArrayDeque<String>()

    private val entryUrl = "http://cdn.demo-host.example/trade_h5/index.html"

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Uses the application context rather than the activity, and the manager is scoped to the
        // single bizId.
        manager = OfflinePackageManager(applicationContext, bizId)
        statusText = findViewById(R.id.statusText)
        statusScrollView = findViewById(R.id.statusScrollView)
        webView = findViewById(R.id.webView)
        switchRealServer = findViewById(R.id.switchRealServer)
        editBaseUrl = findViewById(R.id.editBaseUrl)
        btnCheckUpdate = findViewById(R.id.btnCheckUpdate)

        // The switch only rewrites the text field; ApiConfig changes later, when a button calls
        // applyServerConfig.
        switchRealServer.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                editBaseUrl.setText("https://offline-package.demo-host.example")
            } else {
                editBaseUrl.setText(ApiConfig.LOCAL_BASE_URL)
            }
        }

        webView.settings.javaScriptEnabled = true
        // Skips the HTTP cache so that reloads reach the interceptor instead of being served
        // stale.
        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE

        // 拦截器里的日志回调统一切回主线程拿到 appendLog
        webView.webViewClient = OfflineWebViewClient(applicationContext, manager) { msg ->
            runOnUiThread { appendLog(msg) }
        }

        // 初始日志：第一条就是「当前本地版本」
        // A version of 0 means no offline package has been activated yet.
        appendLog("当前本地版本：${manager.localVersion}（0表示尚未激活任何离线包）")

        // 首次加载主页面
        webView.loadUrl(entryUrl)

        btnCheckUpdate.setOnClickListener {
            if (isUpdating) {
                appendLog("已有更新任务正在执行，请稍候...")
                return@setOnClickListener
            }
            // Runs on the main thread before the launch, so the field is read and ApiConfig is set
            // before any network work starts.
            applyServerConfig()
            isUpdating = true
            btnCheckUpdate.isEnabled = false
            appendLog("———— 开始检查更新 ————")
            lifecycleScope.launch(Dispatchers.IO) {
                try {
                    // Runs on the IO dispatcher; the returned flag only triggers a reload when the
                    // call reports true.
                    val updated = manager.checkAndUpdate { msg ->
                        runOnUiThread { appendLog(msg) }
                    }
                    if (updated) {
                        runOnUiThread {
                            appendLog("———— 自动重新加载页面 ————")
                            // 清掉 WebView 的HTTP缓存，确保读取新内容
                            webView.clearCache(true)
                            webView.loadUrl(entryUrl)
                        }
                    }
                } catch (e: Exception) {
                    runOnUiThread { appendLog("❌ 更新任务异常：${e.message ?: e.javaClass.simpleName}") }
                } finally {
                    // Posted to the UI thread so the flag and button are restored after success,
                    // false or an exception alike.
                    runOnUiThread {
                        isUpdating = false
                        btnCheckUpdate.isEnabled = true
                    }
                }
            }
        }

        findViewById<Button>(R.id.btnReload).setOnClickListener {
            appendLog("———— 重新加载页面 ————")
            webView.clearCache(true)
            webView.loadUrl(entryUrl)
        }

        findViewById<Button>(R.id.btnRollback).setOnClickListener {
            applyServerConfig()
            appendLog("———— 回滚到上一版本 ————")
            // Unlike the update button, rollback has no busy flag; rollbackToBackup is synchronized
            // with checkAndUpdate, so it waits for a running update to finish.
            lifecycleScope.launch(Dispatchers.IO) {
                manager.rollbackToBackup { msg ->
                    runOnUiThread { appendLog(msg) }
                }
            }
        }
    }

    private fun applyServerConfig() {
        // Set to true in both switch positions; only baseUrl reflects the choice, and an empty
        // field leaves the previous baseUrl in place.
        ApiConfig.useRealServer = true
        val customUrl = editBaseUrl.text.toString().trim()
        if (customUrl.isNotEmpty()) {
            ApiConfig.baseUrl = customUrl
        }
        val mode = if (switchRealServer.isChecked) "公网平台" else "本地4000端口"
        appendLog("（${mode}模式，baseUrl=${ApiConfig.baseUrl}）")
    }

    /** 追加一行日志（最多保留80行）并自动滚到底部 */
    private fun appendLog(line: String) {
        logLines.addLast(line)
        // Keeps at most 80 lines, so adding the 81st line drops the oldest one.
        while (logLines.size > 80) logLines.removeFirst()
        statusText.text = logLines.joinToString("\n")
        // Posted so that the scroll runs after the new text has been laid out.
        statusScrollView.post { statusScrollView.fullScroll(ScrollView.FOCUS_DOWN) }
    }
}
