package com.velrito.wittyedu.view.common

/**
 * Invokes the callback immediately, so with loadAfterCertInit the URL loads before the call
 * returns.
 */
fun RunCertInitSecond(onCertInit: () -> Unit) {
    onCertInit()
}
