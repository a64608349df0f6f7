/*
 * Callback contract through which an InterviewRoomEngine reports room events: joining, publishers
 * and observers arriving or leaving, new streams, bad network on either side, online changes and
 * errors. Each callback passes the engine itself, so one delegate can serve several engines.
 */
package com.velrito.wittyedu.view.room.vm

interface InterviewRoomEngineDelegate {

    fun onJoining(engine: InterviewRoomEngine, id: String)

    fun onPublisherJoined(engine: InterviewRoomEngine, publisher: String)

    fun onObserverJoined(engine: InterviewRoomEngine, observer: String)

    fun onPublisherLeave(engine: InterviewRoomEngine, publisher: String)

    fun onObserverLeave(engine: InterviewRoomEngine, observer: String)

    fun onAddStream(engine: InterviewRoomEngine, publisher: String)

    fun onLocalBadNetwork(engine: InterviewRoomEngine)

    fun onRemoteBadNetwork(engine: InterviewRoomEngine)

    /**
     * The online flag carries the new state for the named publisher, so this one callback covers
     * both going online and going offline.
     */
    fun onOnlineChanged(engine: InterviewRoomEngine, online:Boolean, publisher: String)

    fun onError(engine: InterviewRoomEngine, error: Throwable)
}
