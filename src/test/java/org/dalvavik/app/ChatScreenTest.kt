/*
 * Robolectric tests for ChatActivity's two modes, each with its own `server` and two Mail clients,
 * `me` and `peer`. The mail test covers incoming and outgoing messages, tick marks, a photo picked
 * through a content URI, and then the same conversation seen from the other account. The
 * random-chat test covers searching while joins are held, a match, lines both ways, the end of the
 * chat and a search that fails with the server down. NATIVE graphics mode gives real bitmaps and
 * text measurement for the photo and line-width checks.
 */
package org.dalvavik.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.Duration
import org.dalvavik.stubs.FamilyServer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatScreenTest {
    private val server = FamilyServer().start()
    private val settings = Host.settings(server.url)
    private val me = Mail(settings)
    private val peer = Mail(Host.otherSettings(server.url))

    @After fun tearDown() = server.stop()

    /**
     * Returns the controller, so a test can pause, stop and destroy the screen.
     */
    private fun open(mode: String, email: String = "") = Robolectric.buildActivity(ChatActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), ChatActivity::class.java).putExtra("mode", mode).putExtra("email", email)).setup()

    /**
     * Expects exactly one EditText on the screen, then presses "→" to send.
     */
    private fun type(a: Activity, text: String) {
        Host.find(a.window.decorView, EditText::class.java).single().setText(text)
        button(a, "→").performClick()
    }

    private fun button(a: Activity, text: String) = Host.button(a.window.decorView, text)
    private fun texts(a: Activity) = Host.texts(a.window.decorView)
    /**
     * Only ImageViews that have a drawable count as shown photos.
     */
    private fun photos(a: Activity) = Host.find(a.window.decorView, ImageView::class.java).filter { it.drawable != null }

    @Test fun mailConversationWithReadReceiptsAndPhoto() {
        Host.account(server, peer, "b@x.ru")
        Host.account(server, me, "a@x.ru")
        val screen = open("mail", "b@x.ru")
        val a = screen.get()
        peer.sendEmail("a@x.ru", "привет от Бори")
        Host.until("the peer's bubble") { texts(a).contains("привет от Бори") }
        type(a, "здравствуй")
        // A sent message shows one tick before the peer reads it.
        Host.until("my bubble with ✓") { texts(a).containsAll(listOf("здравствуй", "✓")) }
        val mine = Host.find(a.window.decorView, TextView::class.java).single { it.text.toString() == "здравствуй" }
        // Checks the bubble is wide enough for its text on one line, not wrapped.
        Host.until("my text laid out on one line") { mine.lineCount == 1 && mine.width >= mine.paint.measureText("здравствуй") }

        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val uri = Uri.parse("content://photos/1")
        // Reading the URI through the content resolver returns these PNG bytes.
        shadowOf(a.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(png) }
        button(a, "📎").performClick()
        // Delivers the picker result to the request the "📎" button started, as if the URI had been
        // chosen.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        Host.until("my photo bubble") { photos(a).isNotEmpty() }
        peer.markRead("a@x.ru")
        // After markRead, both the text and the photo show "✓✓" and no single tick remains.
        Host.until("✓✓ on both") { texts(a).count { it == "✓✓" } == 2 && "✓" !in texts(a) }
        screen.pause().stop().destroy()

        // The other side, signed in on this phone, sees the photo.
        me.login("b@x.ru", "secret")
        val b = open("mail", "a@x.ru").get()
        Host.until("the photo on the other side") { photos(b).isNotEmpty() && texts(b).contains("здравствуй") }
        assertTrue(photos(b).single().drawable.intrinsicWidth == 64)
    }

    @Test fun randomChatSearchMatchTalkEnd() {
        Host.account(server, peer, "b@x.ru")
        Host.account(server, me, "a@x.ru")
        val a = open("random").get()
        // Poll ticks that come while the join is still on its way leave the search going.
        server.holdJoins = true
        button(a, "Найти собеседника").performClick()
        // 40 rounds of 100 ms on the main looper let several poll ticks pass while the join is
        // held.
        repeat(40) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(20) }
        server.holdJoins = false
        peer.chatJoin()
        Host.until("a match") { texts(a).any { it.startsWith("Собеседник найден") } }
        // The second value of chatStatus is used as the chat id.
        val chatId = peer.chatStatus().second
        peer.chatSend(chatId, "привет, незнакомец")
        Host.until("the stranger's line") { texts(a).contains("привет, незнакомец") }
        type(a, "и тебе привет")
        // At the other end, the line must arrive marked as not its own.
        Host.until("my line at the other end") { peer.chatMessages(chatId, 0).items.any { it.text == "и тебе привет" && !it.mine } }
        peer.chatLeave()
        Host.until("the end") { texts(a).contains("Разговор завершён.") }
        // After the chat ends, the input field is disabled.
        assertTrue(!Host.find(a.window.decorView, EditText::class.java).single().isEnabled)
        server.stop()
        // With the server stopped, a new search ends in a no-connection message.
        button(a, "Найти собеседника").performClick()
        Host.until("the failed search said") { texts(a).any { it.startsWith("Нет связи с сервером") } }
    }
}
