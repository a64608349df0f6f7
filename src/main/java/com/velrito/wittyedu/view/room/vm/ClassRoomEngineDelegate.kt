/*
 * Callbacks through which a ClassRoomEngine reports observers and remote publishers joining,
 * leaving or changing status, new streams, errors and poor network on the local or remote side.
 */
package com.velrito.wittyedu.view.room.vm

interface ClassRoomEngineDelegate {
    fun onObserverJoined(engine: ClassRoomEngine, observer: String)
    fun onObserverLeave(engine: ClassRoomEngine, observer: String)

    // remote
    fun onJoining(engine: ClassRoomEngine, id: String)
    fun onPublisherJoined(engine: ClassRoomEngine, publisher: String)

    /**
     * Every callback takes the reporting engine first, so a single listener can tell several
     * engines apart.
     */
    fun onPublisherStatusChanged(engine: ClassRoomEngine, publisher: String, status: JoinStatus)
    fun onError(engine: ClassRoomEngine, error: Throwable)
    fun onAddStream(engine: ClassRoomEngine, publisher: String)
    fun onPublisherLeave(engine: ClassRoomEngine, publisher: String)
    fun onLocalBadNetwork(engine: ClassRoomEngine)
    fun onRemoteBadNetwork(engine: ClassRoomEngine)
}
