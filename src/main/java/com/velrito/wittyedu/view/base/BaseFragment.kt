/*
 * Adds callback-style permission requests to a fragment. Only the permissions not yet held are
 * asked for, and each request gets its own request code, which is mapped to its callback. The
 * result handler looks the callback up by that code and fires it once.
 */
package com.velrito.wittyedu.view.base

import android.content.pm.PackageManager

import androidx.annotation.LayoutRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

/**
 * Fragment inflating [layoutId], with runtime permissions answered through a callback.
 */
open class BaseFragment(@LayoutRes layoutId: Int) : Fragment(layoutId) {

    private var nextPermissionCode = PERMISSION_REQUEST_BASE
    private val permissionCallbacks = HashMap<Int, (allGranted: Boolean) -> Unit>()

    /**
     * Reports true only when every permission in [perms] is granted.
     */
    fun requestPermissions(perms: Array<String>, cb: (allGranted: Boolean) -> Unit) {
        val missing = perms.filter {
            ContextCompat.checkSelfPermission(requireContext(), it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) {
            cb(true)
            return
        }
        // Codes run from the base through base + 0xff and then wrap, so a code is reused after 256
        // requests.
        val code = nextPermissionCode++
        if (nextPermissionCode > PERMISSION_REQUEST_BASE + 0xff) nextPermissionCode = PERMISSION_REQUEST_BASE
        permissionCallbacks[code] = cb
        @Suppress("DEPRECATION")
        requestPermissions(missing.toTypedArray(), code)
    }

    @Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Removing the entry makes each callback fire once. Unknown codes are ignored, and an
        // empty result, as when the request is interrupted, counts as refused.
        val cb = permissionCallbacks.remove(requestCode) ?: return
        cb(grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
    }

    companion object {
        private const val PERMISSION_REQUEST_BASE = 0x7200
    }
}
