/*
 * Drives family membership and remote commands against a FamilyServer on loopback. The phone side
 * uses two pieces: Family, over a Settings shared with the assertions, and an AssistantService
 * whose assistant turns phrases into commands. Other machines are Host.Device threads that
 * register over HTTP, long-poll for commands and report "name: action", so a reply shows which
 * device and action were picked. A Host.Device registers in its constructor, so it must be built
 * only after the family exists.
 */
package org.dalvavik.app

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import org.dalvavik.stubs.FamilyServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class FamilyTest {
    /**
     * A 300 ms poll hold bounds how long each Device thread waits before it rechecks running, so
     * loops stopped in tearDown end soon after.
     */
    private val server = FamilyServer(pollHoldMs = 300).start()
    private val app = RuntimeEnvironment.getApplication()
    private val settings = Host.settings(server.url)
    private val family = Family(app, settings)
    private val devices = ArrayList<Host.Device>()
    private var service: ServiceController<AssistantService>? = null

    @After fun tearDown() {
        devices.forEach { it.running = false }
        service?.destroy()
        // uiListener is static; left set, the next test's service would report into this test's
        // Screen.
        AssistantService.uiListener = null
        server.stop()
    }

    /** This phone creates the family; the host then creates the service, whose poll loop serves the phone. */
    private fun phone(): Pair<Assistant, Host.Screen> {
        // Creating makes this Settings the family admin, and the first test shows it also
        // registers this phone as device «Телефон».
        family.enterFamily("create", server.url, "Ивановы", "pw")
        val screen = Host.Screen()
        AssistantService.uiListener = screen
        service = Robolectric.buildService(AssistantService::class.java).create()
        return service!!.get().assistant to screen
    }

    /**
     * The family is passed already lowercased, as the server keys it.
     */
    private fun device(name: String) = Host.Device(server.url, "ивановы", "pw", name).also { devices.add(it) }

    @Test fun enterFamilyCreatesJoinsAndRefuses() {
        assertEquals("Укажите адрес сервера, начинается с https://", family.enterFamily("create", "127.0.0.1", "Ивановы", "pw"))
        // The slash and spaces are there on purpose: the asserts below expect the slash dropped
        // and the name trimmed and lowercased.
        val ok = family.enterFamily("create", server.url + "/", " Ивановы ", "pw")
        assertTrue(ok, ok.startsWith("Вы в семье «ивановы». Устройство «Телефон» на связи"))
        assertEquals(listOf(server.url, "ивановы"), listOf(settings.server, settings.family))
        assertTrue(settings.familyToken.isNotEmpty() && settings.deviceToken.isNotEmpty())
        assertEquals("Семья «ивановы» уже есть.", family.enterFamily("create", server.url, "Ивановы", "pw"))
        assertEquals("Неверный пароль семьи.", family.enterFamily("join", server.url, "ивановы", "нет"))
        assertTrue(family.enterFamily("join", server.url, "ивановы", "pw").startsWith("Вы в семье «ивановы»"))
        assertEquals("Нет связи с сервером семьи. Проверьте адрес и интернет.", family.enterFamily("join", "http://127.0.0.1:9", "a", "b"))
    }

    @Test fun commandsToFamilyDevicesByPhrase() {
        val (assistant, screen) = phone()
        val pc = device("Компьютер").start()
        val tv = device("Телевизор").start()
        // Registered but never started, so lastSeen is still 0 and the server's 15-second online
        // check refuses the command with 409.
        val speaker = device("Колонка")
        assertEquals("«Колонка» не в сети.", screen.ask(assistant, "скажи колонке привет"))
        speaker.start()
        // Needs both the speaker listed and nothing listed offline, which holds only while the
        // phone's own poll loop also runs.
        Host.until("the speaker online") { family.statusText().contains("Колонка") && !family.statusText().contains("Не в сети") }
        // The text is what the Device reports, "name: action", so it checks both the device and
        // the action taken from the phrase.
        assertEquals("Колонка: say", screen.ask(assistant, "скажи колонке привет"))
        assertEquals("привет", speaker.got.single().getJSONObject("args").getString("text"))

        assertEquals("Выключить компьютер? Скажите да или нет.", screen.ask(assistant, "выключи компьютер"))
        assertEquals("Отменено.", screen.ask(assistant, "не надо"))
        assertTrue(pc.got.isEmpty())
        screen.ask(assistant, "выключи компьютер")
        assertEquals("Компьютер: shutdown_pc", screen.ask(assistant, "да"))

        assertEquals("Телевизор: open_url", screen.ask(assistant, "открой ютуб на телевизоре"))
        assertEquals("https://www.youtube.com", tv.got.single().getJSONObject("args").getString("url"))
        assertEquals("Устройства «Кофеварка» нет в семье.", family.command("Кофеварка", "mute"))
    }

    @Test fun whoIsOnlineDevicesAdminAndPairing() {
        family.enterFamily("create", server.url, "Ивановы", "pw")
        device("Компьютер").start()
        // The phone shows offline here because no service polls for it, while the computer's
        // thread does.
        Host.until("the computer online") { family.statusText() == "В сети: Компьютер. Не в сети: Телефон." }
        val list = family.devices()!!
        assertEquals(listOf("Телефон" to "phone", "Компьютер" to "pc"), list.map { it.getString("name") to it.getString("kind") })
        assertTrue(settings.isAdmin)
        assertEquals(2, family.adminOverview()!!.getJSONArray("devices").length())
        // After removal the computer's next poll gets 401; Host.http returns a body without
        // "commands", getJSONArray throws and that loop breaks.
        assertTrue(family.adminAction(list[1].getInt("id"), "remove"))
        assertEquals("Не в сети: Телефон.", family.statusText())
        // Six digits and five minutes match the server's sixDigits() and its 5 × 60 000 ms expiry.
        assertTrue(Regex("\\d{6}\\. Назовите его колонке «Кухня»\\. Код действует 5 минут\\.").matches(family.pairCode("Кухня")))

        // Joining replaces the admin token with a member token; devices() runs first so isAdmin
        // follows the new token, and the admin calls then get the server's 403.
        family.enterFamily("join", server.url, "ивановы", "pw")
        family.devices()
        assertFalse(settings.isAdmin)
        assertEquals(null, family.adminOverview())
        assertFalse(family.adminAction(list[0].getInt("id"), "remove"))
    }

    @Test fun thisDeviceExecutesWhatItIsSent() {
        val (_, screen) = phone()
        val am = service!!.get().getSystemService(Context.AUDIO_SERVICE) as AudioManager
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0)
        // Another member of the family sends, as another machine would.
        val member = Host.http("POST", "${server.url}/api/family/join", null, JSONObject().put("family", "ивановы").put("password", "pw"))
            .second.getString("token")
        // The server queues this for the phone, waits up to commandWaitMs for its result and
        // answers with that result's text.
        fun send(action: String, args: JSONObject) = Host.http("POST", "${server.url}/api/command", member,
            JSONObject().put("device", "Телефон").put("action", action).put("args", args)).second.getString("text")
        assertEquals("Готово.", send("volume_up", JSONObject()))
        assertEquals(4, am.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertEquals("Готово.", send("open_url", JSONObject().put("url", "https://vk.com")))
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://vk.com", opened.action to opened.dataString)
        assertEquals("Разрешены только http и https ссылки.", send("open_url", JSONObject().put("url", "file:///etc")))
        assertEquals("Это на этом устройстве не поддерживается.", send("shutdown_pc", JSONObject()))
        Host.until("the report in the chat") { screen.lines.contains("Система: volume_up: Готово.") }
    }
}
