/*
 * Runs a full update in mock mode without any server. checkAndUpdate installs the built-in package
 * and returns true, and OfflineWebViewClient then serves its index page. A second check returns
 * false because the local version is already the newest.
 */
package com.example.offlinedemo

import org.robolectric.RuntimeEnvironment
import com.example.offlinedemo.offline.ApiConfig
import com.example.offlinedemo.offline.OfflinePackageManager
import com.example.offlinedemo.offline.OfflineWebViewClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MockModeTest {
    @Test
    @Suppress("DEPRECATION")
    fun mockModeInstallsBuiltInPackageWithoutNetwork() {
        // ApiConfig is a global setting, so the finally block puts useRealServer back even when an
        // assertion fails.
        ApiConfig.useRealServer = false
        try {
            val manager = OfflinePackageManager(RuntimeEnvironment.getApplication(), "trade_h5")
            val log = mutableListOf<String>()
            assertTrue(manager.checkAndUpdate { log.add(it) })
            assertEquals("【1/6】调用版本检查接口（Mock模式）...", log.first())
            assertTrue(log.last().startsWith("✅ 已激活新版本 20260628001"))
            assertEquals("20260628001", manager.localVersion)
            // A null view works here because the client reads only the url.
            val page = OfflineWebViewClient(RuntimeEnvironment.getApplication(), manager) {}
                .shouldInterceptRequest(null, AppHost.ENTRY_DIR + "index.html")!!
            assertTrue(page.data.reader().readText().contains("内置离线包 20260628001"))

            assertFalse(manager.checkAndUpdate { log.add(it) })
            assertEquals("当前已是最新版本（本地版本：20260628001），无需更新", log.last())
        } finally {
            ApiConfig.useRealServer = true
        }
    }
}
