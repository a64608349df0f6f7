package com.velrito.wittyedu.common.ext

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.widget.Toast
import com.velrito.wittyedu.WittyEduApplication

/**
 * The application instance, set in WittyEduApplication.onCreate.
 */
val appContext: WittyEduApplication
    get() = WittyEduApplication.appContext

fun Context.toast(msg: CharSequence) {
    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}

/**
 * dp to px, rounded.
 */
fun Context.dip(dp: Int): Int = (dp * resources.displayMetrics.density + 0.5f).toInt()

fun View.dip(dp: Int): Int = context.dip(dp)

/**
 * Status bar height in px, 0 when the system declares none.
 */
val Context.statusBarHeight: Int
    get() = systemDimension("status_bar_height")

/**
 * Navigation bar height in px, 0 when the system declares none.
 */
fun Context.getNavigationBarHeight(): Int = systemDimension("navigation_bar_height")

private fun Context.systemDimension(name: String): Int {
    val id = resources.getIdentifier(name, "dimen", "android")
    return if (id > 0) resources.getDimensionPixelSize(id) else 0
}

/**
 * Display height in px.
 */
val screenHeight: Int
    get() = appContext.resources.displayMetrics.heightPixels

/**
 * Opens the system settings page of this app.
 */
fun Context.launchAppSettings() {
    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))
    if (this !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    startActivity(intent)
}

fun getAppVersionName(context: Context): String = try {
    context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
} catch (e: PackageManager.NameNotFoundException) {
    ""
}
