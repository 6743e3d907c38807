/*
 * Robolectric tests for the assistant running in a created AssistantService, with `web` answering
 * its AI and lookup requests and `server` holding family data. JUnit builds a fresh instance for
 * each test, so the servers, settings and service are new every time. `screen` is registered as
 * uiListener before the service is created, and `ask` sends a phrase through it and returns the
 * reply. tearDown stops the device, destroys the service, clears the listener and stops both
 * servers.
 */
package org.dalvavik.app

import android.content.Context
import android.media.AudioManager
import android.view.KeyEvent
import org.dalvavik.stubs.FamilyServer
import org.dalvavik.stubs.WebStandIns
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AssistantTest {
    private val web = WebStandIns().start()
    /**
     * Polls to this server are held for 300 ms.
     */
    private val server = FamilyServer(pollHoldMs = 300).start()
    private val app = RuntimeEnvironment.getApplication()
    private val settings = Host.settings(server.url)
    private val screen = Host.Screen().also { AssistantService.uiListener = it }
    private val service = Robolectric.buildService(AssistantService::class.java).create()
    /**
     * Only aiAnswersWithTools starts a device; tearDown stops it if present.
     */
    private var pc: Host.Device? = null

    @After fun tearDown() {
        pc?.running = false
        service.destroy()
        AssistantService.uiListener = null
        web.stop(); server.stop()
    }

    private fun ask(text: String) = screen.ask(service.get().assistant, text)
    /**
     * Data of the next started activity, or null when none was started since the last call.
     */
    private fun opened() = shadowOf(app).nextStartedActivity?.dataString
    /**
     * Tool list from the last chat request that reached `web`.
     */
    private fun offered() = web.lastChat!!.getJSONArray("tools").toString()

    @Test fun phoneActionsByPhrase() {
        val am = service.get().getSystemService(Context.AUDIO_SERVICE) as AudioManager
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0)
        assertEquals("Готово.", ask("громче"))
        // One "громче" raises the music volume by exactly one step, from 3 to 4.
        assertEquals(4, am.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertEquals("Готово.", ask("поставь на паузу"))
        assertEquals(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, shadowOf(am).dispatchedMediaKeyEvents.first().keyCode)
        assertEquals("Готово.", ask("открой ютуб"))
        assertEquals("https://www.youtube.com", opened())
        assertEquals("Готово.", ask("открой браузер"))
        assertEquals("https://www.google.com", opened())
        // A site outside the known list is refused without opening anything.
        assertEquals("Такой сайт я не знаю.", ask("открой фейсбук"))
        assertTrue(Regex("Сейчас \\d\\d:\\d\\d").matches(ask("который час")))
        // No chat request reached `web`, so every phrase above was handled without the AI.
        assertEquals(null, web.lastChat)
    }

    @Test fun aiAnswersWithTools() {
        assertEquals("Хорошо. Вы сказали: «расскажи анекдот».", ask("расскажи анекдот"))
        assertTrue(ask("кто такой Юрий Гагарин?").startsWith("Юрий Алексеевич Гагарин — советский лётчик-космонавт"))
        val msgs = web.lastChat!!.getJSONArray("messages")
        // The search tool call's "query" argument must be the lowercased name; it is read from the
        // second-to-last message sent.
        assertEquals("юрий гагарин", JSONObject(msgs.getJSONObject(msgs.length() - 2).getJSONArray("tool_calls").getJSONObject(0).getJSONObject("function").getString("arguments")).getString("query"))
        assertEquals("Готово.", ask("перейди по ссылке https://example.org/page"))
        assertEquals("https://example.org/page", opened())
        assertEquals("Разрешены только http и https ссылки.", ask("перейди по ссылке ftp://example.org/file"))
        assertNull(opened())

        assertEquals("Хорошо. Вы сказали: «запусти блокнот на компе».", ask("запусти блокнот на компе"))
        // Without a family, device_command is not offered and the phrase only gets the echo reply.
        assertFalse(offered().contains("device_command"))
        Family(app, settings).enterFamily("create", server.url, "ивановы", "pw")
        val pc = Host.Device(server.url, "ивановы", "pw", "Компьютер").start().also { pc = it }
        // The reply is cleaned for speech: "_" goes.
        assertEquals("Компьютер: openapp", ask("запусти блокнот на компе"))
        assertTrue(offered().contains("device_command"))
        // The device received exactly one command, with the thing to open as its "name" argument.
        assertEquals("блокнот", pc.got.single().getJSONObject("args").getString("name"))
    }

    @Test fun httpErrorRollsHistoryBackAndNoConnection() {
        // Two phrases at once: each question is followed by its own answer in the history.
        service.get().assistant.run { send("привет"); send("расскажи анекдот") }
        Host.until("both answers") { screen.replies().size == 2 }
        web.requestLimit = 2
        // With requestLimit at 2, the next chat request gets the text for HTTP 429.
        assertEquals(C.ERRORS[429], ask("как дела"))
        web.requestLimit = Int.MAX_VALUE
        ask("снова")
        val sent = web.lastChat!!.getJSONArray("messages")
        // Only the two earlier exchanges precede "снова", so the failed "как дела" left no entry
        // in the history.
        assertEquals(listOf("system", "user", "assistant", "user", "assistant", "user"), (0 until sent.length()).map { sent.getJSONObject(it).getString("role") })
        assertEquals("снова", sent.getJSONObject(5).getString("content"))
        web.stop()
        // With `web` stopped, the reply is the no-connection text.
        assertEquals("Нет связи с ИИ. Проверьте интернет.", ask("ну как"))
    }

    @Test fun webSearchWikipediaThenDuckDuckGo() {
        val brain = Brain(settings, object : Brain.Actions {
            // Actions that do nothing, since these searches use none of them.
            override fun familyCommand(device: String, action: String, args: JSONObject) = ""
            override fun openUrl(url: String) = ""
            override fun hasFamily() = false
        })
        assertTrue(brain.webSearch("озеро Байкал").startsWith("Байкал — озеро в Восточной Сибири"))
        assertTrue(brain.webSearch("эйфелева башня").startsWith("Эйфелева башня — металлическая башня в Париже"))
        assertEquals("Число пи примерно равно 3,14159.", brain.webSearch("число пи"))
        // A query with no result gets the fixed "Ничего не найдено." text.
        assertEquals("Ничего не найдено.", brain.webSearch("абырвалг"))
    }
}
