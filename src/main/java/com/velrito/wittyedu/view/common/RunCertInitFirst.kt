package com.velrito.wittyedu.view.common

/**
 * Matches the initCert shape taken by loadAfterCertInit, so passing it there loads the URL at
 * once.
 */
fun RunCertInitFirst(onCertInit: () -> Unit) {
    onCertInit()
}
