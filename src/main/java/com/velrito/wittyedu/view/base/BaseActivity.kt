/*
 * Window flags set the status bar modes. The loading dialog is built in code on first use and then
 * reused until the screen is destroyed. Each permission request gets a code from a rotating range,
 * its callback is stored under that code, and the callback is removed and run when the system's
 * result for that code arrives.
 */
package com.velrito.wittyedu.view.base

import android.app.Dialog
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Base of every screen: status bar modes, a shared loading dialog and runtime permissions with a
 * callback.
 */
open class BaseActivity : AppCompatActivity() {

    private var loadingDialog: Dialog? = null
    private var loadingText: TextView? = null

    /**
     * Codes cycle through 256 values: after 0x71FF is handed out, the counter becomes 0x7200,
     * which is past the limit, so it restarts at 0x7100.
     */
    private var nextPermissionCode = PERMISSION_REQUEST_BASE
    private val permissionCallbacks = HashMap<Int, (granted: Boolean, neverAskAgain: Boolean) -> Unit>()

    /**
     * Lays the content under a transparent status bar. [lightStatusBar] true draws dark status bar
     * icons for light pages, false keeps light icons for dark pages.
     */
    fun fullscreen(lightStatusBar: Boolean) {
        // The translucent flag must be cleared and bar backgrounds enabled, or statusBarColor has
        // no effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.TRANSPARENT
        var flags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        if (lightStatusBar && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags = flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        // Assigning replaces earlier flags, so fullscreen(false) after fullscreen(true) drops the
        // dark icons.
        window.decorView.systemUiVisibility = flags
    }

    fun hideStatusBar() {
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    /**
     * One loading dialog per screen; a second call while it shows only changes its text.
     */
    fun showLoading(msg: String? = null) {
        // A dialog must not be shown for a window that is going away.
        if (isFinishing || isDestroyed) return
        val dialog = loadingDialog ?: createLoadingDialog().also { loadingDialog = it }
        // loadingText is set by createLoadingDialog. A null or empty msg hides it, leaving only
        // the spinner.
        loadingText?.apply {
            text = msg ?: ""
            visibility = if (msg.isNullOrEmpty()) View.GONE else View.VISIBLE
        }
        if (!dialog.isShowing) dialog.show()
    }

    fun dismissLoading() {
        loadingDialog?.takeIf { it.isShowing }?.dismiss()
    }

    private fun createLoadingDialog(): Dialog {
        val pad = dp(20)
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            minimumWidth = dp(100)
            minimumHeight = dp(100)
            setPadding(pad, pad, pad, pad)
            background = GradientDrawable().apply {
                cornerRadius = dp(8).toFloat()
                // Black at alpha 0xCC, about 80 percent opaque.
                setColor(Color.parseColor("#CC000000"))
            }
        }
        box.addView(ProgressBar(this))
        loadingText = TextView(this).apply {
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            setPadding(0, dp(10), 0, 0)
            visibility = View.GONE
        }
        box.addView(loadingText)
        return Dialog(this).apply {
            setContentView(box)
            // Back and outside touches cannot close it; only dismissLoading does.
            setCancelable(false)
            setCanceledOnTouchOutside(false)
            // Only the rounded box shows, and the screen behind is not darkened.
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window?.setDimAmount(0f)
        }
    }

    /**
     * Asks for [perms] and reports whether all were granted, and, on refusal, whether the system
     * will no longer show its prompt for any refused one.
     */
    fun requestPermissions(perms: Array<String>, cb: (granted: Boolean, neverAskAgain: Boolean) -> Unit) {
        val missing = perms.filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }
        // When nothing is missing the callback runs at once, and no system prompt appears.
        if (missing.isEmpty()) {
            cb(true, false)
            return
        }
        val code = nextPermissionCode++
        if (nextPermissionCode > PERMISSION_REQUEST_BASE + 0xff) nextPermissionCode = PERMISSION_REQUEST_BASE
        permissionCallbacks[code] = cb
        ActivityCompat.requestPermissions(this, missing.toTypedArray(), code)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Codes not in the map are ignored, and removing the entry makes each callback run once.
        val cb = permissionCallbacks.remove(requestCode) ?: return
        val refused = permissions.filterIndexed { i, _ ->
            grantResults.getOrNull(i) != PackageManager.PERMISSION_GRANTED
        }
        // An empty permissions array, as the system delivers when the request is cancelled, counts
        // as not granted.
        val granted = permissions.isNotEmpty() && refused.isEmpty()
        // A refused permission whose rationale check is false will get no further prompt, so
        // refusing CAMERA that way gives cb(false, true).
        val neverAsk = refused.any { !ActivityCompat.shouldShowRequestPermissionRationale(this, it) }
        cb(granted, !granted && neverAsk)
    }

    /**
     * Dismissing before super keeps the dialog from outliving the activity's window.
     */
    override fun onDestroy() {
        dismissLoading()
        loadingDialog = null
        super.onDestroy()
    }

    /**
     * Rounds to the nearest pixel: at density 1.5, dp(20) = (30 + 0.5).toInt() = 30.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

    companion object {
        private const val PERMISSION_REQUEST_BASE = 0x7100
    }
}
