/*
 * Holds one ICE server's address and optional credentials, and turns them into a
 * PeerConnection.IceServer that requires secure TLS certificate checks.
 */
package com.velrito.wittyedu.manager.conference

import org.webrtc.PeerConnection

data class RTCServer(var url: String, var username: String?, var password: String?)

fun RTCServer.iceServer() = PeerConnection.IceServer
        .builder(url)
        .setUsername(username)
        .setPassword(password)
        .setTlsCertPolicy(PeerConnection.TlsCertPolicy.TLS_CERT_POLICY_SECURE)
        .createIceServer()
