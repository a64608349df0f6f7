/*
 * Builds a Beauty2Picker whose slider adjusts beauty effects on the room's camera capturer. The
 * seek position is divided by 100, so a position of 50 becomes 0.5.
 */
package com.velrito.wittyedu.view.room

import com.velrito.webrtc_extension.CameraXCapture
import com.velrito.wittyedu.view.dialog.Beauty2Picker

internal class BeautyPickerFactory(private val activity: ClassRoomActivity) : () -> Beauty2Picker {

    override fun invoke(): Beauty2Picker {
        return Beauty2Picker(activity).apply {
            setSeekPositionChangeListener { seekPosition ->
                val positionPercent = seekPosition / 100f
                // Tab index 0 sets buffering and index 1 sets whitening. Other indexes, or a
                // capturer that is not a CameraXCapture, leave the camera unchanged.
                when (textAdapter.selectedIndex) {
                    0 -> (activity.engine.publisher.videoCapturer as? CameraXCapture)?.setBufferingLevel(positionPercent)
                    1 -> (activity.engine.publisher.videoCapturer as? CameraXCapture)?.setWhiteningLevel(positionPercent)
                }
            }
        }
    }

}
