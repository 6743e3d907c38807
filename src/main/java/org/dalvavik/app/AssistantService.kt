/*
 * A foreground service that keeps the voice assistant alive outside the activity. onCreate builds
 * Settings, Family, Voice and Assistant, with the Brain's actions routed to the family object. It
 * then shows a microphone-type foreground notification before starting speech input and a
 * background poll. Recognized phrases go from the SttEngine to the assistant. The assistant's
 * chat, orb and status callbacks go to whatever Ui listener the companion holds, and status text
 * also replaces the notification text.
 */
package org.dalvavik.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import kotlin.concurrent.thread
import org.json.JSONObject

class AssistantService : Service(), Assistant.Ui {

    private val main = Handler(Looper.getMainLooper())

    lateinit var settings: Settings
        private set
    lateinit var family: Family
        private set
    lateinit var assistant: Assistant
        private set
    private lateinit var voice: Voice
    private var stt: SttEngine? = null

    @Volatile private var polling = false

    override fun onCreate() {
        super.onCreate()
        instance = this
        settings = Settings(this)
        family = Family(this, settings)
        // Anything Voice reports as heard is shown as a system line in the chat, not passed to the
        // assistant.
        voice = Voice(this, onHeard = { text -> chat("Система", text) })
        assistant = Assistant(
            settings,
            Brain(settings, object : Brain.Actions {
                override fun openUrl(url: String) = family.localAction("open_url", JSONObject().put("url", url))
                override fun familyCommand(device: String, action: String, args: JSONObject) = family.command(device, action, args)
                // Family actions are offered to the Brain only once a family token is stored.
                override fun hasFamily() = settings.familyToken.isNotEmpty()
            }),
            family, voice, this,
        )

        // The channel must exist before the notification is posted on API 26+, and startForeground
        // must follow soon after startForegroundService.
        createChannel()
        val notification = buildNotification("Слушаю «${settings.wakeWord}»")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTE_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        } else {
            startForeground(NOTE_ID, notification)
        }

        voice.init()
        // Speech recognition starts only when the provider has a URL. Otherwise the user is asked
        // to join a family, and nothing listens until the service is recreated.
        if (settings.providerInfo().url.isNotEmpty()) {
            stt = SttEngine(
                onPhrase = { assistant.handlePhrase(it) },
                isSpeaking = { voice.muted() },
                onStatus = { status(it) },
                providerInfo = { settings.providerInfo() },
            ).also { it.start() }
        } else {
            status("Войдите в семью в настройках, чтобы я слушал")
        }
        startPoll()
    }

    /**
     * START_STICKY asks the system to recreate the service after killing it, which reruns
     * onCreate.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int) = START_STICKY

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        polling = false
        stt = null
        voice.shutdown()
        instance = null
        super.onDestroy()
    }

    // Assistant.Ui: state changes flow to the activity (if open); status also goes to the notification.
    override fun chat(who: String, text: String) {
        uiListener?.chat(who, text)
    }

    override fun orb(state: String) {
        uiListener?.orb(state)
    }

    override fun status(text: String) {
        // Empty status text is ignored, so the notification never goes blank.
        if (text.isEmpty()) return
        uiListener?.status(text)
        updateNotification(text)
    }

    private fun startPoll() {
        // Only one poll thread runs, and it needs a device token at creation time.
        if (polling || settings.deviceToken.isEmpty()) return
        polling = true
        // The daemon thread loops until onDestroy clears the volatile flag.
        thread(isDaemon = true) {
            while (polling) {
                try {
                    val lines = family.pollOnce()
                    lines.forEach { chat("Система", it) }
                    // It polls again right away while lines arrive, waits 1.5 s after an empty
                    // poll, and waits 5 s after any failure.
                    if (lines.isEmpty()) Thread.sleep(1500)
                } catch (_: Exception) {
                    Thread.sleep(5000)
                }
            }
        }
    }

    private fun createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val ch = NotificationChannel(CHANNEL, "Голос Лилэя", NotificationManager.IMPORTANCE_LOW)
            getSystemService(NotificationManager::class.java).createNotificationChannel(ch)
        }
    }

    private fun buildNotification(text: String): Notification {
        // Tapping the notification opens MainActivity. FLAG_IMMUTABLE is required for
        // PendingIntents on API 31+.
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle("Лилэй")
            .setContentText(text)
            .setOngoing(true)
            .setContentIntent(open)
            .build()
    }

    private fun updateNotification(text: String) {
        // Reusing NOTE_ID replaces the foreground notification instead of adding a second one.
        getSystemService(NotificationManager::class.java).notify(NOTE_ID, buildNotification(text))
    }

    companion object {
        private const val CHANNEL = "dalvavik_voice"
        private const val NOTE_ID = 1

        @Volatile var instance: AssistantService? = null
        /**
         * This is set while a UI is attached. When it is null, chat and orb updates are dropped,
         * and status still reaches the notification.
         */
        @Volatile var uiListener: Assistant.Ui? = null

        fun start(ctx: Context) {
            if (instance != null) return
            ContextCompat.startForegroundService(ctx, Intent(ctx, AssistantService::class.java))
        }

        fun restart(ctx: Context) {
            ctx.stopService(Intent(ctx, AssistantService::class.java))
            // stopService runs onDestroy later, so instance is cleared here. Otherwise start would
            // still see the old service and return without launching.
            instance = null
            start(ctx)
        }
    }
}
