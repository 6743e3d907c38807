/*
 * Stand-in for WebRTC's media engine (a device's native library, which cannot load on the JVM): Robolectric
 * shadows for the org.webrtc members that CallActivity calls, and no others. robolectric.properties instruments
 * org.webrtc and names these shadows, so the AAR's own classes load without their native code. No media flows:
 * a PeerConnection keeps the ICE servers, its observer, its tracks, the descriptions and the remote candidates,
 * answers createOffer with an audio-only SDP offer and, once that is set as the local description, reports one
 * host candidate on loopback, as ICE gathering would.
 */
package org.dalvavik.stubs

import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpSender
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/** A handle that is not 0, for the classes that refuse a null native object. */
private const val HANDLE = 1L

private fun <T> create(type: Class<T>): T =
    ReflectionHelpers.callConstructor(type, ClassParameter.from(Long::class.javaPrimitiveType, HANDLE))

@Implements(PeerConnectionFactory::class)
class ShadowPeerConnectionFactory {
    companion object {
        /** Loads nothing: there is no native library. */
        @JvmStatic @Implementation fun initialize(options: PeerConnectionFactory.InitializationOptions) {}
    }

    /** The factory needs no native factory (nor the loaded library that its constructor checks for). */
    @Implementation fun __constructor__(nativeFactory: Long) {}

    @Implementation fun createPeerConnection(config: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection =
        create(PeerConnection::class.java).also { Shadow.extract<ShadowPeerConnection>(it).open(config.iceServers, observer) }

    @Implementation fun createAudioSource(constraints: MediaConstraints): AudioSource = create(AudioSource::class.java)

    @Implementation fun createAudioTrack(id: String, source: AudioSource): AudioTrack = create(AudioTrack::class.java)

    @Implementation fun dispose() {}
}

@Implements(PeerConnectionFactory.Builder::class)
class ShadowPeerConnectionFactoryBuilder {
    @Implementation fun createPeerConnectionFactory(): PeerConnectionFactory = create(PeerConnectionFactory::class.java)
}

@Implements(PeerConnection::class)
class ShadowPeerConnection {
    var iceServers: List<PeerConnection.IceServer> = emptyList()
    lateinit var observer: PeerConnection.Observer
    val tracks = CopyOnWriteArrayList<MediaStreamTrack>()
    @Volatile var localDescription: SessionDescription? = null
    @Volatile var remoteDescription: SessionDescription? = null
    val remoteCandidates = CopyOnWriteArrayList<IceCandidate>()
    @Volatile var closed = false

    fun open(servers: List<PeerConnection.IceServer>, observer: PeerConnection.Observer) {
        iceServers = servers; this.observer = observer
    }

    @Implementation fun addTrack(track: MediaStreamTrack, streamIds: List<String>): RtpSender? { tracks.add(track); return null }

    @Implementation fun createOffer(sdpObserver: SdpObserver, constraints: MediaConstraints) {
        val session = System.nanoTime() and Long.MAX_VALUE
        val sdp = listOf("v=0", "o=- $session 2 IN IP4 127.0.0.1", "s=-", "t=0 0",
            "m=audio 9 UDP/TLS/RTP/SAVPF 111", "c=IN IP4 0.0.0.0", "a=mid:0", "a=sendrecv", "a=rtpmap:111 opus/48000/2")
        sdpObserver.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, sdp.joinToString("\r\n", postfix = "\r\n")))
    }

    @Implementation fun setLocalDescription(sdpObserver: SdpObserver, sdp: SessionDescription) {
        localDescription = sdp
        sdpObserver.onSetSuccess()
        observer.onIceCandidate(IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host"))
    }

    @Implementation fun setRemoteDescription(sdpObserver: SdpObserver, sdp: SessionDescription) {
        remoteDescription = sdp
        sdpObserver.onSetSuccess()
    }

    @Implementation fun addIceCandidate(candidate: IceCandidate): Boolean = remoteCandidates.add(candidate)

    @Implementation fun close() { closed = true }
}
