// Stands in for TrueTime (com.instacart.library.truetime), which Maven Central does not serve: a small
// replacement that asks an NTP server once with commons-net's NTPUDPClient and keeps the clock offset.
// The server asked is the setting `wittyedu.ntp` (system property, "host" or "host:port"), never the host the
// caller names; with no setting nothing is asked and isInitialized() stays false, so callers keep the device time.
package com.instacart.library.truetime

import org.apache.commons.net.ntp.NTPUDPClient
import java.io.IOException
import java.net.InetAddress
import java.util.Date

class TrueTime private constructor() {

    companion object {
        @Volatile
        private var offset: Long? = null

        @JvmStatic
        fun build(): TrueTime = TrueTime()

        @JvmStatic
        fun isInitialized(): Boolean = offset != null

        @JvmStatic
        fun now(): Date {
            val offset = offset ?: throw IllegalStateException("You need to call init() on TrueTime at least once.")
            return Date(System.currentTimeMillis() + offset)
        }
    }

    /** The host named here is not asked: the setting `wittyedu.ntp` is. */
    fun withNtpHost(ntpHost: String): TrueTime = this

    @Throws(IOException::class)
    fun initialize() {
        val setting = System.getProperty("wittyedu.ntp")?.takeIf { it.isNotBlank() } ?: return
        val host = setting.substringBeforeLast(':')
        val port = setting.substringAfterLast(':', "").toIntOrNull() ?: 123
        val client = NTPUDPClient()
        client.defaultTimeout = 5000
        try {
            client.open()
            val info = client.getTime(InetAddress.getByName(host), port)
            info.computeDetails()
            offset = info.offset ?: throw IOException("NTP reply without offset")
        } finally {
            client.close()
        }
    }
}
