/*
 * The host's part for running the app under Robolectric, as Android would start it, against the stand-ins of
 * this folder (the README's run command, scripts/run.sh). It starts FamilyServer (settings.server points
 * at it) and WebStandIns, launches MainActivity, creates the AssistantService that MainActivity starts, brings up
 * TextToSpeech and plays the microphone. Each line of standard input is a phrase the user says: the
 * speech-to-text stand-in queues it while a spoken phrase is played into the microphone, so it travels the app's
 * own path, SttEngine → Assistant → reply → Voice. What MainActivity's screen shows is printed as it changes; the
 * run ends with the input.
 */
package org.dalvavik.stubs

import android.Manifest
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.ViewGroup
import android.widget.TextView
import java.util.Locale
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import org.dalvavik.app.AssistantService
import org.dalvavik.app.MainActivity
import org.dalvavik.app.Orb
import org.dalvavik.app.Settings
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class Session {
    @Test fun run() {
        val app = RuntimeEnvironment.getApplication()
        val family = FamilyServer().start()
        val web = WebStandIns().start()
        val mic = Microphone()
        Settings(app).server = family.url
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        ShadowTextToSpeech.addLanguageAvailability(Locale("ru"))
        ShadowAudioRecord.setSource(mic)
        val screen = Screen(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        Robolectric.buildService(AssistantService::class.java, shadowOf(app).nextStartedService).create()
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)

        val input = LinkedBlockingQueue<String>()
        thread(isDaemon = true) { System.`in`.bufferedReader().forEachLine { input.put(it) }; input.put(END) }
        screen.settle()
        while (true) {
            val phrase = input.poll() ?: run { screen.step(); null } ?: continue
            if (phrase === END) break
            if (phrase.isBlank()) continue
            screen.show("> $phrase")
            val heard = web.transcriptions.get()
            web.spoken.add(phrase)
            mic.say()
            screen.until(10_000) { web.transcriptions.get() > heard }
            if (web.transcriptions.get() == heard && web.spoken.remove(phrase)) screen.show("(не расслышано)")
            screen.settle()
        }
        web.stop(); family.stop()
    }

    /** MainActivity's screen: the orb, the status line and the chat log, printed as they change. */
    private class Screen(activity: MainActivity) {
        private val root = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        private val orb = root.getChildAt(0) as Orb
        private val status = root.getChildAt(1) as TextView
        private val log = (root.getChildAt(2) as ViewGroup).getChildAt(0) as ViewGroup
        private var shownLines = 0
        private var shownOrb = ""
        private var shownStatus = ""
        private var changed = System.currentTimeMillis()

        fun step() {
            shadowOf(Looper.getMainLooper()).idle()
            if (orb.state != shownOrb) { shownOrb = orb.state; show("[шар] $shownOrb") }
            if (status.text.toString() != shownStatus) { shownStatus = status.text.toString(); show("[статус] $shownStatus") }
            while (shownLines < log.childCount) show((log.getChildAt(shownLines++) as TextView).text.toString())
            Thread.sleep(50)
        }

        fun show(line: String) { println(line); changed = System.currentTimeMillis() }

        fun until(ms: Long, ok: () -> Boolean) {
            val end = System.currentTimeMillis() + ms
            while (!ok() && System.currentTimeMillis() < end) step()
        }

        /** Until the screen has been still for a while and the assistant is neither thinking nor speaking. */
        fun settle() = until(60_000) {
            System.currentTimeMillis() - changed > 1500 && shownOrb != "thinking" && shownOrb != "speaking"
        }
    }

    companion object {
        private val END = String(charArrayOf('\u0004'))
    }
}

fun main() {
    val result = JUnitCore.runClasses(Session::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
