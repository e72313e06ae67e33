/*
 * Checks MainActivity under Robolectric right after setup. The status log shows local version 0,
 * the WebView uses OfflineWebViewClient and has been sent to the entry page, and the real-server
 * switch swaps the base URL field between two fixed values.
 */
package com.example.offlinedemo

import android.webkit.WebView
import android.widget.EditText
import android.widget.Switch
import com.example.offlinedemo.offline.OfflineWebViewClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own fresh activity.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun startShowsLocalVersionAndLoadsEntryPage() {
        assertEquals("当前本地版本：0（0表示尚未激活任何离线包）", AppHost.log(activity))
        val webView = activity.findViewById<WebView>(R.id.webView)
        assertTrue(webView.webViewClient is OfflineWebViewClient)
        assertEquals(AppHost.ENTRY_DIR + "index.html", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun serverSwitchFillsBaseUrl() {
        val switch = activity.findViewById<Switch>(R.id.switchRealServer)
        val edit = activity.findViewById<EditText>(R.id.editBaseUrl)
        switch.isChecked = true
        assertEquals("https://offline-package.demo-host.example", edit.text.toString())
        switch.isChecked = false
        assertEquals("http://10.0.2.2:4000", edit.text.toString())
    }
}
