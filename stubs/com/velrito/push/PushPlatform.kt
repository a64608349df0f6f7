// Stands in for the maker's push module (com.velrito.push), which can't be had: the push channels, each with
// the name the API server is told (DeviceInfo.type).
package com.velrito.push

enum class PushPlatform(val desc: String) {
    HUAWEI("huawei"),
    XIAOMI("xiaomi"),
    OTHER("android")
}
