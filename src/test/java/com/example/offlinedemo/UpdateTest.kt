/*
 * Drives MainActivity through its buttons against a VersionPlatform that serves whatever publish
 * writes into the temporary folder, so each test decides which versions exist. Each click first
 * points the base URL field at that server. AppHost.settle then lets the work started by the click
 * finish before the status log, the files under filesDir/offline_packages/trade_h5 and the WebView
 * client's answers are checked. The last test drives OfflinePackageManager directly against small
 * servers that offer broken packages.
 */
package com.example.offlinedemo

import VersionPlatform
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import org.robolectric.RuntimeEnvironment
import com.example.offlinedemo.offline.ApiConfig
import com.example.offlinedemo.offline.Md5Utils
import com.example.offlinedemo.offline.OfflinePackageManager
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Check update, reload, offline page and rollback through MainActivity against the version platform stand-in. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Lazy so the server starts only once the rule has created folder.root; port 0 picks a free
     * port.
     */
    private val platform by lazy { VersionPlatform.start(0, folder.root.toPath()) }
    private val baseUrl by lazy { "http://127.0.0.1:${platform.address.port}" }
    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    /**
     * This is where the manager keeps state for trade_h5: version.txt and the active folder that
     * the assertions read.
     */
    private val bizDir by lazy { File(activity.filesDir, "offline_packages/trade_h5") }
    private val webView by lazy { activity.findViewById<WebView>(R.id.webView) }

    @After
    fun stop() = platform.stop(0)

    /**
     * The platform offers the greatest folder name, so 20260702001 published after 20260701001
     * becomes the newest.
     */
    private fun publish(version: String) {
        File(folder.root, "trade_h5/$version/js").mkdirs()
        File(folder.root, "trade_h5/$version/index.html").writeText("<h1>$version</h1>")
        File(folder.root, "trade_h5/$version/js/app.js").writeText("var v = '$version';")
    }

    private fun click(id: Int) {
        activity.findViewById<EditText>(R.id.editBaseUrl).setText(baseUrl)
        activity.findViewById<Button>(id).performClick()
    }

    private fun page(path: String) = AppHost.open(webView, AppHost.ENTRY_DIR + path)

    @Test
    fun checkUpdateActivatesNewestVersionAndReportsIt() {
        publish("20260701001")
        // The platform prints each /report body on System.out, so the output is captured to check
        // the reported events.
        val out = System.out
        val printed = ByteArrayOutputStream()
        System.setOut(PrintStream(printed, true))
        try {
            click(R.id.btnCheckUpdate)
            // The second click comes before the first one finishes, which yields the
            // already-running log line asserted below.
            click(R.id.btnCheckUpdate)
            AppHost.settle(activity)
        } finally {
            System.setOut(out)
        }
        val log = AppHost.log(activity)
        assertTrue(log, log.contains("已有更新任务正在执行，请稍候..."))
        assertTrue(log, log.endsWith("✅ 已激活新版本 20260701001！点击「重新加载页面」查看效果\n———— 自动重新加载页面 ————"))
        assertEquals("20260701001", File(bizDir, "version.txt").readText())
        assertEquals("var v = '20260701001';", File(bizDir, "active/js/app.js").readText())
        assertTrue(File(bizDir, "active/manifest.json").exists())
        // org.json writes compact JSON, so the key and value appear with no space between them.
        for (event in listOf("check", "download_success", "activate_success")) {
            assertTrue(printed.toString(), printed.toString().contains("\"eventType\":\"$event\""))
        }

        // The platform's newest version now equals the local one, so no update is offered.
        click(R.id.btnCheckUpdate)
        AppHost.settle(activity)
        assertTrue(AppHost.log(activity).endsWith("当前已是最新版本（本地版本：20260701001），无需更新"))
    }

    @Test
    fun reloadServesActivePackageOffline() {
        assertNull(page("index.html"))
        publish("20260701001")
        click(R.id.btnCheckUpdate)
        AppHost.settle(activity)
        // Blanks the page so the entry URL checked next can only come from the reload.
        webView.loadUrl("about:blank")

        click(R.id.btnReload)
        assertTrue(AppHost.log(activity).endsWith("———— 重新加载页面 ————"))
        assertEquals(AppHost.ENTRY_DIR + "index.html", shadowOf(webView).lastLoadedUrl)
        val index = page("index.html")!!
        assertEquals("text/html", index.mimeType)
        assertEquals("<h1>20260701001</h1>", index.data.reader().readText())
        // A file missing from the package and a URL on another host both fall back to the network.
        assertNull(page("js/missing.js"))
        assertNull(AppHost.open(webView, "http://other.example/trade_h5/index.html"))
    }

    @Test
    fun rollbackRestoresPreviousVersion() {
        click(R.id.btnRollback)
        AppHost.settle(activity)
        assertTrue(AppHost.log(activity).endsWith("没有可回滚的备份版本"))

        publish("20260701001")
        click(R.id.btnCheckUpdate)
        AppHost.settle(activity)
        publish("20260702001")
        click(R.id.btnCheckUpdate)
        AppHost.settle(activity)
        assertEquals("20260702001", File(bizDir, "version.txt").readText())

        click(R.id.btnRollback)
        AppHost.settle(activity)
        assertTrue(AppHost.log(activity).endsWith("✅ 已回滚到版本 20260701001"))
        assertEquals("20260701001", File(bizDir, "version.txt").readText())
        assertEquals("<h1>20260701001</h1>", File(bizDir, "active/index.html").readText())
    }

    @Test
    fun platformDownFailsCheckAndReenablesButton() {
        platform.stop(0)
        click(R.id.btnCheckUpdate)
        AppHost.settle(activity)
        assertTrue(AppHost.log(activity).contains("❌ 调用版本管理平台/check失败"))
        assertTrue(activity.findViewById<Button>(R.id.btnCheckUpdate).isEnabled)
    }

    /** A platform that offers version "bad" with the given manifest and package. */
    private fun badPlatform(manifest: String, vararg entries: Pair<String, String>): HttpServer {
        val zip = ByteArrayOutputStream()
        ZipOutputStream(zip).use { out ->
            for ((name, text) in entries) {
                out.putNextEntry(ZipEntry(name))
                out.write(text.toByteArray())
            }
        }
        return HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { exchange ->
                val body = when (exchange.requestURI.path) {
                    "/check" -> """{"hasUpdate":true,"version":"bad","manifestUrl":"http://localhost/m","packageUrl":"http://localhost/p"}"""
                        .toByteArray()
                    "/m" -> manifest.toByteArray()
                    else -> zip.toByteArray()
                }
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
    }

    @Test
    fun badPackageLeavesActiveVersionUntouched() {
        publish("20260701001")
        // The manager is given no URL, so ApiConfig is set to point it at the platform.
        ApiConfig.useRealServer = true
        ApiConfig.baseUrl = baseUrl
        val manager = OfflinePackageManager(RuntimeEnvironment.getApplication(), "trade_h5")
        // A good install comes first, so there is an active version that the broken packages must
        // not replace.
        assertTrue(manager.checkAndUpdate {})
        val html = "<h1>bad</h1>"
        // index.html is listed at 12 bytes, the length of <h1>bad</h1>, with the given md5; each
        // extra path gets the same md5 and size 1 and is left out of the zip.
        fun manifest(md5: String, vararg more: String) =
            """{"version":"bad","packageSize":12,"files":[{"path":"index.html","md5":"$md5","size":12}""" +
                more.joinToString("") { """,{"path":"$it","md5":"$md5","size":1}""" } + "]}"
        // Each key is the text the failure log must contain: a listed file absent from the zip, a
        // wrong md5, and an entry whose ../../ prefix points outside the package folders.
        val cases = mapOf(
            "文件缺失" to badPlatform(manifest(Md5Utils.md5OfString(html), "gone.js"), "index.html" to html),
            "md5不匹配" to badPlatform(manifest("0".repeat(32)), "index.html" to html),
            "非法的压缩条目" to badPlatform(manifest(Md5Utils.md5OfString(html)), "../../escaped.html" to html)
        )
        for ((error, server) in cases) {
            ApiConfig.baseUrl = "http://127.0.0.1:${server.address.port}"
            val log = StringBuilder()
            assertFalse(manager.checkAndUpdate { log.append(it).append('\n') })
            server.stop(0)
            assertTrue(log.toString(), log.contains(error))
            // A failed update must keep both the recorded version and the active files of
            // 20260701001.
            assertEquals("20260701001", manager.localVersion)
            assertEquals("<h1>20260701001</h1>", File(manager.activeDir, "index.html").readText())
        }
        // The parent of the active folder must hold no file written by the traversal entry.
        assertFalse(File(manager.activeDir.parentFile, "escaped.html").exists())
    }
}
