package org.dalvavik.app

import android.content.Intent
import org.robolectric.RuntimeEnvironment
import android.widget.Button
import org.dalvavik.stubs.FamilyServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatActivityTest {
    private fun open(mode: String) = Robolectric.buildActivity(ChatActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), ChatActivity::class.java)
            .putExtra("mode", mode).putExtra("email", "b@x.ru")).setup().get()

    @Test fun opensForLoggedInUserAndFinishesOtherwise() {
        val server = FamilyServer().start()
        val s = Host.settings(server.url)
        assertTrue(open("mail").isFinishing)
        Host.account(server, Mail(s), "a@x.ru")
        val a = open("mail")
        assertFalse(a.isFinishing)
        assertTrue(Host.texts(a.window.decorView).containsAll(listOf("b@x.ru", "📞 Позвонить")))

        // The header's button starts the outgoing call: it gets the ICE servers from the stand-in, then WebRTC's
        // native library, which cannot load on the JVM, stops it, and the call screen says so.
        Host.find(a.window.decorView, Button::class.java).first { it.text == "📞 Позвонить" }.performClick()
        val call = shadowOf(a).nextStartedActivity
        assertEquals(listOf(CallActivity::class.java.name, "out", "b@x.ru"),
            listOf(call.component!!.className, call.getStringExtra("mode"), call.getStringExtra("email")))
        val screen = Robolectric.buildActivity(CallActivity::class.java, call).setup().get()
        Host.until("the call's status") { Host.texts(screen.window.decorView).any { it.startsWith("Звонок не удался: no jingle_peerconnection_so") } }
        assertFalse(screen.isFinishing)
        server.stop()
    }
}
