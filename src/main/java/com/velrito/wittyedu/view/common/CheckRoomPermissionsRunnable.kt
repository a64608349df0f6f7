/*
 * Adapts a permission-check function into a Runnable that calls it on each run.
 */
package com.velrito.wittyedu.view.common

class CheckRoomPermissionsRunnable(private val checkRoomPermissions: () -> Unit) : Runnable {

    override fun run() {
        checkRoomPermissions()
    }
}
