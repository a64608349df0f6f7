package com.velrito.wittyedu.net

/**
 * The one setting that points every server the app reaches (the API host, the upload router, the Janus video
 * rooms) at a host: system properties `wittyedu.api` (base URL of the API server) and `wittyedu.janus` (WebSocket
 * URL of the Janus server). The tests and the start command set them to this machine's stand-ins.
 */
object ServerSetting {
    val apiBaseUrl: String get() = System.getProperty("wittyedu.api") ?: "http://127.0.0.1:8080/"
    val janusUrl: String get() = System.getProperty("wittyedu.janus") ?: "ws://127.0.0.1:8188/"
}
