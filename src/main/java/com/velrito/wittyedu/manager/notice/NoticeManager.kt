package com.velrito.wittyedu.manager.notice

import com.velrito.wittyedu.model.AppBoxStore
import com.velrito.wittyedu.model.notice.Notice
import com.velrito.wittyedu.model.notice.NoticeModel
import com.velrito.wittyedu.model.notice.Notice_
import com.velrito.wittyedu.net.http.ApiHelper
import com.velrito.wittyedu.net.http.getNotices
import com.velrito.wittyedu.net.http.request.GetNoticeParameter
import io.objectbox.Box
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 通知: the notices sent to account [id], paged from the server and kept in the ObjectBox Notice table, which
 * also keeps whether each one was read. A notice first seen is unread.
 * Paging as the server's: after = true gives the newest ones after [time], false the ones before it; newest first.
 */
class NoticeManager(val id: String) {

    private val box: Box<Notice>
        get() = AppBoxStore.get().boxFor(Notice::class.java)

    /**
     * [completion] runs on Main with the page, or null when the call failed.
     */
    fun getNotices(
        scope: CoroutineScope,
        time: Long,
        after: Boolean,
        count: Int,
        types: List<Int>,
        completion: (success: Boolean, notices: List<NoticeModel>?) -> Unit
    ) {
        ApiHelper.INSTANCE.getNotices(scope, GetNoticeParameter(types, count, if (after) 1 else 0, time)) { result ->
            val notices = result.success?.let { withContext(Dispatchers.IO) { save(it) } }
            withContext(Dispatchers.Main) {
                completion(result.isSuccess, notices)
            }
        }
    }

    fun getNoticesFromDB(time: Long, after: Boolean, count: Int, types: List<Int>): List<NoticeModel> {
        val builder = box.query().equal(Notice_.target, id).`in`(Notice_.type, types.toIntArray())
        if (after) builder.greater(Notice_.createdTime, time) else builder.less(Notice_.createdTime, time)
        return builder.orderDesc(Notice_.createdTime).build().find(0, count.toLong()).map { it.toModel() }
    }

    fun read(notice: NoticeModel) {
        notice.isRead = true
        val entity = notice.toEntity()
        box.put(entity)
        notice.dbId = entity.dbId
    }

    /**
     * Stores each notice under its stored row, if any, whose read mark it takes.
     */
    private fun save(notices: List<NoticeModel>): List<NoticeModel> {
        val box = box
        notices.forEach { notice ->
            val stored = box.query().equal(Notice_.id, notice.id).equal(Notice_.target, id).build().findFirst()
            notice.dbIO = true
            notice.dbId = stored?.dbId ?: 0
            notice.isRead = stored?.isRead ?: false
            notice.dbIO = false
            val entity = notice.toEntity()
            box.put(entity)
            notice.dbId = entity.dbId
        }
        return notices
    }
}
