package com.velrito.wittyedu.manager.room

/**
 * One sync message between the teacher's and the student's apps in a class room: what it is about (type), the
 * step (action), its value, the courseware's state (desc) and who sent it.
 */
class RoomSyncPackage(
        var type: Int = 0,
        var action: Int = 0,
        var value: String? = null,
        var desc: Desc? = null,
        var sender: String = ""
) {
    /**
     * A video's play state (operate, position in ms) or an image's zoom (scale, and the centre as 0..1 fractions).
     */
    class Desc {
        var operate: String? = null
        var position: Long? = null
        var scale: Float? = null
        var centerX: Float? = null
        var centerY: Float? = null
    }
}
