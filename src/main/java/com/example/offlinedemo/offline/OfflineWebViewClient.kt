/*
 * Answers WebView resource requests from the active offline package. A URL under ENTRY_DIR loses
 * its query and fragment, and the remaining relative path is looked up in manager.activeDir. An
 * existing file is streamed back with a MIME type taken from its extension. Every other request
 * gets null, which leaves it to the network, and hits and misses go to onLog.
 */
package com.example.offlinedemo.offline

import android.content.Context
import android.webkit.MimeTypeMap
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.File
import java.io.FileInputStream

/**
 * 拦截入口页所在目录下的请求：激活版本里有该文件就直接返回本地文件，否则返回 null 走网络。
 */
class OfflineWebViewClient(
    context: Context,
    private val manager: OfflinePackageManager,
    private val onLog: (String) -> Unit
) : WebViewClient() {

    // WebView 的 shouldInterceptRequest(view, request) 默认转到这个按 url 的版本
    @Deprecated("Deprecated in Java")
    override fun shouldInterceptRequest(view: WebView?, url: String?): WebResourceResponse? {
        if (url == null || !url.startsWith(ENTRY_DIR)) return null
        // ENTRY_DIR + "js/app.js?v=2#top" gives js/app.js.
        val path = url.removePrefix(ENTRY_DIR).substringBefore('?').substringBefore('#')
        val file = File(manager.activeDir, path)
        if (!file.isFile) {
            onLog("【离线未命中】$path，走网络")
            return null
        }
        val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension)
            ?: "application/octet-stream"
        onLog("【离线命中】$path（$mime）")
        return WebResourceResponse(mime, "UTF-8", FileInputStream(file))
    }

    companion object {
        /** 入口页 http://cdn.demo-host.example/trade_h5/index.html 所在目录 */
        private const val ENTRY_DIR = "http://cdn.demo-host.example/trade_h5/"
    }
}
