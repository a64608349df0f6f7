// Stands in for the maker's push module (com.velrito.push.PushAgent), which can't be had: a plain push service
// on no vendor channel. init hands out a token (made once, kept in this app's preferences) and then reports
// ready; deliver hands a pushed message's link to the app the way a tapped notification does, as a VIEW intent
// with the scheme "push" and the link in the extra "link", and the pushed notice (JSON), if any, in the extra "notice".
package com.velrito.push

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.velrito.push.util.Rom
import java.util.UUID

class PushAgent private constructor() {

    companion object {
        val INSTANCE = PushAgent()
    }

    val platform: PushPlatform = PushPlatform.OTHER

    val rom: Rom = Rom.OTHER

    @Volatile
    var token: String? = null

    /** [ready] runs on the main thread once the token is there, as a push SDK's registration callback does. */
    fun init(context: Context, ready: () -> Unit) {
        val prefs = context.getSharedPreferences("push_agent", Context.MODE_PRIVATE)
        val saved = prefs.getString("token", null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString("token", it).apply()
        }
        if (token == null) token = saved
        Handler(Looper.getMainLooper()).post { ready() }
    }

    fun deliver(context: Context, link: String, notice: String? = null) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("push://message?link=" + Uri.encode(link)))
            .putExtra("link", link)
            .putExtra("notice", notice)
            .setPackage(context.packageName)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
