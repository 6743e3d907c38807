/*
 * Robolectric tests for ChatActivity in mail mode and for the outgoing call it starts. Each test
 * uses its own `server`; the calling account and the callee are two Mail clients on it. The call's
 * peer connection is read from CallActivity by reflection and inspected through
 * ShadowPeerConnection. This checks the offer, ICE servers, answer and candidates, then the end of
 * the call and a declined call.
 */
package org.dalvavik.app

import android.content.Intent
import org.robolectric.RuntimeEnvironment
import org.dalvavik.stubs.FamilyServer
import org.dalvavik.stubs.ShadowPeerConnection
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.webrtc.PeerConnection

@RunWith(RobolectricTestRunner::class)
class ChatActivityTest {
    /**
     * Builds and sets up the activity for the given mode with the peer's email, returning the
     * activity.
     */
    private fun open(mode: String) = Robolectric.buildActivity(ChatActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), ChatActivity::class.java)
            .putExtra("mode", mode).putExtra("email", "b@x.ru")).setup().get()

    @Test fun opensForLoggedInUserAndFinishesOtherwise() {
        val server = FamilyServer().start()
        val s = Host.settings(server.url)
        // Before any account exists, the screen finishes at once.
        assertTrue(open("mail").isFinishing)
        Host.account(server, Mail(s), "a@x.ru")
        val a = open("mail")
        assertFalse(a.isFinishing)
        assertTrue(Host.texts(a.window.decorView).containsAll(listOf("b@x.ru", "📞 Позвонить")))
        server.stop()
    }

    @Test fun callFromHeaderIsAnsweredEndedThenDeclined() {
        val server = FamilyServer().start()
        Host.account(server, Mail(Host.settings(server.url)), "a@x.ru")
        val callee = Mail(Host.otherSettings(server.url)).also { Host.account(server, it, "b@x.ru") }
        // Clicks the call button, checks the started intent, brings up CallActivity from it and
        // waits until the callee sees a ringing call.
        fun dial(): Pair<ActivityController<CallActivity>, Mail.CallInfo> {
            val chat = open("mail")
            Host.button(chat.window.decorView, "📞 Позвонить").performClick()
            val intent = shadowOf(chat).nextStartedActivity
            assertEquals(listOf(CallActivity::class.java.name, "out", "b@x.ru"),
                listOf(intent.component!!.className, intent.getStringExtra("mode"), intent.getStringExtra("email")))
            val screen = Robolectric.buildActivity(CallActivity::class.java, intent).setup()
            var ringing: Mail.CallInfo? = null
            Host.until("the callee's ringing call") { ringing = callee.callState()?.takeIf { it.status == "ringing" }; ringing != null }
            return screen to ringing!!
        }

        val (screen, ringing) = dial()
        assertEquals("a@x.ru", ringing.peer)
        // The offer must be SDP with a single media line, the audio one.
        assertTrue(ringing.offer.startsWith("v=0") && ringing.offer.lines().count { it.startsWith("m=") } == 1 && "m=audio" in ringing.offer)
        // pc is private, so it is read by reflection.
        val pc = Shadow.extract<ShadowPeerConnection>(ReflectionHelpers.getField<PeerConnection>(screen.get(), "pc"))
        assertEquals(listOf("stun:127.0.0.1:3478"), pc.iceServers.flatMap { it.urls })
        val answer = "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\n"
        callee.callAnswer(ringing.id, answer)
        callee.callCandidate(ringing.id, JSONObject().put("candidate", "candidate:2 1 udp 1 127.0.0.1 7 typ host").put("sdpMid", "0").put("sdpMLineIndex", 0))
        Host.until("the call to be under way") { "Разговор идёт" in Host.texts(screen.get().window.decorView) && pc.remoteCandidates.isNotEmpty() }
        // Leaves time for at least two more polls, so the check below shows the same candidate was
        // not added twice.
        Thread.sleep(2500)
        assertEquals(answer, pc.remoteDescription!!.description)
        assertEquals(listOf("candidate:2 1 udp 1 127.0.0.1 7 typ host"), pc.remoteCandidates.map { it.sdp })
        // The callee received at least one candidate that this side's connection gathered.
        assertTrue(callee.callState()!!.remoteCands.any { it.getString("candidate").endsWith("127.0.0.1 9 typ host") })

        Host.button(screen.get().window.decorView, "Завершить").performClick()
        // The end button only finishes the activity; destroying it below is what calls callEnd.
        assertTrue(screen.get().isFinishing)
        screen.pause().stop().destroy()
        Host.until("the callee to see the call ended") { callee.callState()?.status == "ended" }
        // onDestroy closed the peer connection.
        assertTrue(pc.closed)

        val (second, call) = dial()
        callee.callDecline(call.id)
        // The declined status reaches the caller's status line through polling.
        Host.until("the declined call") { "Собеседник отклонил звонок." in Host.texts(second.get().window.decorView) }
        server.stop()
    }
}
