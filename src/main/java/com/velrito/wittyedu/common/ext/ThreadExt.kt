package com.velrito.wittyedu.common.ext

import com.velrito.wittyedu.common.util.DispatchQueue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Posts [block] to the main thread.
 */
fun runMain(block: () -> Unit) {
    DispatchQueue.main.post(block)
}

/**
 * Runs [block] on the main dispatcher, outside any lifecycle.
 */
fun runGlobalMain(block: () -> Unit) {
    GlobalScope.launch(Dispatchers.Main) { block() }
}

/**
 * Runs [block] on the IO dispatcher, outside any lifecycle.
 */
fun runGlobalIO(block: () -> Unit) {
    GlobalScope.launch(Dispatchers.IO) { block() }
}
