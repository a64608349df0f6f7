package com.velrito.wittyedu.manager.conference

import org.webrtc.PeerConnection

// 按同名映射为 RTCClientState，设置时不做任何处理
var PeerConnection.IceConnectionState.clientState : RTCClientState
    get() = RTCClientState.valueOf(name)
    set(value) {  }
