/*
 * Main screen of the app, built in code: an orb, a status line and a scrolling conversation log.
 * onCreate asks for the permissions still missing: the microphone always, and notifications from
 * Android 13 on. It then starts AssistantService, either at once or after the permission answer.
 * While resumed, the activity is AssistantService.uiListener, so assistant output reaches its
 * chat, orb and status methods. chat and status post to the main handler before touching views.
 */
package org.dalvavik.app

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/** Главный экран: шар, строка состояния и лента разговора. Запускает службу ассистента. */
class MainActivity : AppCompatActivity(), Assistant.Ui {

    private val main = Handler(Looper.getMainLooper())

    private lateinit var orbView: Orb
    private lateinit var statusView: TextView
    private lateinit var scroll: ScrollView
    private lateinit var log: LinearLayout

    /**
     * Read on each use, so it follows the current display metrics.
     */
    private val dp: Float get() = resources.displayMetrics.density
    /**
     * Converts dp to pixels, truncating: d(12) at density 2.5 gives 30.
     */
    private fun d(v: Int) = (v * dp).toInt()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        buildUi()
        val need = mutableListOf(Manifest.permission.RECORD_AUDIO)
        // POST_NOTIFICATIONS only exists as a runtime permission from API 33 (TIRAMISU).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) need.add(Manifest.permission.POST_NOTIFICATIONS)
        val missing = need.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        // With every permission already granted, the service starts at once; otherwise it starts
        // in onRequestPermissionsResult.
        if (missing.isEmpty()) AssistantService.start(this) else requestPermissions(missing.toTypedArray(), REQ_PERMS)
    }

    /** Started whatever the answer: without the microphone the service says so in the status line. */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQ_PERMS) AssistantService.start(this)
    }

    /**
     * Registering on resume and clearing on pause means output only reaches a visible screen.
     */
    override fun onResume() { super.onResume(); AssistantService.uiListener = this }

    override fun onPause() {
        // The identity check keeps a newer activity that has already registered from being
        // unregistered.
        if (AssistantService.uiListener === this) AssistantService.uiListener = null
        super.onPause()
    }

    // Assistant.Ui: called from worker threads.
    override fun chat(who: String, text: String) {
        main.post {
            log.addView(TextView(this).apply {
                this.text = "$who: $text"; textSize = 16f; setPadding(0, d(4), 0, d(4))
                // Lines from "Ты" get their own colour; every other speaker shares one.
                setTextColor(if (who == "Ты") Color.rgb(44, 107, 255) else Color.rgb(30, 30, 28))
            })
            // Posted to the scroll view so the scroll runs after the new line is laid out.
            scroll.post { scroll.fullScroll(View.FOCUS_DOWN) }
        }
    }

    override fun orb(state: String) {
        orbView.state = state
    }

    override fun status(text: String) {
        main.post { statusView.text = text }
    }

    private fun buildUi() {
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.rgb(244, 243, 238))
            setPadding(d(12), d(12), d(12), d(12))
        }
        setContentView(root)
        orbView = Orb(this).apply {
            // Tapping the orb opens the follow-up window without the wake word.
            setOnClickListener { AssistantService.instance?.assistant?.listenNext() }
        }
        // The orb has a fixed height of 240 dp.
        root.addView(orbView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, d(240)))
        statusView = TextView(this).apply { textSize = 14f; setTextColor(Color.rgb(107, 106, 100)) }
        root.addView(statusView)
        scroll = ScrollView(this)
        log = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        scroll.addView(log)
        // Height 0 with weight 1 gives the log all the space left below the orb and status.
        root.addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
    }

    companion object {
        /**
         * Request code that onRequestPermissionsResult matches.
         */
        private const val REQ_PERMS = 1
    }
}
