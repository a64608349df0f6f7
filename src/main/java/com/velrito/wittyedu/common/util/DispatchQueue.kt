package com.velrito.wittyedu.common.util

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper

/**
 * A serial queue: runnables run one after another on the queue's own thread ([main] runs them
 * on the main thread).
 */
class DispatchQueue private constructor(private val handler: Handler) {

    constructor(name: String) : this(Handler(HandlerThread(name).apply { start() }.looper))

    fun postRunnable(runnable: Runnable) {
        handler.post(runnable)
    }

    fun post(block: () -> Unit) {
        handler.post(block)
    }

    fun postDelayed(block: () -> Unit, delay: Long) {
        handler.postDelayed(block, delay)
    }

    companion object {
        val global: DispatchQueue by lazy { DispatchQueue("DispatchQueue/global") }
        val main: DispatchQueue by lazy { DispatchQueue(Handler(Looper.getMainLooper())) }
    }
}
