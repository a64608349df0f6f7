/*
 * Process-wide holder for the current ClassRoomVM, created on first access to the nested Singleton
 * object.
 */
package com.velrito.wittyedu.view.room.vm

/**
 * 持有当前课堂 ViewModel 的单例
 */
class RoomHelper private constructor() {

    private object Singleton {
        val value = RoomHelper()
    }

    companion object {
        val INSTANCE = Singleton.value
    }

    /**
     * Stays null until something assigns it, so readers must null-check.
     */
    var classRoomVM: ClassRoomVM? = null
}
