package com.example.offlinedemo

import android.os.Looper
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app's host here: starts MainActivity under Robolectric and takes a person's commands from standard
 * input (README: "Start the app"). Its helpers drive the tests too.
 */
@RunWith(RobolectricTestRunner::class)
class AppHost {

    @Test
    fun run() {
        // setup() runs create, start and resume, so the entry page load has already been issued.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = activity.findViewById<WebView>(R.id.webView)
        var shown = emptyList<String>()
        println("commands: url TEXT | switch on|off | check | reload | rollback | open [PATH] | quit")
        while (true) {
            // Prints the log lines added since the last command (the log keeps its last 80 lines).
            val lines = log(activity).lines()
            // This finds the longest tail of the previous snapshot that is also the head of the
            // current one. The log drops old lines past 80, so new lines start after that overlap.
            // Example: shown [a,b,c], lines [b,c,d] gives kept 2, and only d is printed. At 0 both
            // sides are empty lists, so first always finds a match.
            val kept = (minOf(shown.size, lines.size) downTo 0).first { shown.takeLast(it) == lines.take(it) }
            lines.drop(kept).forEach(::println)
            shown = lines
            // End of input ends the loop. The limit of 2 keeps the rest of the line, spaces
            // included, as one argument.
            val words = (readLine() ?: break).trim().split(Regex("\\s+"), 2)
            when (words[0]) {
                "url" -> activity.findViewById<EditText>(R.id.editBaseUrl).setText(words.getOrElse(1) { "" })
                "switch" -> activity.findViewById<Switch>(R.id.switchRealServer).isChecked = words.getOrNull(1) == "on"
                "check" -> activity.findViewById<Button>(R.id.btnCheckUpdate).performClick()
                "reload" -> activity.findViewById<Button>(R.id.btnReload).performClick()
                "rollback" -> activity.findViewById<Button>(R.id.btnRollback).performClick()
                "open" -> {
                    // Robolectric's WebView calls no client by itself: ask it as a WebView would.
                    val url = ENTRY_DIR + words.getOrElse(1) { "index.html" }
                    val page = open(webView, url)
                    println(if (page == null) "$url -> null (network)" else "$url -> ${page.mimeType}\n${page.data.reader().readText()}")
                }
                "quit" -> break
                "" -> {}
                else -> println("unknown command: ${words[0]}")
            }
            // This lets queued work and the log settle before the next command reads it.
            settle(activity)
        }
    }

    companion object {
        const val ENTRY_DIR = "http://cdn.demo-host.example/trade_h5/"

        fun log(activity: MainActivity) = activity.findViewById<TextView>(R.id.statusText).text.toString()

        /**
         * OfflineWebViewClient overrides only this deprecated URL overload, so it is called
         * directly.
         */
        @Suppress("DEPRECATION")
        fun open(webView: WebView, url: String) = webView.webViewClient.shouldInterceptRequest(webView, url)

        /** Runs the main looper until the update button is enabled again and the log has stayed the same for 0.5 s. */
        fun settle(activity: MainActivity) {
            val button = activity.findViewById<Button>(R.id.btnCheckUpdate)
            var last = ""
            var still = 0
            // Ten quiet rounds of 50 ms make the 0.5 s.
            while (still < 10) {
                // idle() runs the posted main-looper tasks. The sleep gives background threads
                // time to post theirs.
                shadowOf(Looper.getMainLooper()).idle()
                val now = log(activity)
                // A disabled button or any change in the log resets the count.
                still = if (button.isEnabled && now == last) still + 1 else 0
                last = now
                Thread.sleep(50)
            }
        }
    }
}
