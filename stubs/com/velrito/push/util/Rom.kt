// Stands in for the maker's push module (com.velrito.push.util.Rom), which can't be had: the phone's system ROM.
package com.velrito.push.util

enum class Rom {
    EMUI,
    MIUI,
    OTHER
}
