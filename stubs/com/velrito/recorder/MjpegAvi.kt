// Part of the stand-in for the maker's camera and beauty recorder (com.velrito.recorder): writes the video file of
// a recording, Motion-JPEG in an AVI container, one video stream, every frame the same JPEG picture.
package com.velrito.recorder

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

internal object MjpegAvi {

    fun write(file: File, jpeg: ByteArray, width: Int, height: Int, fps: Int, frames: Int) {
        val padded = jpeg.size + (jpeg.size and 1)
        val moviSize = 4 + frames * (8 + padded)
        val idxSize = 16 * frames
        val hdrlSize = 4 + 64 + 124
        val riffSize = 4 + (8 + hdrlSize) + (8 + moviSize) + (8 + idxSize)

        val head = le(12 + 8 + hdrlSize + 12)
        head.fourcc("RIFF").putInt(riffSize).fourcc("AVI ")
        head.fourcc("LIST").putInt(hdrlSize).fourcc("hdrl")
        head.fourcc("avih").putInt(56)
            .putInt(1_000_000 / fps).putInt(padded * fps).putInt(0).putInt(0x10) // AVIF_HASINDEX
            .putInt(frames).putInt(0).putInt(1).putInt(padded)
            .putInt(width).putInt(height).putInt(0).putInt(0).putInt(0).putInt(0)
        head.fourcc("LIST").putInt(116).fourcc("strl")
        head.fourcc("strh").putInt(56).fourcc("vids").fourcc("MJPG")
            .putInt(0).putShort(0).putShort(0).putInt(0)
            .putInt(1).putInt(fps).putInt(0).putInt(frames)
            .putInt(padded).putInt(-1).putInt(0)
            .putShort(0).putShort(0).putShort(width.toShort()).putShort(height.toShort())
        head.fourcc("strf").putInt(40).putInt(40).putInt(width).putInt(height)
            .putShort(1).putShort(24).fourcc("MJPG").putInt(width * height * 3)
            .putInt(0).putInt(0).putInt(0).putInt(0)
        head.fourcc("LIST").putInt(moviSize).fourcc("movi")

        val chunkHead = le(8).fourcc("00dc").putInt(jpeg.size).array()
        val index = le(8 + idxSize).fourcc("idx1").putInt(idxSize)
        file.outputStream().buffered().use { out ->
            out.write(head.array())
            repeat(frames) { i ->
                out.write(chunkHead)
                out.write(jpeg)
                if (padded > jpeg.size) out.write(0)
                index.fourcc("00dc").putInt(0x10).putInt(4 + i * (8 + padded)).putInt(jpeg.size) // AVIIF_KEYFRAME
            }
            out.write(index.array())
        }
    }

    private fun le(size: Int): ByteBuffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)

    private fun ByteBuffer.fourcc(code: String): ByteBuffer = put(code.toByteArray(Charsets.US_ASCII))
}
