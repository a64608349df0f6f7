/*
 * Creates a RoomImagePicker that passes each chosen item to the activity's chooseImage.
 */
package com.velrito.wittyedu.view.room

internal class ImagePickerFactory(private val activity: ClassRoomActivity) : () -> RoomImagePicker {

    override fun invoke(): RoomImagePicker {
        return RoomImagePicker(activity) {
            activity.chooseImage(it)
        }
    }

}
