/*
 * Keeps a device identifier in MMKV for each given id and turns WebSocket response headers into
 * result codes, announcing a rejected device over EventBus.
 */
package com.velrito.wittyedu.manager.account

import com.velrito.wittyedu.common.Event
import com.velrito.wittyedu.net.websocket.core.WSResponse
import com.tencent.mmkv.MMKV
import org.greenrobot.eventbus.EventBus
import java.util.UUID

class DeviceManager(val id: String) {

    companion object {
        const val EVENT_CURRENT_DEVICE_INVALID = "event_current_device_invalid"
        const val EVENT_CURRENT_VERSION_INVALID = "event_current_version_invalid"

        /**
         * Reads the stored value from the MMKV instance named by id, with "" as the default when
         * nothing is stored; an empty result makes it generate and save a random UUID, so later
         * calls return the same value.
         */
        fun deviceId(id: String): String {
            val mmkv = MMKV.mmkvWithID(id)
            var deviceId = mmkv.decodeString("deviceId", "")
            if (deviceId.isEmpty()) {
                deviceId = UUID.randomUUID().toString()
                mmkv.encode("deviceId", deviceId)
            }
            return deviceId
        }

        fun setDeviceId(deviceId: String, id: String) {
            MMKV.mmkvWithID(id).encode("deviceId", deviceId)
        }
    }


    fun deinit() = Unit
    val deviceId by lazy { deviceId(id) }

    /**
     * Returns the header's code unchanged; a 403 also posts EVENT_CURRENT_DEVICE_INVALID, and a
     * response with no header returns 997.
     */
    fun authDevice(response: WSResponse): Int {
        val header = response.header
        if (header != null) {
            val responseCode = header.code
            if (responseCode == 403) {
                EventBus.getDefault().post(Event(EVENT_CURRENT_DEVICE_INVALID, 0))
            }
            return responseCode


        } else {
            return 997
        }
    }


}
