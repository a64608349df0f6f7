/*
 * Collapses the publisher and subscriber plugin statuses into one three-state value. NONE maps to
 * NONE, the active state (publishing or subscribing) maps to ONLINE, and every other status maps
 * to OFFLINE.
 */
package com.velrito.wittyedu.view.room.vm

import com.velrito.wittyedu.manager.janus.plugin.videoroom.VideoRoomPublisher
import com.velrito.wittyedu.manager.janus.plugin.videoroom.VideoRoomSubscriber

enum class JoinStatus {
    NONE,
    ONLINE,
    OFFLINE;

    companion object {

        fun status(s: VideoRoomPublisher.Status): JoinStatus {
            return when (s) {
                VideoRoomPublisher.Status.NONE -> NONE
                // Only PUBLISHING counts as ONLINE; any other status that is not NONE falls
                // through else to OFFLINE.
                VideoRoomPublisher.Status.PUBLISHING -> ONLINE
                else -> OFFLINE
            }
        }

        fun status(s:VideoRoomSubscriber.Status):JoinStatus{
            return when(s){
                VideoRoomSubscriber.Status.NONE -> NONE
                // Only SUBSCRIBING counts as ONLINE; every other status that is not NONE falls
                // through else to OFFLINE.
                VideoRoomSubscriber.Status.SUBSCRIBING -> ONLINE
                else -> OFFLINE
            }
        }
    }
}
