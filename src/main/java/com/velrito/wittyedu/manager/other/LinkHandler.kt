/*
 * Routes a link string to an app screen or web page. Links with one of three app schemes are split
 * by parseSchema into a scheme part and a command, with the query turned into a parameter map by
 * parseParams. The command then picks which activity opens, or which page URL is built from the
 * "id" parameter and the current account id. Other http or https links open as given in the web
 * view. Nothing is returned: an unknown command or a missing required value does nothing.
 */
package com.velrito.wittyedu.manager.other

import android.content.Context
import android.net.Uri
import com.velrito.wittyedu.common.Event
import com.velrito.wittyedu.manager.account.accountManager
import com.velrito.wittyedu.view.MainActivity
import com.velrito.wittyedu.view.common.WebViewActivity
import com.velrito.wittyedu.view.courseTable.ReviewsLessonActivity
import com.velrito.wittyedu.view.login.VerifyActivity
import com.velrito.wittyedu.view.moment.MomentDetailsActivity
import java.net.URLDecoder
import org.greenrobot.eventbus.EventBus

object LinkHandler {
    fun handleSchema(context: Context, schema: String) {
        // Only these three schemes go through the command parser; other http or https links open in
        // the web view, and anything else is ignored.
        if (schema.startsWith("teacher://") || schema.startsWith("common-witty://") || schema.startsWith("wittyedu://")) {
            // A link with no colon, or an empty scheme part or command, parses to null and is
            // dropped here.
            val model = parseSchema(schema) ?: return
            when (model.order) {
                "moment" -> {
                    val momentId = model.parameters?.get("id")
                    val originId = model.parameters?.get("originId")
                    val commentId = model.parameters?.get("commentId")
                    if (momentId.isNullOrEmpty()) return
                    when {
                        // originId is checked before commentId, so a link carrying both opens with
                        // originId and without the comment flag.
                        originId.isNullOrEmpty().not() -> {
                            MomentDetailsActivity.launchForId(context, momentId, false, originId)
                        }
                        commentId.isNullOrEmpty().not() -> {
                            MomentDetailsActivity.launchForId(context, momentId, true)
                        }
                        else -> MomentDetailsActivity.launchForId(context, momentId)
                    }
                }
                "course", "coursera" -> {
                    val lessonId = model.parameters?.get("id")
                    val account = accountManager.currentAccount
                    val teacherId = account?.id
                    // Both the lesson id and a signed-in account id are required; with no current
                    // account, the link is ignored.
                    if (lessonId.isNullOrEmpty() || teacherId.isNullOrEmpty()) return
                    val url = String.format("https://www.teaching-site.example/static/vue-lecture?courseraId=%s&user=%s", lessonId, teacherId)
                    WebViewActivity.launch(context, url)
                }
                "evaluate" -> {
                    val account = accountManager.currentAccount
                    val teacherId = account?.id
                    if (teacherId.isNullOrEmpty()) return
                    val url = String.format("https://www.teaching-site.example/static/vue-public-praise?teacherId=%s", teacherId)
                    WebViewActivity.launch(context, url)
                }
                "attestation" -> {
                    val account = accountManager.currentAccount
                    val teacherId = account?.id
                    if (teacherId.isNullOrEmpty()) return
                    // The account id is only checked for presence and is not passed on, so this
                    // opens only when someone is signed in.
                    VerifyActivity.launch(context, true)
                }
                "lesson/work" -> {
                    val lessonId = model.parameters?.get("id")
                    if (lessonId.isNullOrEmpty()) return
                    ReviewsLessonActivity.launchForId(context, lessonId)
                }
                "lesson/appointment" -> {
                    val groupId = model.parameters?.get("id")
                    if (groupId.isNullOrEmpty()) return
                    // A sticky post is kept by EventBus and delivered to subscribers that register
                    // after this call, which MainActivity can do once it starts.
                    EventBus.getDefault().postSticky(Event("event_go_to_course_table", 0, groupId))
                    MainActivity.launch(context)
                }
                else -> {

                }
            }
        } else if (isWebLink(schema)) {
            WebViewActivity.launch(context, schema)
        }
    }

    private fun isWebLink(link: String): Boolean {
        val scheme = Uri.parse(link.trim()).scheme ?: return false
        return scheme.equals("http", ignoreCase = true) || scheme.equals("https", ignoreCase = true)
    }

    private fun parseSchema(schema: String): SchemaModel? {
        val refer: String
        val order: String

        val colon = schema.indexOf(":")
        if (colon < 0) return null

        refer = schema.substring(0, colon)
        // When there is no "?", or it comes before the colon, everything from the colon on is
        // kept, including any query text.
        val question = schema.indexOf("?")
        order = if (question > colon) {
            // 有？ 且 ? 在:后
            schema.substring(colon, question).replace("://", "")
        } else {
            // 无？或 ? 在:前
            schema.substring(colon).replace("://", "")
        }

        // 进行 ? & 转换
        val params = parseParams(schema)
        if (refer.isNotEmpty() && order.isNotEmpty()) {
            return SchemaModel(refer, order, params)
        }
        return null
    }

    private fun parseParams(string: String): Map<String, String>? {

        val index = string.indexOf("?")
        if (index > 0 && (index + 1) < string.length) {
            val params = string.substring(index + 1)
            val array = params.split("&")
            if (array.isNotEmpty()) {
                val map = HashMap<String, String>()
                array.forEach {
                    // Duplicate keys keep the last value; keys stay encoded while values are
                    // URL-decoded as UTF-8, and a value with a malformed percent escape stays as given.
                    val pair = it.split("=")
                    // 跳过没有值的参数
                    if (pair.size < 2) return@forEach
                    // Only the text between the first and second "=" is kept, so "a=b=c" stores
                    // "b" under "a"; "a=" stores an empty string.
                    map[pair[0]] = try { URLDecoder.decode(pair[1], "UTF-8") } catch (e: IllegalArgumentException) { pair[1] }
                }
                // This map can be empty when no piece contained "=".
                return map
            }
        }
        return null
    }

}
