/*
 * Runs the voice loop with Robolectric's audio record fed by Microphone and with speech-to-text
 * served by WebStandIns. It checks that a heard phrase is answered aloud and that the microphone
 * is ignored while a reply is spoken. It also covers the wake word, its alias and the follow-up
 * window, and shows recognition errors on the status line. Each service built here is destroyed in
 * tearDown.
 */
package org.dalvavik.app

import android.Manifest
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import java.util.Locale
import org.dalvavik.stubs.Microphone
import org.dalvavik.stubs.WebStandIns
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class VoiceLoopTest {
    private val web = WebStandIns().start()
    private val app = RuntimeEnvironment.getApplication()
    private val screen = Host.Screen().also { AssistantService.uiListener = it }
    private val mic = Microphone().also { Host.settings(); ShadowAudioRecord.setSource(it) }
    private val services = ArrayList<ServiceController<AssistantService>>()

    @After fun tearDown() {
        ShadowAudioRecord.clearSource()
        services.forEach { it.destroy() }
        AssistantService.uiListener = null
        web.stop()
    }

    private fun start(micAllowed: Boolean): AssistantService {
        if (micAllowed) shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        return Robolectric.buildService(AssistantService::class.java).create().also { services.add(it) }.get()
    }

    /**
     * Unlike Host.until, this leaves the main looper still, so anything posted there stays
     * pending.
     */
    private fun waitFor(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!ok()) { assertTrue("timed out waiting for $what", System.currentTimeMillis() < end); Thread.sleep(20) }
    }

    @Test fun heardPhraseIsAnsweredAloudAndOwnReplyIsNotHeard() {
        ShadowTextToSpeech.addLanguageAvailability(Locale("ru"))
        start(micAllowed = true)
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The shadow does not run init itself; SUCCESS is delivered by hand.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        web.spoken.add("Лилэй, который час?")
        mic.say()
        // The main looper stays still here: the utterance's end is posted there, so the reply is still being spoken.
        waitFor("the spoken reply") { tts.spokenTextList.any { it.startsWith("Сейчас ") } }
        assertTrue(screen.lines.containsAll(listOf("Ты: который час", "Лилэй: " + tts.spokenTextList.last())))
        assertEquals("speaking", screen.orbs.last())
        // The first reply's end is still pending on the unrun looper, so this audio must be read
        // but not transcribed; the sleep below gives any wrong transcription time to show up.
        web.spoken.add("лилэй громче")
        mic.say()
        waitFor("the microphone to be read") { mic.empty }
        Thread.sleep(300)
        assertEquals(1, web.transcriptions.get())
        // Once the reply has been spoken the microphone counts again.
        Host.until("the next phrase") { mic.say(); screen.lines.contains("Ты: громче") }
    }

    @Test fun wakeWordAndFollowUpWindow() {
        val assistant = start(micAllowed = false).assistant
        // Without the wake word a phrase gets no reply and no chat line.
        assistant.handlePhrase("который час")
        Thread.sleep(300)
        assertTrue(screen.lines.isEmpty())
        assistant.handlePhrase("  Лилэй ")
        assertEquals(listOf("Лилэй: Слушаю, сэр."), screen.lines)
        assertEquals("listening", screen.orbs.last())
        assistant.handlePhrase("который час")
        Host.until("the answer in the window") { screen.replies().size == 2 }
        // Closing the window makes the next phrase need a wake word; here the alias, mid-phrase
        // and with punctuation, must count.
        assistant.awaitingUntil = 0
        assistant.handlePhrase("ну Лилия, открой ютуб!")
        Host.until("the alias to count") { screen.replies().size == 3 }
        assertEquals("Готово.", screen.replies().last())
        assertEquals("https://www.youtube.com", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test fun speechToTextErrorsReachTheStatusLine() {
        start(micAllowed = false)
        Host.until("no microphone") { C.VOICE_ERRORS[SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS] in screen.statuses }
        // With requestLimit 0 the next recognition must show the status for HTTP 429.
        web.requestLimit = 0
        start(micAllowed = true)
        mic.say()
        Host.until("the HTTP error") { C.ERRORS[429] in screen.statuses }
    }
}
