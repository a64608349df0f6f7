package com.velrito.wittyedu.manager.janus

/**
 * Gateway plugins: the video room carries audio and video, the text room the class-room sync messages.
 */
enum class JanusPlugin(val value: String) {
    VIDEO_ROOM("janus.plugin.videoroom"),
    TEXT_ROOM("janus.plugin.textroom")
}
