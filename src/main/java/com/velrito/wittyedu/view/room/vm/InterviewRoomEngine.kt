/*
 * Runs a one-to-one video session over Janus. It publishes the current account's media into a
 * video room and subscribes to the first remote publisher that the room reports when the room is
 * joined. janus, room and publisher are lazy and build on each other, so the first use of
 * publisher also creates the room and the Janus client. Room events arrive through
 * JanusVideoRoomDelegate. Results and status changes are forwarded to a weakly held delegate,
 * mostly after being posted to DispatchQueue.main.
 */
package com.velrito.wittyedu.view.room.vm

import com.velrito.wittyedu.common.util.DispatchQueue
import com.velrito.wittyedu.manager.account.accountManager
import com.velrito.wittyedu.manager.janus.Janus
import com.velrito.wittyedu.manager.janus.janusId
import com.velrito.wittyedu.manager.janus.plugin.videoroom.JanusVideoRoom
import com.velrito.wittyedu.manager.janus.plugin.videoroom.JanusVideoRoomDelegate
import com.velrito.wittyedu.manager.janus.plugin.videoroom.VideoRoomParticipant
import com.velrito.wittyedu.manager.janus.plugin.videoroom.VideoRoomPublisher
import com.velrito.wittyedu.manager.janus.plugin.videoroom.VideoRoomSubscriber
import com.velrito.wittyedu.model.account.AccountModel
import java.lang.ref.WeakReference
import java.util.ArrayList
import org.webrtc.EglBase

/**
 * The same egl is handed to the publisher and to each subscriber created in onJoined.
 */
class InterviewRoomEngine(internal val egl: EglBase) : JanusVideoRoomDelegate {
    val janus: Janus by lazy {
        Janus(baseUrl = "wss://janus1.videoroom.example:8989")
    }

    val room: JanusVideoRoom by lazy {
        val videoRoom = JanusVideoRoom(janus = janus, delegate = this)
        // The room number comes from the account phone's janusId and is 0 when that is null.
        videoRoom.room = account.phone.janusId ?: 0
        videoRoom
    }

    val publisher: VideoRoomPublisher by lazy {
        val videoPublisher = VideoRoomPublisher(
            publisher = account.phone, room = room, egl = egl
        )
        videoPublisher.userId = account.id
        // Only PUBLISHING counts as online; every other publisher status is reported as offline.
        videoPublisher.statusChanged = { status ->
            publisherOnlineStatusChanged(status == VideoRoomPublisher.Status.PUBLISHING)
        }

        videoPublisher
    }
    /**
     * Holds at most one remote subscriber, which onJoined replaces with one for the first listed
     * publisher.
     */
    var subscriber: VideoRoomSubscriber? = null
    /**
     * Events are dropped without error once the referenced delegate has been collected or cleared.
     */
    var delegate: WeakReference<InterviewRoomEngineDelegate>? = null
    val observers: ArrayList<VideoRoomParticipant> by lazy { ArrayList<VideoRoomParticipant>() }


    /**
     * Read once at construction; a blank AccountModel is used when no account is current.
     */
    val account = accountManager.currentAccount ?: AccountModel()

    /**
     * Touching janus, room and publisher here creates them first if they were never used.
     */
    fun deinit() {
        janus.deinit()
        room.deinit()
        publisher.deinit()
        subscriber?.deinit()

        delegate?.clear()
        delegate = null
    }

    /**
     * The local publisher is checked first, then the subscriber, then room.online. For example, if
     * userId matches publisher.userId while the publisher is not PUBLISHING, the result is false
     * and room.online is never consulted.
     */
    fun isOnline(userId: String?): Boolean {
        if (userId == null) return false
        if (userId == publisher.userId) {
            return publisher.status == VideoRoomPublisher.Status.PUBLISHING
        }
        if (userId == subscriber?.userId) {
            return subscriber?.status == VideoRoomSubscriber.Status.SUBSCRIBING
        }

        room.online.forEach { if (it.userId == userId) return true }
        return false
    }

    fun start() {
        publisher.startPreview()
        // Only failures come back through this callback; going online is reported through
        // publisher.statusChanged.
        publisher.publish { e ->
            e?.apply {
                DispatchQueue.main.post {
                    delegate?.get()?.onError(this@InterviewRoomEngine, this)
                }
            }
        }
    }

    fun stop() {
        publisher.stopPreview()

    }

    private fun publisherOnlineStatusChanged(online: Boolean) {
        DispatchQueue.main.post {
            delegate?.get()?.onOnlineChanged(this, online, publisher.userId)
        }
    }

    /**
     * Nothing is posted when there is no subscriber or its userId is null.
     */
    private fun subscriberOnlineStatusChanged(online: Boolean) {
        subscriber?.userId?.apply {
            DispatchQueue.main.post {
                delegate?.get()?.onOnlineChanged(this@InterviewRoomEngine, online, this)
            }
        }
    }

    // remote publisher joining
    override fun onJoining(room: JanusVideoRoom, participant: VideoRoomParticipant) {
        DispatchQueue.main.post {
            delegate?.get()?.onJoining(this, participant.userId)
        }
    }

    /**
     * An empty list creates no subscriber; otherwise the subscriber targets the first
     * participant's joinId. On success it enables the speaker and reports that participant's
     * userId.
     */
    override fun onJoined(room: JanusVideoRoom, publishers: List<VideoRoomParticipant>) {

        publishers.firstOrNull()?.apply {
            subscriber = VideoRoomSubscriber(
                publisher = joinId,
                room = room,
                egl = egl,
            )
            subscriber?.userId = this.userId
            subscriber?.statusChanged = { subscriberOnlineStatusChanged(it == VideoRoomSubscriber.Status.SUBSCRIBING) }
            subscriber?.subscribe { e ->
                DispatchQueue.main.post {
                    e?.apply {
                        delegate?.get()?.onError(this@InterviewRoomEngine, this)
                    } ?: kotlin.run {
                        subscriber?.enableSpeaker()
                        delegate?.get()
                            ?.onPublisherJoined(this@InterviewRoomEngine, this.userId)
                    }
                }
            }
        }
    }

    /**
     * A participant whose joinId matches the subscriber is the remote publisher. Any other
     * participant is looked up in observers: only the first match is reported, but every entry
     * with that joinId is removed.
     */
    override fun onLeave(room: JanusVideoRoom, participant: VideoRoomParticipant) {
        if (participant.joinId != subscriber?.id) {
            observers.firstOrNull { participant.joinId == it.joinId }?.apply {
                delegate?.get()?.onObserverLeave(this@InterviewRoomEngine, this.userId)
            }
            observers.removeAll { participant.joinId == it.joinId }
        } else {
            delegate?.get()?.onPublisherLeave(this, subscriber?.userId ?: "")

            subscriber?.leave {}
        }
    }

    /**
     * Streams from participants other than the subscribed one are ignored.
     */
    override fun onStream(room: JanusVideoRoom, publisher: VideoRoomParticipant) {
        if (publisher.joinId == subscriber?.id) {
            DispatchQueue.main.post {
                delegate?.get()?.onAddStream(this, publisher.userId)
            }
        }
    }

    override fun onBadNetwork(room: JanusVideoRoom, participant: VideoRoomParticipant) {
        // Events from participants that are neither the local publisher nor the subscribed one are
        // ignored.
        if (participant.joinId == publisher.id) {
            delegate?.get()?.onLocalBadNetwork(this)
        } else if (participant.joinId == subscriber?.id) {
            delegate?.get()?.onRemoteBadNetwork(this)
        }
    }

}
