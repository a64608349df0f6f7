/*
 * Keeps, per store id, two lists of session ids: those with push notifications muted and those
 * whose messages are blocked. Both lists live in memory and are mirrored as JSON strings in an
 * MMKV store named by the constructor id. Every change edits a list under one lock, rewrites that
 * list's JSON, and then uploads a snapshot of both lists through backupBlocker. The caller's
 * completion runs on the main dispatcher with the outcome. sync replaces both lists from a
 * server-supplied model list.
 */
package com.velrito.wittyedu.manager.other

import com.google.gson.reflect.TypeToken
import com.velrito.wittyedu.common.ext.fromJson
import com.velrito.wittyedu.common.ext.toJson
import com.velrito.wittyedu.manager.other.model.BlockerModel
import com.velrito.wittyedu.net.http.ApiHelper
import com.velrito.wittyedu.net.http.backupBlocker
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 用户黑名单管理
 */
class PushBlocker(id: String) {

    /**
     * Created on first use, which already happens during construction through the list
     * initializers below.
     */
    private val mmkv by lazy { MMKV.mmkvWithID(id) }

    /**
     * Guards both lists and the JSON written from them, so list edits and their saved copies
     * change together.
     */
    private val locker = Any()

    /**
     * Reads go through the getter below, which returns "" when the key is absent; a null parse
     * falls back to an empty list.
     */
    private val blockPushList: ArrayList<String> =
        blockPushCache.fromJson(object : TypeToken<ArrayList<String>>() {}) ?: ArrayList()
    private val blockMessageList: ArrayList<String> =
        blockMessageCache.fromJson(object : TypeToken<ArrayList<String>>() {}) ?: ArrayList()

    /**
     * No backing field: every read decodes from MMKV and every write encodes straight back to it.
     */
    private var blockPushCache: String
        get() = mmkv.decodeString("blockPushSessions") ?: ""
        set(value) {
            mmkv.encode("blockPushSessions", value)
        }

    private var blockMessageCache: String
        get() = mmkv.decodeString("blockMessageSessions") ?: ""
        set(value) {
            mmkv.encode("blockMessageSessions", value)
        }

    fun sync(blockers: List<BlockerModel>?) {
        // A null argument leaves both lists untouched, while an empty list clears both and saves
        // them empty.
        blockers?.let {
            synchronized(locker) {
                blockPushList.clear()
                blockMessageList.clear()
                it.forEach {
                    // Type 0 marks a muted push and type 1 a blocked message; entries with any
                    // other type are discarded.
                    if (it.type == 0) {
                        blockPushList.add(it.id)
                    } else if (it.type == 1) {
                        blockMessageList.add(it.id)
                    }
                }
                blockPushCache = blockPushList.toJson()
                blockMessageCache = blockMessageList.toJson()
            }
        }
    }

    private fun updateBlocker(scope: CoroutineScope, completion: (Boolean, String?) -> Unit) {
        var models: List<BlockerModel>
        // The snapshot is taken under the lock, but the network call is made outside it, so later
        // edits do not change the list being sent.
        synchronized(locker) {
            models = dicToModels()
        }
        ApiHelper.INSTANCE.backupBlocker(scope, models) { result ->
            var success = result.isSuccess
            // The completion always runs on the main dispatcher and receives the success flag plus
            // the failure's description, which is null when there is none.
            withContext(Dispatchers.Main) {
                completion.invoke(success, result.failure?.localizedDescription)
            }
        }
    }

    /**
     * Callers must hold locker; push entries are listed first as type 0, then message entries as
     * type 1.
     */
    private fun dicToModels(): List<BlockerModel> {
        val models = ArrayList<BlockerModel>()
        blockPushList.forEach {
            models.add(BlockerModel(it, 0))
        }
        blockMessageList.forEach {
            models.add(BlockerModel(it, 1))
        }
        return models
    }

    /**
     * 免打扰
     */
    fun blockSessionPush(scope: CoroutineScope, sessionId: String, completion: (Boolean, String?) -> Unit) {
        // An id that is already muted reports success at once without saving or uploading again.
        if (isBlockedPush(sessionId)) {
            completion.invoke(true, null)
            return
        }
        synchronized(locker) {
            // Checked again inside the lock because isBlockedPush releases it before this block
            // begins.
            if (!blockPushList.contains(sessionId)) blockPushList.add(sessionId)
            blockPushCache = blockPushList.toJson()
        }
        updateBlocker(scope, completion)
    }

    /**
     * 解除免打扰
     */
    fun unblockSessionPush(scope: CoroutineScope, sessionId: String, completion: (Boolean, String?) -> Unit) {
        synchronized(locker) {
            // Removing an id that is absent leaves the list unchanged, yet it is still saved and
            // uploaded, since unblocking has no early return.
            blockPushList.remove(sessionId)
            blockPushCache = blockPushList.toJson()
        }
        updateBlocker(scope, completion)
    }

    /**
     * 是否是免打扰
     */
    fun isBlockedPush(sessionId: String): Boolean {
        synchronized(locker) {
            return blockPushList.contains(sessionId)
        }
    }

    /**
     * 屏蔽推送消息，用户不会接收到此人消息
     */
    fun blockSessionMessage(scope: CoroutineScope, sessionId: String, completion: (Boolean, String?) -> Unit) {
        // An id that is already blocked reports success at once with no upload.
        if (isBlockedMessage(sessionId)) {
            completion.invoke(true, null)
            return
        }
        synchronized(locker) {
            if (!blockMessageList.contains(sessionId)) blockMessageList.add(sessionId)
            blockMessageCache = blockMessageList.toJson()
        }
        updateBlocker(scope, completion)
    }

    /**
     * 解除屏蔽，用户能够接收到消息
     */
    fun unblockSessionMessage(scope: CoroutineScope, sessionId: String, completion: (Boolean, String?) -> Unit) {
        synchronized(locker) {
            // Only the first occurrence is removed; the list is saved and uploaded whether or not
            // the id was present.
            blockMessageList.remove(sessionId)
            blockMessageCache = blockMessageList.toJson()
        }
        updateBlocker(scope, completion)
    }

    /**
     * 是否屏蔽推送消息
     */
    fun isBlockedMessage(sessionId: String): Boolean {
        synchronized(locker) {
            return blockMessageList.contains(sessionId)
        }
    }

    fun deinit() {

    }
}
