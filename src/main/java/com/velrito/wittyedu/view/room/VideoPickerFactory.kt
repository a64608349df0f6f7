/*
 * Creates a RoomVideoPicker that passes each chosen item to the activity's chooseVideo.
 */
package com.velrito.wittyedu.view.room

internal class VideoPickerFactory(private val activity: ClassRoomActivity) : () -> RoomVideoPicker {

    override fun invoke(): RoomVideoPicker {
        return RoomVideoPicker(activity) {
            activity.chooseVideo(it)
        }
    }

}
