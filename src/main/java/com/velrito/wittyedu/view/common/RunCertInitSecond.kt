package com.velrito.wittyedu.view.common

/**
 * Like RunCertInitFirst, this calls onCertInit directly and never suspends.
 */
suspend fun RunCertInitSecond(onCertInit: () -> Unit) {
    onCertInit()
}
