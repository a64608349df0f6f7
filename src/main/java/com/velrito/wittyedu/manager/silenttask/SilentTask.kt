/*
 * Holds one background task in memory: its type code, optional text and origin id, the media still
 * to upload and the media already uploaded. toEntity flattens it into an AsyncTask row and encodes
 * both lists as JSON, and AsyncTask.toModel reverses this.
 */
package com.velrito.wittyedu.manager.silenttask

import com.velrito.wittyedu.common.ext.toJson
import com.velrito.wittyedu.manager.media.MediaModel
import com.velrito.wittyedu.manager.media.NetMediaModel

class SilentTask {
    //db中的id
    @Transient
    var dbId: Long = 0
    //任务的id
    var id: String = ""
    var text: String? = null
    var type: Int = 0
    var originId: String? = null
    var uploading: ArrayList<MediaModel>? = null
    var uploaded: ArrayList<NetMediaModel>? = null
    var desc1: String? = null
    var desc2: String? = null

    /**
     * A null list is stored as a null column, not as empty JSON.
     */
    fun toEntity(): AsyncTask {
        return AsyncTask(
            dbId = dbId,
            id = id,
            text = text,
            type = type,
            originId = originId,
            uploading = uploading?.toJson(),
            uploaded = uploaded?.toJson(),
            desc1 = desc1,
            desc2 = desc2
        )
    }
}
