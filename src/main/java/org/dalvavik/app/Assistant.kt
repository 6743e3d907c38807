/*
 * Routes recognized speech to the devices in Family, to local actions or to Brain, and reports
 * progress through the Ui callbacks. handlePhrase filters phrases by wake word or by an open
 * listening window, and send echoes the text, then starts a daemon thread that runs handleCommand
 * followed by speakReply. awaitingUntil is shared by the calling thread and the worker threads:
 * each command, each bare wake word and each spoken reply pushes it forward. pending carries one
 * shutdown confirmation from one command to the next.
 */
package org.dalvavik.app

import java.text.SimpleDateFormat
import java.util.Date
import kotlin.concurrent.thread
import org.json.JSONObject

/** Wake-word handling and command execution: phrases are routed to the
 *  family devices, local actions or the brain, and replies are spoken. */
class Assistant(
    private val settings: Settings,
    private val brain: Brain,
    private val family: Family,
    private val voice: Voice,
    private val ui: Ui
) {
    interface Ui {
        fun chat(who: String, text: String)
        fun orb(state: String)
        fun status(text: String)
    }

    companion object {
        // phrase fragments → canonical action names
        val TABLE = listOf(
            listOf("выключи звук", "без звука", "заглуши") to "mute",
            listOf("громче", "прибавь") to "volume_up",
            listOf("тише", "убавь") to "volume_down",
            listOf("следующ") to "media_next",
            listOf("предыдущ") to "media_prev",
            listOf("пауз", "выключи музыку", "останови музыку", "включи музыку", "стоп") to "media_playpause",
            listOf("заблокируй", "блокируй") to "lock"
        )
    }

    /**
     * Epoch milliseconds until which phrases are accepted without the wake word; 0 means no window
     * is open.
     */
    @Volatile var awaitingUntil = 0L

    fun handlePhrase(raw: String) {
        // Phrases heard while the voice is muted are dropped before any parsing.
        if (voice.muted()) return                      // never hear own TTS
        val t = C.norm(raw)
        if (t.isEmpty()) return
        val (hit, cmd) = C.splitWake(t, settings.wakeWord)

        // Inside the window, a phrase that contains the wake word sends only the part after it,
        // and any other phrase is sent whole; an empty result sends nothing.
        if (System.currentTimeMillis() < awaitingUntil) {
            (if (hit) cmd else t).takeIf { it.isNotEmpty() }?.let { send(it) }
            return
        }
        if (!hit) return
        if (cmd.isNotEmpty()) send(cmd)
        else {
            // A bare wake word sends nothing and opens a 12 s window for the command instead.
            awaitingUntil = System.currentTimeMillis() + 12000
            ui.chat("Лилэй", "Слушаю, ${settings.title}.")
            ui.orb("listening")
            ui.status("Слушаю команду…")
        }
    }

    /**
     * Target device, action and arguments of a shutdown waiting for a yes; the next handled
     * command consumes it whatever the answer.
     */
    private var pending: Triple<String, String, JSONObject>? = null   // one-phrase yes/no

    fun send(text: String) {
        val t = text.trim(); if (t.isEmpty()) return
        ui.chat("Ты", t)
        ui.orb("thinking"); ui.status("Думаю…")
        thread(isDaemon = true) {
            // An exception becomes the reply text, so the chat line and speech still happen.
            val reply = try { handleCommand(C.norm(t)) } catch (e: Exception) { "Что-то пошло не так: ${e.message}" }
            ui.chat("Лилэй", reply)
            speakReply(reply)
        }
    }

    /** blocking; runs on the worker thread started by send */
    private fun handleCommand(c: String): String {
        // Each command opens a 7 s window so a follow-up, such as the shutdown answer, needs no
        // wake word.
        awaitingUntil = System.currentTimeMillis() + 7000

        // pending shutdown confirmation
        pending?.let { p ->
            pending = null
            // Only a phrase starting with "да" or containing " да" runs the stored command; any
            // other phrase cancels it.
            return if (c.startsWith("да") || c.contains(" да")) family.command(p.first, p.second, p.third)
            else "Отменено."
        }

        // The target comes from the phrase; null sends the request to the local device.
        val home: String? = when {
            c.contains("на компьютер") -> "Компьютер"
            c.contains("на телевизор") || c.contains("на тв") -> "Телевизор"
            else -> null                        // → local
        }

        // explicit speaker line  ("скажи колонке …")
        if (c.contains("скажи колонке")) {
            val txt = c.substringAfter("скажи колонке").trim(' ', ',', '.', '!', '?')
            if (txt.isNotEmpty())
                return family.command("Колонка", "say", JSONObject().put("text", txt))
        }

        // status / presence
        if (listOf("статус", "в сети", "кто онлайн", "онлайн").any { c.contains(it) })
            return family.statusText()

        if (c.contains("выключи компьютер") || c.contains("выруби компьютер")) {
            // The shutdown is not run here but stored and turned into a question for the next
            // phrase.
            pending = Triple("Компьютер", "shutdown_pc", JSONObject())
            return "Выключить компьютер? Скажите да или нет."
        }
        if (c.contains("отмена выключения"))
            return family.command("Компьютер", "cancel_shutdown")

        if (listOf("выключи телевизор", "выключи тв", "выключи телефон", "перезагрузи")
                .any { c.contains(it) })
            return "Выключать и перезагружать телевизор или телефон я не могу. " +
                   "Могу убавить звук или поставить музыку на паузу."

        // open site / app
        if (home != null && c.contains("открой")) {
            // For the computer, any non-empty name goes to open_app, so the site lookup below only
            // runs for the TV or an empty name.
            val name = c.replace("открой", "").replace("на компьютере", "")
                         .replace("на телевизоре", "").trim()
            if (home == "Компьютер" && name.isNotEmpty())
                return family.command("Компьютер", "open_app", JSONObject().put("name", name))
            for ((k, url) in C.SITES) if (name.contains(k))
                return family.command(home, "open_url", JSONObject().put("url", url))
        }

        // canonical actions
        val act = TABLE.firstOrNull { (keys, _) -> keys.any { c.contains(it) } }?.second
        if (home != null && act != null) return family.command(home, act)

        // local device + browser
        if (act != null) return family.localAction(act, JSONObject())
        if (c.contains("открой")) {
            for ((k, url) in C.SITES) if (c.contains(k))
                return family.localAction("open_url", JSONObject().put("url", url))
            if (c.contains("браузер"))
                return family.localAction("open_url", JSONObject().put("url", "https://www.google.com"))
            // An "открой" phrase with no known site never reaches the brain.
            return "Такой сайт я не знаю."
        }
        if (c.contains("который час") || c.contains("сколько времени"))
            return "Сейчас " + SimpleDateFormat("HH:mm").format(Date())

        return brain.ask(c)
    }

    private fun speakReply(reply: String) {
        // mute the microphone for our own reply before speaking it
        if (settings.speak && voice.ready) {
            voice.mute(reply)
            ui.orb("speaking")
            voice.speak(reply)
            // time to speak + margin; the handler window adds 7 s after it
            val waitMs = minOf(20000L, reply.length * 70L + 1000L)
            awaitingUntil = System.currentTimeMillis() + waitMs + 7000
            // Blocks the worker thread so the orb state below is set only after speaking.
            Thread.sleep(waitMs)
        }
        // The orb shows listening only if a window, such as the one set above, is still open.
        ui.orb(if (System.currentTimeMillis() < awaitingUntil) "listening" else "idle")
        ui.status("")
    }

    /** "listen for the next phrase" without the wake word */
    fun listenNext() {
        // Same 12 s window as a bare wake word, opened without hearing one.
        awaitingUntil = System.currentTimeMillis() + 12000
        ui.orb("listening")
        ui.status("Слушаю команду…")
    }
}
