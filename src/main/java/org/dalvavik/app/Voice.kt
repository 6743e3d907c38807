package org.dalvavik.app

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.Locale

/** Голос Лилэя: Android TextToSpeech по-русски. Пока звучит ответ, микрофон «заглушён». */
class Voice(private val ctx: Context, private val onHeard: (String) -> Unit) : TextToSpeech.OnInitListener {

    @Volatile var ready = false
        private set

    /** The reply being spoken; muted() holds until its utterance is done. */
    @Volatile private var speaking: String? = null
    private var tts: TextToSpeech? = null

    fun init() {
        tts = TextToSpeech(ctx, this)
    }

    override fun onInit(status: Int) {
        val t = tts ?: return
        if (status != TextToSpeech.SUCCESS || t.setLanguage(Locale("ru")) < TextToSpeech.LANG_AVAILABLE) {
            onHeard("Синтез речи недоступен: отвечаю только текстом.")
            return
        }
        val s = Settings(ctx)
        // A blank or default voice keeps the system's own.
        if (s.ttsVoice.isNotBlank() && s.ttsVoice != C.DEFAULT_VOICE)
            t.voices?.firstOrNull { it.name == s.ttsVoice }?.let { t.voice = it }
        t.setPitch(s.ttsPitch)
        t.setSpeechRate(s.ttsRate)
        t.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(id: String?) {}
            override fun onDone(id: String?) { if (id == speaking) speaking = null }
            @Deprecated("Deprecated in Java")
            override fun onError(id: String?) { if (id == speaking) speaking = null }
        })
        ready = true
    }

    fun mute(text: String) {
        speaking = text
    }

    fun muted(): Boolean = speaking != null

    fun speak(text: String) {
        // The text is its own utterance id, so onDone unmutes for exactly the reply that mute() named.
        val r = tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, text) ?: TextToSpeech.ERROR
        if (r != TextToSpeech.SUCCESS && speaking == text) speaking = null
    }

    fun shutdown() {
        ready = false
        speaking = null
        tts?.shutdown()
        tts = null
    }
}
