/*
 * Stores a silent task as one Room row in the async_task table and rebuilds the in-memory
 * SilentTask from that row. The media lists are kept as JSON text in the uploading and uploaded
 * columns. SilentTask.toEntity writes that JSON and toModel here parses it back, so both sides
 * must use the same list element types.
 */
package com.velrito.wittyedu.manager.silenttask

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.reflect.TypeToken
import com.velrito.wittyedu.common.ext.fromJson
import com.velrito.wittyedu.manager.media.MediaModel
import com.velrito.wittyedu.manager.media.NetMediaModel

@Entity(tableName = "async_task")
data class AsyncTask(
    @PrimaryKey(autoGenerate = true)
    var dbId: Long=0,
    @ColumnInfo(name = "id")
    var id: String,
    @ColumnInfo(name = "text")
    var text: String?,
    @ColumnInfo(name = "type")
    var type: Int,
    @ColumnInfo(name = "origin_id")
    var originId: String?,
    @ColumnInfo(name = "uploading")
    var uploading: String?,
    @ColumnInfo(name = "uploaded")
    var uploaded: String?,
    @ColumnInfo(name = "desc1")
    var desc1: String?,
    @ColumnInfo(name = "desc2")
    var desc2: String?
) {
    fun toModel(): SilentTask {
        return SilentTask().also {
            it.dbId = dbId
            it.id = id
            it.text = text
            it.type = type
            it.originId = originId
            // The anonymous TypeToken subclasses keep the full generic list type at runtime, and a
            // null column leaves the list null.
            it.uploading = uploading?.fromJson(object : TypeToken<ArrayList<MediaModel>>() {})
            it.uploaded = uploaded?.fromJson(object : TypeToken<ArrayList<NetMediaModel>>() {})
            it.desc1 = desc1
            it.desc2 = desc2
        }
    }
}
