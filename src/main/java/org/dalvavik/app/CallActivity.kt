/*
 * Places an outgoing audio-only WebRTC call and drives it until it ends, using Mail for all
 * signalling. onCreate checks the intent and the login, then runs dial on a background thread.
 * dial fetches the ICE servers, builds the factory and peer connection, adds a microphone track
 * and creates an offer. Once the offer exists, signal runs on a second thread: it registers the
 * call, sends the candidates queued so far and polls callState about once a second. callId, pc and
 * active are shared by the UI thread, these two threads and the WebRTC callbacks. onDestroy stops
 * the polling, ends the call on the server and releases the connection and factory.
 */
package org.dalvavik.app

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import kotlin.concurrent.thread
import org.json.JSONObject
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.DataChannel
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * Исходящий аудиозвонок (mode "out") по WebRTC: offer уходит через Mail.callStart, ответ и
 * кандидаты собеседника приходят опросом Mail.callState, свои кандидаты — через Mail.callCandidate.
 */
class CallActivity : AppCompatActivity() {

    private lateinit var mail: Mail
    private lateinit var statusView: TextView
    /**
     * show posts here, because status text comes from background threads and WebRTC callbacks.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Kept only so onDestroy can dispose it after the connection is closed.
     */
    private var factory: PeerConnectionFactory? = null
    /**
     * Written on the dial thread and read by the poll thread and onDestroy, hence volatile; null
     * once onDestroy has run.
     */
    @Volatile private var pc: PeerConnection? = null
    /**
     * 0 means no server id yet, or the call is over; onIceCandidate queues candidates while it is
     * 0, and onDestroy skips callEnd for it.
     */
    @Volatile private var callId = 0L
    /**
     * Condition of the poll loop in signal; cleared by onDestroy or when the server reports the
     * call gone.
     */
    @Volatile private var active = true
    /** Own candidates found before the call has an id wait here. */
    private val ownCands = ArrayList<JSONObject>()
    /**
     * Text of every remote candidate already added, so one returned again by a later poll is added
     * only once; only the poll thread uses it.
     */
    private val remoteSeen = HashSet<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mail = Mail(Settings(this))
        val email = intent.getStringExtra("email") ?: ""
        // Built before the checks below, so statusView exists for every later show call.
        buildUi(email)
        // Only mode "out" is handled; a missing email arrives here as "" and also closes the
        // screen before any network work.
        if (intent.getStringExtra("mode") != "out" || email.isEmpty() || !mail.loggedIn) { finish(); return }
        show("Соединяю…")
        // Any Throwable from dial is shown; when the message is null, the exception's class name
        // is used instead.
        thread { try { dial(email) } catch (e: Throwable) { show("Звонок не удался: ${e.message ?: e.javaClass.simpleName}") } }
    }

    private fun dial(email: String) {
        val ice = mail.callIce()
        // Each entry's "urls" may be an array or a single string, with "url" as the fallback:
        // {"urls":"stun:h:3478"} gives no array, so the list is ["stun:h:3478"].
        val servers = (0 until ice.length()).map { i ->
            val o = ice.getJSONObject(i)
            val urls = o.optJSONArray("urls")?.let { a -> (0 until a.length()).map { a.getString(it) } }
                ?: listOf(o.optString("urls", o.optString("url")))
            // A missing username or credential becomes "" through optString.
            PeerConnection.IceServer.builder(urls).setUsername(o.optString("username"))
                .setPassword(o.optString("credential")).createIceServer()
        }
        // Must run before PeerConnectionFactory.builder creates the factory.
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(applicationContext)
            .createInitializationOptions())
        val f = PeerConnectionFactory.builder().createPeerConnectionFactory().also { factory = it }
        // A null connection throws, which ends dial and shows the failure through the catch in
        // onCreate.
        val conn = f.createPeerConnection(PeerConnection.RTCConfiguration(servers), observer)
            ?: throw IllegalStateException("нет соединения")
        // Set before the offer, so the poll thread can apply the answer and candidates to it.
        pc = conn
        conn.addTrack(f.createAudioTrack("audio0", f.createAudioSource(MediaConstraints())), listOf("call"))
        // Receive audio but not video, so the offer carries a single audio m= line.
        val audioOnly = MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"))
        }
        conn.createOffer(object : Sdp() {
            override fun onCreateSuccess(offer: SessionDescription) {
                // Setting the local description starts candidate gathering, so onIceCandidate can
                // fire before callStart returns.
                conn.setLocalDescription(Sdp(), offer)
                // signal gets its own thread because it blocks in the poll loop for the whole
                // call.
                thread { try { signal(email, offer.description) } catch (e: Exception) { show(e.message ?: "Нет связи.") } }
            }
        }, audioOnly)
    }

    /** Sends the offer, then polls for the answer and the other side's candidates until the call ends. */
    private fun signal(email: String, offer: String) {
        // Set before the flush below; from then on onIceCandidate sends its candidates directly.
        callId = mail.callStart(email, offer)
        show("Звоним…")
        // onIceCandidate checks callId under the same lock, so each candidate is either queued and
        // sent here or sent directly by that method, and none is lost.
        synchronized(ownCands) { ownCands.forEach { mail.callCandidate(callId, it) }; ownCands.clear() }
        // Keeps the answer from being applied again on later polls.
        var answered = false
        while (active) {
            val c = mail.callState()
            // No call, a different call's id, "ended" or "declined" all end the loop; only
            // "declined" gets its own message.
            if (c == null || c.id != callId || c.status == "ended" || c.status == "declined") {
                show(if (c?.status == "declined") "Собеседник отклонил звонок." else "Звонок завершён.")
                // Clearing callId stops onDestroy from calling callEnd for a call the server
                // already closed.
                active = false; callId = 0L
                break
            }
            // The answer stays empty until the callee answers.
            if (!answered && c.answer.isNotEmpty()) {
                answered = true
                pc?.setRemoteDescription(Sdp(), SessionDescription(SessionDescription.Type.ANSWER, c.answer))
                show("Разговор идёт")
            }
            for (o in c.remoteCands) if (remoteSeen.add(o.toString()))
                // Reads the same field names that onIceCandidate writes for the candidates this
                // side sends.
                pc?.addIceCandidate(IceCandidate(o.optString("sdpMid"), o.optInt("sdpMLineIndex"), o.optString("candidate")))
            Thread.sleep(1000)
        }
    }

    private val observer = object : PeerConnection.Observer {
        override fun onIceCandidate(c: IceCandidate) {
            val o = JSONObject().put("candidate", c.sdp).put("sdpMid", c.sdpMid).put("sdpMLineIndex", c.sdpMLineIndex)
            // The check runs under the lock that signal uses for its flush, which is why no
            // candidate is lost in between.
            synchronized(ownCands) { if (callId == 0L) { ownCands.add(o); return } }
            // Sent on its own thread to keep network work off the callback thread; failures are
            // dropped.
            thread { try { mail.callCandidate(callId, o) } catch (_: Exception) {} }
        }
        override fun onIceConnectionChange(s: PeerConnection.IceConnectionState) {
            // FAILED is the only state that changes the status text.
            if (s == PeerConnection.IceConnectionState.FAILED) show("Соединение потеряно.")
        }
        override fun onSignalingChange(s: PeerConnection.SignalingState) {}
        override fun onIceConnectionReceivingChange(b: Boolean) {}
        override fun onIceGatheringChange(s: PeerConnection.IceGatheringState) {}
        override fun onIceCandidatesRemoved(c: Array<out IceCandidate>) {}
        override fun onAddStream(s: MediaStream) {}
        override fun onRemoveStream(s: MediaStream) {}
        override fun onDataChannel(d: DataChannel) {}
        override fun onRenegotiationNeeded() {}
    }

    /**
     * A no-op SdpObserver, subclassed where a single callback matters.
     */
    private open class Sdp : SdpObserver {
        override fun onCreateSuccess(d: SessionDescription) {}
        override fun onSetSuccess() {}
        override fun onCreateFailure(e: String) {}
        override fun onSetFailure(e: String) {}
    }

    private fun show(text: String) = main.post { statusView.text = text }

    private fun buildUi(email: String) {
        val d = resources.displayMetrics.density
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
            setBackgroundColor(Color.rgb(244, 243, 238)); setPadding((24 * d).toInt(), 0, (24 * d).toInt(), 0)
        }
        setContentView(root)
        root.addView(TextView(this).apply { text = email; textSize = 20f; gravity = Gravity.CENTER })
        statusView = TextView(this).apply { textSize = 15f; gravity = Gravity.CENTER; setTextColor(Color.rgb(107, 106, 100)) }
        root.addView(statusView)
        // finish leads to onDestroy, which ends the call.
        root.addView(Button(this).apply { text = "Завершить"; setOnClickListener { finish() } })
    }

    /** Leaving the screen ends the call. */
    override fun onDestroy() {
        active = false
        // Read and cleared together, so callEnd is sent at most once here, and the poll loop sees
        // 0.
        val id = callId; callId = 0L
        if (id > 0) thread { try { mail.callEnd(id) } catch (_: Exception) {} }
        // The connection is closed before the factory that made it is disposed.
        pc?.close(); pc = null
        factory?.dispose(); factory = null
        super.onDestroy()
    }
}
