/*
 * Runs the teacher's side of a booked lesson over a Janus video room. The constructor accepts only
 * a lesson with an appointment whose teacher is the logged-in account. The connection, room,
 * publisher, subscriber and synchronizer are created lazily on first use. The publisher sends the
 * teacher's stream, and the subscriber pulls the stream whose joinId equals its own id. Every
 * other participant is kept as an observer. Room callbacks and status changes reach a weakly held
 * delegate; start() begins preview and publishing, and deinit() releases every component.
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
import com.velrito.wittyedu.manager.room.RoomSynchronizer
import com.velrito.wittyedu.model.account.AccountModel
import com.velrito.wittyedu.model.course.LessonModel
import java.lang.ref.WeakReference
import org.webrtc.EglBase

class ClassRoomEngine constructor(lesson: LessonModel, egl: EglBase) :
        JanusVideoRoomDelegate {

    val account: AccountModel
    private val appointment: LessonModel.Appointment
    val lesson: LessonModel

    init {
        val ap = lesson.appointment ?: throw NullPointerException("课程还没有被预约")
        val acc = accountManager.currentAccount ?: throw NullPointerException("未登录")
        // A missing appointment or login throws NullPointerException, and an account other than
        // the appointment's teacher throws IllegalArgumentException, so no engine exists for any
        // other user.
        if (acc.id != ap.teacher.id) {
            throw IllegalArgumentException("预约信息不匹配")
        }

        this.account = acc
        this.appointment = ap
        this.lesson = lesson
    }

    /**
     * Each lazy member is created at this point if it was never used, and then deinitialized.
     */
    fun deinit() {
        janus.deinit()
        room.deinit()
        publisher.deinit()
        subscriber.deinit()
        synchronizer.deinit()

        delegate?.clear()
    }

    /**
     * Held weakly so the engine does not keep its listener alive; every notification goes through
     * get() and is skipped once the listener is collected.
     */
    var delegate: WeakReference<ClassRoomEngineDelegate>? = null

    /**
     * The local publisher counts as online only while PUBLISHING and the subscriber only while
     * SUBSCRIBING; anyone else must appear in room.online, and a null id is never online.
     */
    fun isOnline(userId: String?): Boolean {
        if (userId == null) {
            return false
        }
        if (userId == publisher.userId) {
            return publisher.status == VideoRoomPublisher.Status.PUBLISHING
        }
        if (userId == subscriber.userId) {
            return subscriber.status == VideoRoomSubscriber.Status.SUBSCRIBING
        }
        return room.online.find { it.userId == userId } != null
    }

    val janus by lazy { Janus("wss://janus1.classroom.example:8989") }

    val room by lazy {
        JanusVideoRoom(janus, this).apply {
            // An appointment room without a janusId falls back to room 0.
            room = appointment.room.janusId ?: 0
        }
    }

    val publisher by lazy {
        VideoRoomPublisher(appointment.teacher.phone, room, egl).apply {
            userId = appointment.teacher.id
            statusChanged = {
                onPublisherStatusChanged(it)
            }
        }
    }

    val subscriber by lazy {
        // userId is left unset here and filled in by onJoined, so status changes before that are
        // dropped by onSubscriberStatusChanged.
        VideoRoomSubscriber(lesson.receiver.child.phone, room, egl).apply {
            statusChanged = {
                onSubscriberStatusChanged(it)
            }
        }
    }

    val synchronizer by lazy {
        RoomSynchronizer(account.id, appointment).apply {
            // The lambda reads room.online on every call, so the synchronizer always sees current
            // membership rather than a snapshot.
            targets = {
                this@ClassRoomEngine.room.online.map {
                    return@map it.userId
                }
            }
        }
    }

    fun start() {
        publisher.startPreview()
        // Any error is passed to onError, and then the current status is re-sent whether or not
        // publishing succeeded.
        publisher.publish {
            it?.let { delegate?.get()?.onError(this, it) }
            onPublisherStatusChanged(publisher.status)
        }
    }

    fun stop() {
        // Only the preview stops; publishing and the room connection stay up until deinit.
        publisher.stopPreview()
    }

    //------------------ 推流状态变化 ------------------//

    private fun onPublisherStatusChanged(status: VideoRoomPublisher.Status) {
        DispatchQueue.main.post {
            delegate?.get()?.onPublisherStatusChanged(this,
                    publisher.userId,
                    JoinStatus.status(status))
        }
    }

    private fun onSubscriberStatusChanged(status: VideoRoomSubscriber.Status) {
        DispatchQueue.main.post {
            val uid = subscriber.userId ?: return@post
            // The remote side is reported through the same delegate method as the local publisher,
            // keyed by the subscriber's user id.
            delegate?.get()?.onPublisherStatusChanged(this, uid, JoinStatus.status(status))
        }
    }

    //------------------ 拉流 ------------------//

    private val observers by lazy { ArrayList<VideoRoomParticipant>() }

    override fun onJoining(room: JanusVideoRoom, participant: VideoRoomParticipant) {
        delegate?.get()?.onJoining(this, participant.userId)
        // onJoining fires for every participant, but only non-subscriber ones are stored,
        // deduplicated by joinId.
        if (participant.joinId == subscriber.id) return
        val old = observers.find { it.joinId == participant.joinId }
        if (old == null) {
            observers.add(participant)
        }
        delegate?.get()?.onObserverJoined(this, participant.userId)
    }

    override fun onJoined(room: JanusVideoRoom, publishers: List<VideoRoomParticipant>) {
        publishers.forEach {
            // A joinId equal to the subscriber's id marks the main remote stream. Its user is
            // recorded before subscribing so that later status posts carry an id.
            if (it.joinId == subscriber.id) {
                subscriber.userId = it.userId
                subscriber.subscribe { error ->
                    error?.let {
                        delegate?.get()?.onError(this, it)
                        onSubscriberStatusChanged(subscriber.status)
                    } ?: run {
                        // Here `it` is the forEach participant, since run has no parameter of its
                        // own.
                        delegate?.get()?.onPublisherJoined(this, it.userId)
                    }
                }
            } else {
                //不是主要推流
                val old = observers.find { old -> it.joinId == old.joinId }
                if (old == null) {
                    observers.add(it)
                }
                delegate?.get()?.onObserverJoined(this, it.userId)
            }
        }
    }

    override fun onLeave(room: JanusVideoRoom, participant: VideoRoomParticipant) {
        if (participant.joinId == subscriber.id) {
            // When the main stream leaves, observers stay untouched and an unknown user is
            // reported as an empty string.
            delegate?.get()?.onPublisherLeave(this, subscriber.userId ?: "")
            return
        }
        // The observer is looked up before removal so the delegate gets the stored participant's
        // userId.
        observers.find { it.joinId == participant.joinId }?.let {
            delegate?.get()?.onObserverLeave(this, it.userId)
        }
        observers.removeAll {
            it.joinId == participant.joinId
        }
    }

    override fun onStream(room: JanusVideoRoom, publisher: VideoRoomParticipant) {
        if (publisher.joinId == subscriber.id) {
            delegate?.get()?.onAddStream(this, publisher.userId)
        }
    }

    //------------------ 网络状态变化 ------------------//

    override fun onBadNetwork(room: JanusVideoRoom, participant: VideoRoomParticipant) {
        // The publisher's id is tested first, and a participant matching neither id causes no
        // notification.
        when (participant.joinId) {
            publisher.id -> delegate?.get()?.onLocalBadNetwork(this)
            subscriber.id -> delegate?.get()?.onRemoteBadNetwork(this)
        }
    }
}
