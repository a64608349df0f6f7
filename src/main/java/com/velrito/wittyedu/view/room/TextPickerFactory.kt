/*
 * Creates a RoomTextPicker that passes each chosen text and its type to the activity's chooseText.
 */
package com.velrito.wittyedu.view.room

internal class TextPickerFactory(private val activity: ClassRoomActivity) : () -> RoomTextPicker {

    override fun invoke(): RoomTextPicker {
        return RoomTextPicker(activity) { text, type ->
            activity.chooseText(text, type)
        }
    }

}
