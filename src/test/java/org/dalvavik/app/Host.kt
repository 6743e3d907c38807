package org.dalvavik.app

import android.content.ContextWrapper
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.dalvavik.stubs.FamilyServer
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Test helpers: the app's Settings on a loopback server, and waiting with the main looper running. */
object Host {
    fun settings(server: String = "http://127.0.0.1:9"): Settings =
        Settings(RuntimeEnvironment.getApplication()).also { it.server = server }

    /** Settings of a second user of the same server, as another phone would keep them. */
    fun otherSettings(server: String): Settings = Settings(object : ContextWrapper(RuntimeEnvironment.getApplication()) {
        override fun getSharedPreferences(name: String, mode: Int) = super.getSharedPreferences("other_$name", mode)
        override fun getApplicationContext() = this
    }).also { it.server = server }

    /** A verified mail account, signed in on [mail], with the code the stand-in's outbox holds. */
    fun account(server: FamilyServer, mail: Mail, email: String) {
        mail.register(email, "secret")
        mail.verify(email, server.outbox.last { it.first == email }.second)
    }

    /** Runs the main looper (its clock too, for delayed posts) until [ok] holds. */
    fun until(what: String, seconds: Int = 15, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (ok()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }

    fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    fun <T : View> find(v: View, type: Class<T>): List<T> = when {
        type.isInstance(v) -> listOf(type.cast(v)!!)
        v is ViewGroup -> (0 until v.childCount).flatMap { find(v.getChildAt(it), type) }
        else -> emptyList()
    }

    fun button(v: View, text: String): Button = find(v, Button::class.java).first { it.text == text }

    fun http(method: String, url: String, token: String?, body: JSONObject? = null): Pair<Int, JSONObject> {
        val c = URL(url).openConnection() as HttpURLConnection
        c.requestMethod = method
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) { c.doOutput = true; c.outputStream.use { it.write(body.toString().toByteArray()) } }
        val s = (if (c.responseCode < 300) c.inputStream else c.errorStream).bufferedReader().use { it.readText() }
        return c.responseCode to JSONObject(s)
    }

    /** What the assistant shows, as MainActivity would: "who: text" lines, orb states, statuses. */
    class Screen : Assistant.Ui {
        val lines = CopyOnWriteArrayList<String>()
        val orbs = CopyOnWriteArrayList<String>()
        val statuses = CopyOnWriteArrayList<String>()
        override fun chat(who: String, text: String) { lines.add("$who: $text") }
        override fun orb(state: String) { orbs.add(state) }
        override fun status(text: String) { statuses.add(text) }

        fun replies() = lines.filter { it.startsWith("Лилэй: ") }.map { it.removePrefix("Лилэй: ") }

        /** Sends [text] as a phrase the assistant heard and returns its reply. */
        fun ask(assistant: Assistant, text: String): String {
            val n = replies().size
            assistant.send(text)
            until("a reply to «$text»", 30) { replies().size > n }
            return replies()[n]
        }
    }

    /** Another machine of the family: registers over HTTP, polls for commands and reports "name: action". */
    class Device(val server: String, family: String, password: String, val name: String) {
        val got = CopyOnWriteArrayList<JSONObject>()
        private val token = http("POST", "$server/api/device/register", null, JSONObject()
            .put("family", family).put("password", password).put("name", name).put("kind", "pc")).second.getString("token")
        @Volatile var running = false

        fun start() = apply {
            running = true
            thread(isDaemon = true) {
                while (running) {
                    val cmds = try { http("GET", "$server/api/device/poll", token).second.getJSONArray("commands") } catch (e: Exception) { break }
                    for (i in 0 until cmds.length()) {
                        val c = cmds.getJSONObject(i); got.add(c)
                        http("POST", "$server/api/device/result", token, JSONObject().put("id", c.getLong("id"))
                            .put("ok", true).put("text", "$name: ${c.getString("action")}"))
                    }
                }
            }
        }
    }
}
