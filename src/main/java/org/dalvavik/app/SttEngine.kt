/*
 * Turns microphone sound into text phrases. A daemon thread reads 50 ms frames of 16 kHz mono PCM
 * and takes each frame's RMS to class it as loud or quiet. Audio collects from the first loud
 * frame until enough quiet follows or a size cap is reached. The phrase is then wrapped as WAV,
 * posted as multipart form data and the returned text is handed to onPhrase. isSpeaking is checked
 * on every frame. providerInfo is read for each upload, so a changed provider applies from the
 * next phrase. Every failure becomes a user-facing text from C passed to onStatus.
 */
package org.dalvavik.app

import android.Manifest
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.speech.SpeechRecognizer
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.concurrent.thread
import kotlin.math.sqrt
import org.json.JSONObject

/**
 * Распознавание речи: пишет 16 кГц моно PCM с микрофона, режет фразы по громкости и отправляет
 * каждую WAV-файлом в облачный speech-to-text провайдера (/audio/transcriptions, как у OpenAI).
 * Runs for as long as the service that started it is the running one.
 */
class SttEngine(
    private val onPhrase: (String) -> Unit,
    private val isSpeaking: () -> Boolean,
    private val onStatus: (String) -> Unit,
    private val providerInfo: () -> C.Provider,
) {
    fun start() {
        // Read on the calling thread, so the loop compares against the service running at the
        // moment start was called.
        val owner = AssistantService.instance
        thread(isDaemon = true, name = "stt") {
            // AudioRecord can throw SecurityException without the microphone permission; it is
            // reported like the failed check in listen.
            try { listen(owner) } catch (e: SecurityException) { onStatus(C.VOICE_ERRORS[SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS]!!) }
        }
    }

    private fun listen(owner: AssistantService?) {
        // With a null owner the permission check is skipped.
        if (owner != null && owner.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            onStatus(C.VOICE_ERRORS[SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS]!!); return
        }
        // Buffer of at least RATE bytes, 0.5 s of 16-bit mono, or more if the device minimum is
        // larger.
        val min = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val rec = AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, RATE, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT, maxOf(min, RATE))
        // Recording is not started when the recorder failed to initialise; the status says so and
        // the thread ends.
        if (rec.state != AudioRecord.STATE_INITIALIZED) { rec.release(); onStatus(C.VOICE_ERRORS[SpeechRecognizer.ERROR_AUDIO]!!); return }
        rec.startRecording()
        if (rec.recordingState != AudioRecord.RECORDSTATE_RECORDING) { rec.release(); onStatus(C.VOICE_ERRORS[SpeechRecognizer.ERROR_AUDIO]!!); return }
        val frame = ShortArray(FRAME)
        val phrase = ByteArrayOutputStream()
        var loud = 0; var quiet = 0
        try {
            while (AssistantService.instance === owner) {
                val n = rec.read(frame, 0, FRAME)
                // A read of zero or an error code carries no audio, so it is skipped.
                if (n <= 0) continue
                // Our own reply is never recorded: what was gathered so far is dropped too.
                if (isSpeaking()) { phrase.reset(); loud = 0; quiet = 0; continue }
                var sum = 0.0
                // Summed as Double because squares of 16-bit samples over 800 frames overflow Int.
                for (i in 0 until n) sum += frame[i].toDouble() * frame[i]
                // For example, 800 samples all at ±1000 give an RMS of 1000, above 700, so the
                // frame is loud.
                val isLoud = sqrt(sum / n) > LOUDNESS
                // A loud frame resets the quiet count; quiet frames count only after the phrase
                // has begun.
                if (isLoud) { loud++; quiet = 0 } else if (loud > 0) quiet++
                if (loud == 0) continue
                // WAV data is little-endian, 2 bytes a sample: 800 samples become 1600 bytes.
                val bytes = ByteBuffer.allocate(n * 2).order(ByteOrder.LITTLE_ENDIAN)
                for (i in 0 until n) bytes.putShort(frame[i])
                phrase.write(bytes.array())
                // 14 quiet frames make 0.7 s; the cap is 480000 bytes, 300 full frames.
                if (quiet >= END_QUIET || phrase.size() >= MAX_BYTES) {
                    // A short click is not a phrase.
                    if (loud >= MIN_LOUD) transcribe(phrase.toByteArray())?.let { onPhrase(it) }
                    phrase.reset(); loud = 0; quiet = 0
                }
            }
        } finally {
            rec.stop(); rec.release()
        }
    }

    /** Sends one phrase; the text, or null after telling onStatus what went wrong. */
    private fun transcribe(pcm: ByteArray): String? {
        val prov = providerInfo()
        // nanoTime makes the boundary different for each request.
        val boundary = "----lilei" + System.nanoTime()
        val body = ByteArrayOutputStream()
        fun field(name: String, value: String) = body.write(("--$boundary\r\nContent-Disposition: form-data; " +
            "name=\"$name\"\r\n\r\n$value\r\n").toByteArray())
        field("model", prov.sttModel)
        field("language", "ru")
        body.write(("--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"phrase.wav\"\r\n" +
            "Content-Type: audio/wav\r\n\r\n").toByteArray())
        body.write(wav(pcm))
        // The closing boundary ends with "--", as multipart form data requires.
        body.write("\r\n--$boundary--\r\n".toByteArray())
        return try {
            // prov.url is a base; "/audio/transcriptions" is appended.
            val c = URL(prov.url + "/audio/transcriptions").openConnection() as HttpURLConnection
            c.requestMethod = "POST"; c.doOutput = true
            c.connectTimeout = 15_000; c.readTimeout = 30_000
            c.setRequestProperty("Authorization", "Bearer " + prov.key())
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            c.outputStream.use { it.write(body.toByteArray()) }
            val code = c.responseCode
            // A status code that C.ERRORS knows gets its own text; any other non-200 code is
            // reported as a server error.
            if (code != 200) { onStatus(C.ERRORS[code] ?: C.VOICE_ERRORS[SpeechRecognizer.ERROR_SERVER]!!); return null }
            val text = JSONObject(c.inputStream.bufferedReader().use { it.readText() }).optString("text").trim()
            // Blank text becomes null, so onPhrase is not called.
            text.ifEmpty { null }
        } catch (e: IOException) {
            // Connection failures and timeouts are IOExceptions and are reported as network
            // errors.
            onStatus(C.VOICE_ERRORS[SpeechRecognizer.ERROR_NETWORK]!!); null
        } catch (e: Exception) {
            // Any other failure, such as a body that is not JSON, counts as a server error.
            onStatus(C.VOICE_ERRORS[SpeechRecognizer.ERROR_SERVER]!!); null
        }
    }

    /** 16-bit mono PCM in a 44-byte RIFF header. */
    private fun wav(pcm: ByteArray): ByteArray = ByteBuffer.allocate(44 + pcm.size).order(ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".toByteArray()).putInt(36 + pcm.size).put("WAVE".toByteArray())
        .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(RATE).putInt(RATE * 2)
        .putShort(2).putShort(16).put("data".toByteArray()).putInt(pcm.size).put(pcm).array()

    companion object {
        // Also written into the WAV header as the sample rate, with RATE * 2 as bytes per second.
        private const val RATE = 16000
        /** 50 ms of audio. */
        private const val FRAME = RATE / 20
        // RMS threshold in raw 16-bit sample units.
        private const val LOUDNESS = 700.0
        /** A phrase ends after 0.7 s of quiet and needs 0.2 s of sound. */
        private const val END_QUIET = 14
        private const val MIN_LOUD = 4
        /** At most 15 s a phrase. */
        private const val MAX_BYTES = RATE * 2 * 15
    }
}
