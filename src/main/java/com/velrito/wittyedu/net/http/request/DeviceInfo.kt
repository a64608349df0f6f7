/*
 * Identifies a device, with default values for the platform type and app source.
 */
package com.velrito.wittyedu.net.http.request

data class DeviceInfo (
    /**
     * 设备唯一标示
     */
    val device: String?,

    /**
     * 设备平台
     */
    val type: String = "android",

    /**
     * app 名称
     */
    val source: String = "com.velrito.teacher"
)
