/*
 * Stand-in for the phone's microphone under Robolectric (ShadowAudioRecord's source): 16 kHz mono PCM that the
 * host queues, then silence at real-time pace. say() plays one spoken phrase: a loud tone between silences,
 * which SttEngine cuts as a phrase by its loudness.
 */
package org.dalvavik.stubs

import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.math.sin
import org.robolectric.shadows.ShadowAudioRecord

class Microphone : ShadowAudioRecord.AudioRecordSource {
    private val frames = ConcurrentLinkedQueue<ShortArray>()
    val empty get() = frames.isEmpty()

    /** 0.3 s of silence, 0.6 s of a loud tone, 1 s of silence, in 50 ms frames. */
    fun say() {
        repeat(6) { frames.add(ShortArray(800)) }
        repeat(12) { f -> frames.add(ShortArray(800) { i -> (8000 * sin((f * 800 + i) * 0.17)).toInt().toShort() }) }
        repeat(20) { frames.add(ShortArray(800)) }
    }

    override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
        val f = frames.poll() ?: ShortArray(size).also { Thread.sleep(size / 16L) }
        val n = minOf(size, f.size)
        System.arraycopy(f, 0, data, offset, n)
        return n
    }
}
